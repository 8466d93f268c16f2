/*
 * Applies CustomHandler's weak-owner guard to a Runnable. run calls the Work set through setWork
 * only while the Activity or Context given to the constructor is still reachable, and otherwise
 * does nothing.
 */
package com.soltedor.hechaung_img;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CustomRunnable implements Runnable {
	
	private WeakReference<Activity> mActivity; 
	private WeakReference<Context> mContext; 
	
	private Work mWork = null;
	
	public CustomRunnable(Activity activity)
	{
		mActivity = new WeakReference<Activity>(activity); 
	}
	
	public CustomRunnable(Context context)
	{
		mContext = new WeakReference<Context>(context); 
	}
	
	public void setWork(Work work)
	{
		mWork = work;
	}
	
	@Override
	public void run() {
		Activity activity = null;
		Context context = null;
		if (mActivity != null)
			activity = mActivity.get();
		if (mContext != null)
			context = mContext.get();
		// With no Work set, or with the owner collected, run ends without effect. So setWork must
		// be called before the runnable is executed.
		if ((activity != null || context != null) && mWork != null) { // 如果弱引用未销毁并且mWork未被释放
			Log.e("re", "0");
			mWork.work();
			Log.e("re", "3");
		}
	}
	
    /**
     * run任务的抽象函数
     */
	public interface Work {
		public void work();
	}

}
