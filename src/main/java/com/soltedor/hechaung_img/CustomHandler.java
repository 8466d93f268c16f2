/*
 * Delivers messages on the handler's thread to the MessageWork callback set with setMessageWork,
 * while holding the owning Activity or Context only weakly. Once that owner has been collected, or
 * while no callback is set, incoming messages are silently dropped.
 */
package com.soltedor.hechaung_img;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 自定义Handler,可在继承和匿名模式下使用.
 * 既可以传递activity也可以传递context,但为了安全起见最好传递activity
 */
public class CustomHandler extends Handler { 

	/**
	 * Exactly one of these two references is set, by whichever constructor ran. The other stays
	 * null, which handleMessage checks before calling get.
	 */
	private WeakReference<Activity> mActivity;
	private WeakReference<Context> mContext;

	private MessageWork messageWork = null; // Handler的线程主要从这里获得工作
	
	/**
	 * 必须构造函数
	 * @param activity
	 */
	public CustomHandler(Activity activity)
	{
		mActivity = new WeakReference<Activity>(activity);
	}
	
	/**
	 * 必须构造函数,不安全
	 * @param context
	 */
	public CustomHandler(Context context)
	{
		mContext = new WeakReference<Context>(context);
	}
	
	public void setMessageWork(MessageWork work)
	{
		messageWork = work;
	}
	

	@Override  
	public void handleMessage(Message msg) {  
		Activity activity =null;
		Context context =null;
		if(mActivity!=null)
			activity = mActivity.get();
		if(mContext!=null)
			context = mContext.get();
		if ((activity != null || context != null) && messageWork != null) { // 如果弱引用未销毁并且messageWork未被释放
			messageWork.handler(msg);
		}

	}
	


	
	/**
	 * Handler处理的抽象函数
	 */
	public interface MessageWork
	{ 
		public void handler(Message msg);
	}
	
	
}
