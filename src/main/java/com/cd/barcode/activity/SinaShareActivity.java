/*
 * Lets the user write a Weibo post and upload it together with a picture whose path arrives in the
 * "toShare" intent extra. The OAuth token pair is read from the "cdsbSinaAccessToken" preferences;
 * a missing "key" entry means no account is bound, so a toast appears and both buttons do nothing.
 * Sending runs updateStatus on a background thread, and the result comes back through refreshInfo
 * as a message code. The import button appends the "importShare" extra text to the edit box.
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
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cd.barcode.R;
import com.cd.barcode.client.sinaapi.weibo4android.Weibo;
import com.cd.barcode.client.sinaapi.weibo4android.WeiboException;

import java.io.File;
import java.net.URLEncoder;

/**
 * 该类主要用来以新浪的weibo4j SDK实现分享信息
 */

public class SinaShareActivity extends Activity {
	// 微博内容编辑框
	private EditText editText;
	// 导入内容
	private ImageButton shareImport;
	// 发送微博
	private ImageButton shareSend;
	// 等待动画
	private ProgressBar sendingBar;

	// 微博的OAuthToken存在Share的字串数组里
	private String[] args;

	// 待分享的图片路径
	private String picToShare;
	// 待导入的文字
	private String contentImport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sinashare);
		sendingBar = (ProgressBar) this.findViewById(R.id.share_sending);

		Intent intent = getIntent();
		picToShare = intent.getStringExtra("toShare");
		contentImport = intent.getStringExtra("importShare");
		// The consumer key and secret are set as weibo4j.oauth.* system properties before getWeibo
		// builds any client.
		System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
		System.setProperty("weibo4j.oauth.consumerSecret",
				Weibo.CONSUMER_SECRET);

		// The token is stored under "key" and "value"; either can come back null, but only args[0]
		// is checked before sending.
		SharedPreferences sp = getSharedPreferences("cdsbSinaAccessToken",
				Context.MODE_PRIVATE);
		// 获取微博信息
		args = new String[] { sp.getString("key", null),
				sp.getString("value", null) };

		editText = (EditText) this.findViewById(R.id.share_edit);
		shareImport = (ImageButton) this.findViewById(R.id.share_import);
		shareSend = (ImageButton) this.findViewById(R.id.share_send);

		shareSend.setOnClickListener(listener);
		shareImport.setOnClickListener(listener);

		// 提示
		if (args[0] == null)
			noticeToast(3);
	}

	/**
	 * Message codes: 0 means uploaded (toast 4, then close), 9 means failed (toast 6, stay open
	 * for a retry), 10 means empty text (toast 5). Every message re-enables the send button, even
	 * a code not listed here.
	 */
	private Handler refreshInfo = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			shareSend.setEnabled(true);
			switch (msg.what) {
			case 0:
				sendingBar.setVisibility(View.GONE);
				noticeToast(4);
				finish();
				break;
			case 9:
				sendingBar.setVisibility(View.GONE);
				noticeToast(6);
				break;
			case 10:
				sendingBar.setVisibility(View.GONE);
				noticeToast(5);
				break;
			}
		}
	};
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (args[0] == null) {
				noticeToast(3);
				return;
			}

			if (v.getId() == R.id.share_send) {
				// The button stays disabled until refreshInfo handles a result, so a second tap
				// cannot start a parallel upload.
				shareSend.setEnabled(false);
				sendingBar.setVisibility(View.VISIBLE);

				// 线程转换，上传微博
				if (editText.getText().toString().equals(""))
					refreshInfo.sendEmptyMessage(10);
				else {
					// The network upload runs off the main thread, and its outcome reaches the UI
					// only as message 0 or 9.
					new Thread() {
						public void run() {
							if (updateStatus(args, picToShare))
								refreshInfo.sendEmptyMessage(0);
							else
								refreshInfo.sendEmptyMessage(9);
						}
					}.start();
				}
			}
			// 内容导入
			else if (v.getId() == R.id.share_import) {
				if (contentImport == null || contentImport.equals(""))
					noticeToast(2);
				else {
					// The text is appended rather than replacing what is there, so each tap adds
					// another copy.
					editText.getText().append(contentImport);
					noticeToast(1);
				}
			}
		}
	};

	/*
	 * 更新、上传微博
	 * 
	 * @param args : String[] 微博的OAuthToken
	 * 
	 * @param atPath : String 分享的文件名，包括路径
	 */
	private boolean updateStatus(String[] args, String atPath) {
		try {
			String contentShare = editText.getText().toString();
			File file = new File(atPath);
			// The text is URL-encoded as UTF-8 before upload; for example, a space becomes "+".
			String msg = URLEncoder.encode(contentShare, "UTF-8");
			Weibo weibo = getWeibo(true, args);
			weibo.uploadStatus(msg, file);
			return true;
		} catch (WeiboException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception leads to false and so to message 9. For example, a null picture path makes
		// new File throw NullPointerException, which the generic catch absorbs.
		return false;
	}

	/*
	 * 获取授权类
	 */
	private static Weibo getWeibo(boolean isOauth, String[] args) {
		Weibo weibo = new Weibo();
		if (isOauth)
			weibo.setToken(args[0], args[1]);
		return weibo;
	}

	/*
	 * 各种提示
	 */
	private void noticeToast(int msg) {
		// Only codes 1 to 6 show a toast; any other value is ignored.
		switch (msg) {
		case 1:
			Toast.makeText(this, "导入成功！", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this, "页面内容为空！", Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(this, "你必须先绑定你的微博账号才能分享你的内容",
					Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(this, "发送成功！", Toast.LENGTH_SHORT).show();
			break;
		case 5:
			Toast.makeText(this, "说点儿什么吧..", Toast.LENGTH_SHORT).show();
			break;
		case 6:
			Toast.makeText(this, "发送失败，重新尝试？", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
		}
		// Returning true consumes every key press. Back closes the screen only on its first press,
		// not on held repeats.
		return true;
	}
}
