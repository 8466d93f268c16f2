/*
 * Splash screen that waits thread_time milliseconds on a background thread, then opens
 * MainActivity and finishes itself. Leaving the screen interrupts the sleep, so MainActivity is
 * not opened. Coming back recreates the activity, which starts a new thread and a fresh wait.
 */
package com.soltedor.hechaung_img;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

public class WelcomeActivity extends Activity {

	
	private ImageView welcome_img;
	/**
	 * Delay in milliseconds; 3000 gives three seconds.
	 */
	private long thread_time = 3000;
	private Thread welcome_thread;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        welcome_img = (ImageView)findViewById(R.id.welcome_img);
        
        welcome_thread = new Thread(new Runnable() {
        	
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void run() {
				try {
					// An interrupt from onStop throws here, skipping the start of MainActivity and
					// the finish call.
					Thread.sleep(thread_time);
					Intent intent1 = new Intent(WelcomeActivity.this,MainActivity.class);
					startActivity(intent1);
					WelcomeActivity.this.finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		});
        welcome_thread.start();
    }

	@Override
	protected void onStop() {
		super.onStop();
		welcome_thread.interrupt(); // 离开欢迎页后不再打开主界面
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		recreate(); // 回到欢迎页时重新计时
	}
}
