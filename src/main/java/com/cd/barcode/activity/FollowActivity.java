/*
 * Shows the profile of one fixed Weibo account and lets the user follow or unfollow it, using an
 * access token stored in SharedPreferences. onCreate starts two threads, one for the profile and
 * one for the follow relationship. Each thread posts to refreshInfo, which shows the profile only
 * after both the infoReady and relationReady flags are set, so whichever thread finishes second
 * triggers the display. Clicking the follow button runs follow or unfollow on a worker thread.
 * refreshButton then updates the icon and the follower count without fetching the profile again.
 * Worker threads and handlers share the isFollow, targetInfo, profileImage and followCount fields.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cd.barcode.R;
import com.cd.barcode.client.sinaapi.weibo4android.User;
import com.cd.barcode.client.sinaapi.weibo4android.Weibo;
import com.cd.barcode.client.sinaapi.weibo4android.WeiboException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FollowActivity extends Activity {
	private ImageView profileImgView;
	/**
	 * targetInfo holds seven display strings in the order used by showTargetInfo. args holds the
	 * token key and value read from preferences.
	 */
	private String[] targetInfo,args;
	private ProgressBar waitingBar;
	private boolean isFollow;
	/**
	 * infoReady is set even when the profile fetch fails, so refreshInfo can still hide the
	 * progress bar.
	 */
	private boolean infoReady,relationReady;
	public static final String CDSB = "1700648435";
	/**
	 * Kept as an int so a follow or unfollow can move the shown count by one without another
	 * request.
	 */
	private int followCount;
	private Drawable profileImage;

	private ImageButton followButtonSwitcher;
	private TextView name, status, location, introduce, followcount, carecount, statuscount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.follow);
		waitingBar = (ProgressBar) findViewById(R.id.follow_progressbar);
		waitingBar.setVisibility(View.VISIBLE);
		System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
		System.setProperty("weibo4j.oauth.consumerSecret",
				Weibo.CONSUMER_SECRET);

		followButtonSwitcher = (ImageButton) this.findViewById(R.id.followSwitcher);
		followButtonSwitcher.setOnClickListener(followSwitchListener);
		// Stays disabled until showTargetInfo, so isFollow is known before any click.
		followButtonSwitcher.setEnabled(false);

		profileImgView = (ImageView) this.findViewById(R.id.follow_pic);
		name = (TextView) this.findViewById(R.id.follow_name);
		status = (TextView) this.findViewById(R.id.follow_status);
		location = (TextView) this.findViewById(R.id.follow_location);
		introduce = (TextView) this.findViewById(R.id.follow_introduce);
		followcount = (TextView) this.findViewById(R.id.follow_count);
		carecount = (TextView) this.findViewById(R.id.follow_carecount);
		statuscount = (TextView) this.findViewById(R.id.follow_statuscount);
		
		SharedPreferences sp = this.getSharedPreferences(
				"cdsbSinaAccessToken", MODE_PRIVATE);
		// Both entries are null when no token was saved; only the key is checked below.
		args = new String[] { sp.getString("key", null),
				sp.getString("value", null) };

		if (args[0] != null) {
			new Thread() {
				public void run() {
					targetInfo = getTargetInfo(args);
					// Set before the message is posted, so the handler on the main thread sees the
					// flag when it runs.
					infoReady = true;
					if (targetInfo == null)
						refreshInfo.sendEmptyMessage(9);
					else
						refreshInfo.sendEmptyMessage(0);
				}
			}.start();

			new Thread() {
				public void run() {
					int flag = showRelationShip(args);
					// -1 means the lookup failed and is reported as 9; the profile is then not
					// shown with a follow button in an unknown state.
					if (flag != -1) {
						relationReady = true;
						// Any other flag leaves isFollow at its default, false.
						if (flag == 1)
							isFollow = true;
						else if (flag == 0)
							isFollow = false;
						refreshInfo.sendEmptyMessage(0);
					} else
						refreshInfo.sendEmptyMessage(9);
				}
			}.start();

		} else {
			// Without a token no thread starts, so the button stays disabled and only this toast
			// appears.
			Toast.makeText(FollowActivity.this, "你必须先绑定你的微博账号才可以获取官方微博信息", Toast.LENGTH_LONG).show();
			waitingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs targetInfo non-null; the only caller, refreshInfo, checks that first.
	 */
	protected void showTargetInfo() {
		if (isFollow)
			followButtonSwitcher.setImageResource(R.drawable.unfollow);
		else
			followButtonSwitcher.setImageResource(R.drawable.addfollow);
		followButtonSwitcher.setEnabled(true);
		if (profileImage != null) {
			profileImgView.setImageDrawable(profileImage);
		}
		
		name.setText(targetInfo[0]);
		status.setText(targetInfo[1]);
		location.setText(targetInfo[2]);
		introduce.setText(targetInfo[3]);
		followcount.setText(targetInfo[4]);
		carecount.setText(targetInfo[5]);
		statuscount.setText(targetInfo[6]);
	}

	private String[] getTargetInfo(String[] args) {
		Weibo weibo = getWeibo(true, args);
		String[] targetInfo;
		try {
			User user = weibo.showUser(CDSB);
			targetInfo = new String[7];
			targetInfo[0] = user.getScreenName();
			targetInfo[1] = user.getStatusText();
			targetInfo[2] = user.getLocation();
			targetInfo[3] = user.getDescription();
			targetInfo[4] = user.getFollowersCount() + "";
			targetInfo[5] = user.getFriendsCount() + "";
			targetInfo[6] = user.getStatusesCount() + "";
			followCount = user.getFollowersCount();
			// The image download runs on the same worker thread before the method returns, so
			// infoReady is set only after it finishes.
			profileImage = getProfileImageByUrl(user.getProfileImageURL());
		} catch (WeiboException e) {
			targetInfo = null;
			e.printStackTrace();
		}
		return targetInfo;
	}

	private Drawable getProfileImageByUrl(URL profileImageURL) {
		InputStream i = null;
		try {
			i=(InputStream)profileImageURL.getContent();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stream is closed after decoding, and only when opening it succeeded.
		Drawable d = Drawable.createFromStream(i, "src");
		if (i != null) {
			try {
				i.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return d;
	}

	private int showRelationShip(String[] args) // 0为未关注 1为已关注 -1为错误
	{
		Weibo weibo = getWeibo(true, args);
		try {
			JSONObject json = weibo.showFriendships(CDSB);
			Log.e("info", json.toString());
			// Stays -1 unless target.followed_by is exactly "true" or "false", so an unexpected
			// value counts as an error.
			int relation = -1;
			try {
				String follow = json.getJSONObject("target").getString(
						"followed_by");
				if (follow.equals("true")) {
					Log.e("info", "已关注");
					relation = 1;
				} else if (follow.equals("false")) {
					Log.e("info", "未关注");
					relation = 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				relation = -1;
			}
			return relation;
		} catch (WeiboException e) {
			e.printStackTrace();
		}
		return -1;
	}

	private boolean follow(String[] args) {
		boolean success;
		Weibo weibo = getWeibo(true, args);
		try {
			weibo.createFriendshipByUserid(CDSB);
			// isFollow changes only when the request succeeds, so after a failure the next click
			// repeats the same action.
			isFollow = true;
			success = true;
		} catch (WeiboException e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	private boolean unfollow(String[] args) {
		boolean success = false;
		Weibo weibo = getWeibo(true, args);
		try {
			weibo.destroyFriendship(CDSB);
			isFollow = false;
			success = true;
		} catch (WeiboException e) {
			success = false;
			Log.e("info1", e.getStatusCode() + "");

		}
		return success;
	}

	/**
	 * 0 follows a successful unfollow and 1 a successful follow; each moves the count by one, e.g.
	 * 100 followers shows 101 after a follow. On 9 the button is re-enabled with its icon and
	 * count unchanged.
	 */
	private Handler refreshButton = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			waitingBar.setVisibility(View.GONE);
			followButtonSwitcher.setEnabled(true);
			switch (msg.what) {
			case 0:
				followButtonSwitcher.setImageResource(R.drawable.addfollow);
				followCount--;
				followcount.setText(followCount+"");
				break;
			case 1:
				followButtonSwitcher.setImageResource(R.drawable.unfollow);
				followCount++;
				followcount.setText(followCount+"");
				break;
			case 9:
				showFollowErrMsg();
				break;
			}
		}
	};
	
	private Handler refreshInfo = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// The bar stays visible while only the relationship result has arrived.
			if(infoReady)
				waitingBar.setVisibility(View.GONE);
			switch(msg.what){
			case 0:
				// A 0 from the relationship thread can arrive after the profile thread has already
				// sent 9 for a failed fetch. Both flags are then set but targetInfo is null, so a
				// second toast appears instead of the profile.
				if(relationReady && infoReady){
					if(targetInfo != null)
						showTargetInfo();
					else {
						showFollowErrMsg();
					}
				}
				break;
				
			case 9:
				showGetInfoErrMsg();
				break;
			}
		};
	};
	
	private View.OnClickListener followSwitchListener = new View.OnClickListener() {
		public void onClick(View v) {
			waitingBar.setVisibility(View.VISIBLE);
			followButtonSwitcher.setEnabled(false);
			if (isFollow) {
				new Thread() {
					public void run() {
						if(unfollow(args))
							refreshButton.sendEmptyMessage(0);
						else
							refreshButton.sendEmptyMessage(9);
					}

				}.start();
			} else if(!isFollow){
				new Thread() {
					public void run() {
						if(follow(args))
						{
							refreshButton.sendEmptyMessage(1);
							Log.e("info", "加关注成功");
						}
						else 
							refreshButton.sendEmptyMessage(9);
					}
				}.start();
			}
		}

	};

	private static Weibo getWeibo(boolean isOauth, String[] args) {
		Weibo weibo = new Weibo();
		if (isOauth) {
			// Every call here passes true, so each Weibo instance carries the stored token.
			weibo.setToken(args[0], args[1]);
		}
		return weibo;
	}
	
	private void showFollowErrMsg(){
		Toast.makeText(FollowActivity.this, "操作失败，请重试", Toast.LENGTH_SHORT).show();
	}
	
	private void showGetInfoErrMsg(){
		Toast.makeText(FollowActivity.this, "获取官方微博信息失败，请重试", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes only on its first press, not on auto-repeat. Every key returns true, so no
		// key press reaches the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0))
			this.finish();
		return true;
	}
}
