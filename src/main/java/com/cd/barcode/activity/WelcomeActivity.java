/*
 * Shows a splash screen until two conditions hold: a 1.5-second timer has run out (isReady) and
 * the login callback has answered (isLoginDone). Both sources post to refreashHandler, which
 * navigates once both flags are true. First-time users go to UserGuideActivity and everyone else
 * to CdsbMainActivity.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cd.barcode.R;
import com.cd.barcode.util.net.Register_Login;

/**
 * 启动欢迎页
 */
public class WelcomeActivity extends Activity {
	private boolean isReady = false;
	private boolean isLoginDone = false;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		
        new Register_Login(this, new Register_Login.LoginCallBack(){
			@Override
			public void loginMsgBack(int msgwhat) {
				isLoginDone = true;
				// Any non-zero login result posts 9, which only adds a network-warning toast;
				// navigation still proceeds.
				if(msgwhat == 0)
				    refreashHandler.sendEmptyMessage(0);
				else if(msgwhat == 1)
				    refreashHandler.sendEmptyMessage(9);
				else
					refreashHandler.sendEmptyMessage(9);
			}
		});

		new Thread() {
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isReady = true;
				refreashHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	private Handler refreashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 9)
                Toast.makeText(WelcomeActivity.this,
                		"您的网络环境不稳定或服务器繁忙，将影响本程序的使用", Toast.LENGTH_LONG).show();
			// For a returning user, the login wait is skipped, so only the timer gates navigation.
			// Example: a new user's login fails at 800 ms, which shows the toast but does not
			// navigate; at 1500 ms the timer message finds both flags true and opens the guide.
			if (!isUserStateNew()){
				isLoginDone = true;
			}
			if (isReady && isLoginDone) {
				// Clearing isReady makes any later message a no-op, so the next activity is
				// started only once.
				isReady = false;
				//isUserStateNew()如果是true 转UserGuideActivity进行引导，否则进入mainactivity
				Intent intent = new Intent();
				if(isUserStateNew()){
				    intent.putExtra("fromWelcome", true);
				    intent.setClass(WelcomeActivity.this, UserGuideActivity.class);
				} else
				    intent.setClass(WelcomeActivity.this, CdsbMainActivity.class);
	            
				startActivity(intent);
				WelcomeActivity.this.finish();
			}
		}
	};
	
   /* 
    * 获取用户是否是初次使用
    */
	private boolean isUserStateNew() {
		SharedPreferences sp = getSharedPreferences("cdsbSinaAccessToken",
				Context.MODE_PRIVATE);
		
		// When the "isNew" entry is absent, the user is treated as new.
		return sp.getBoolean("isNew", true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed, so back cannot leave the splash screen.
		return true;
	}   	
}
