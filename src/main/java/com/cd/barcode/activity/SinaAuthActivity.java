/*
 * Starts a Sina Weibo binding. On creation it builds an OAuth consumer and provider, then fetches
 * a request token on a worker thread. It hands control back to the main thread through
 * refreshHandler, which either opens the returned authorisation address in a browser or shows a
 * failure toast. The consumer and provider are kept in static fields so that the activity
 * receiving the callback can finish the exchange with them.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.cd.barcode.R;
import com.cd.barcode.client.sinaapi.weibo4android.Weibo;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

/**
 * 绑定新浪微博：取得request token后在浏览器里打开新浪的授权页。用户授权后新浪带着oauth_verifier
 * 跳回CALLBACK_URL，由SinaOAuthDoneActivity用同一对consumer和provider换取access token。
 */
public class SinaAuthActivity extends Activity {
	// 授权后的回调地址，清单把它交给SinaOAuthDoneActivity
	public static final String CALLBACK_URL = "cdsb://SinaOAuthDoneActivity";
	// 新浪微博接口地址，系统属性weibo.base.url可以另指
	private static final String SINA_BASE_URL = "http://api.t.sina.com.cn/";

	/**
	 * These fields are static so they outlive this activity, which finishes right after opening
	 * the browser. Each onCreate replaces them.
	 */
	public static CommonsHttpOAuthConsumer httpOauthConsumer;
	public static OAuthProvider httpOauthprovider;

	// 新浪授权页的地址
	private String authUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.oauthlayout);

		// Made anew for each binding, so the request token below belongs to this attempt.
		String baseUrl = System.getProperty("weibo.base.url", SINA_BASE_URL);
		httpOauthConsumer = new CommonsHttpOAuthConsumer(Weibo.CONSUMER_KEY,
				Weibo.CONSUMER_SECRET);
		httpOauthprovider = new CommonsHttpOAuthProvider(baseUrl + "oauth/request_token",
				baseUrl + "oauth/access_token", baseUrl + "oauth/authorize");

		// 网络请求不在主线程做
		new Thread() {
			public void run() {
				try {
					// retrieveRequestToken stores the request token in the consumer and returns
					// the authorisation address. authUrl is written here and read only after
					// message 0 reaches the main thread.
					authUrl = httpOauthprovider.retrieveRequestToken(
							httpOauthConsumer, CALLBACK_URL);
					refreshHandler.sendEmptyMessage(0);
				} catch (OAuthException e) {
					e.printStackTrace();
					refreshHandler.sendEmptyMessage(9);
				}
			}
		}.start();
	}

	/**
	 * what 0 means the authorisation page is ready to open, 9 means the request token failed.
	 * Either way this screen closes.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 在浏览器里打开新浪授权页
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
				startActivity(intent);
			} else {
				Toast.makeText(SinaAuthActivity.this, "认证失败，请重试",
						Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	};
}
