/*
 * Shows the pages of a scanned barcode (one image per page, with optional text and a video button)
 * in a Gallery, and keeps a local database copy of them. With the "isLocalCall" extra,
 * localScanInit loads the pages from t_page_info and beginShow draws them at once. Otherwise a
 * GetBarcodeInfoThread is started: its callback fills detailInfo, compares it with the stored
 * pages in synchronHistory, rewrites the database when they differ, and posts a message so
 * refreshUIHandler calls beginShow. The selection listener keeps g_position, which the previous,
 * next, video and share buttons all read. noticePrizCode is set by the callback and used once,
 * when the last page is selected.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cd.barcode.R;
import com.cd.barcode.client.detail.DetailAsyncAdapter;
import com.cd.barcode.client.detail.DetailInfo;
import com.cd.barcode.db.DBAdapterImpl;
import com.cd.barcode.db.WriterOfDB;
import com.cd.barcode.util.net.GetBarcodeInfoThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DetailInfoActivity extends Activity {
	private static final String TAG = "DetailInfoActivity";

	private Gallery gallery;
	private TextView adNameShow;
	private TextView txtInfoShow;
	private TextView pageCountInfo;
	private ImageButton previosImgButton;
	private ImageButton nextImgButton;
	private ImageButton shareButton;
	private View detailTopbarView;
	private View detailBottomBarView;
	private ImageButton vplay;
	private ProgressBar waitCirclBar;
	/**
	 * Keys are a page's video path or URL, values are a cached path that videoPlay uses instead;
	 * onCreate replaces the static map each time the activity is created.
	 */
	public static Map<String, String> videoCache;// 下载线程写入，故同步
	
	private DetailInfo detailInfo;
	private String lotteryName = "";
	private String lotteryTitile = "";
	private String lotteryMsg = "";
	/**
	 * Index of the selected gallery page, written only by the selection listener and read by the
	 * button listeners.
	 */
	private int g_position = 0;
	/**
	 * Number of pages handed to the gallery, so the next button can stop at itemCount - 1.
	 */
	private int itemCount = 0;
	/**
	 * Message code for showing the pages; handleMessage maps 1 to beginShow, and onKeyDown sets it
	 * to 9 so later results reach the default branch.
	 */
	private int signalToShow = 1;
	/**
	 * Message code for the lookup-failed dialog; 0 matches the handler's error case.
	 */
	private int signalShowDialog = 0;
	/**
	 * Prize notice to show on the last page: 1 won, -1 already won, 0 not won, and 9 meaning
	 * nothing to show.
	 */
	private int noticePrizCode = 9;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail_info);
		detailInfo = new DetailInfo();
		// A new synchronized map is created here, so any entries from an earlier instance are
		// dropped.
		videoCache = Collections.synchronizedMap(new HashMap<String, String>());
		
		adNameShow = (TextView) findViewById(R.id.detail_adname);
		detailTopbarView = findViewById(R.id.detail_button_grp);
		shareButton = (ImageButton) findViewById(R.id.detail_share);
		detailBottomBarView = findViewById(R.id.detail_info_area);
		waitCirclBar = (ProgressBar) findViewById(R.id.detail_progressbar);
		vplay = (ImageButton) findViewById(R.id.video_play_button);
		txtInfoShow = (TextView) findViewById(R.id.detail_text_info);
		pageCountInfo = (TextView) findViewById(R.id.detail_pagecout);
		gallery = (Gallery) findViewById(R.id.detail_img_group);
		nextImgButton = (ImageButton) findViewById(R.id.detail_next_info);
		nextImgButton.setOnClickListener(imgSelectListener);
		previosImgButton = (ImageButton) findViewById(R.id.detail_previous_info);
		previosImgButton.setOnClickListener(imgSelectListener);

		vplay.setOnClickListener(videoPlay);
		shareButton.setOnClickListener(shareListener);

		Intent intent = getIntent();

		detailInfo.barCode = intent.getStringExtra("bcInfo");
		detailInfo.adName = intent.getStringExtra("adname");
		// The default is false, so an intent without this extra always takes the network path.
		boolean isHistoryCall = intent.getBooleanExtra("isLocalCall", false);
		if (!isHistoryCall) {
			// 先判断手机是否开启了有效的Wifi或是手机接入因特网
			ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			// Only the spinner's visibility depends on this check; the request thread below is
			// started in both branches, and the error dialog's confirm button finishes the
			// activity.
			if (networkinfo != null && networkinfo.isAvailable()) {
				waitCirclBar.setVisibility(View.VISIBLE);
			} else {
				errorAlertDialog("无网络信号，请确认..");
			}
			// 开始调用网络信息
			new GetBarcodeInfoThread(getBcInterface, detailInfo.barCode)
					.start();
		} else {
			// Local pages must be loaded before beginShow, which reads detailInfo.picPath2load to
			// build the gallery.
			localScanInit(detailInfo.barCode);
			beginShow();
		}

	}

	private DBAdapterImpl helper;
	private Cursor cursor;

	/**
	 * Fills every page array in detailInfo from the stored rows for the barcode, one array slot
	 * per row in cursor order; with zero rows all arrays are empty and the gallery shows nothing.
	 */
	private void localScanInit(String barcode) {
		helper = new DBAdapterImpl(this);
		String sql = "select * from t_page_info where barcode_info=?";
		String[] where = { detailInfo.barCode };
		cursor = helper.query(sql, where);
		cursor.moveToFirst();
		int page_count = cursor.getCount();

		detailInfo.txtInfo = new String[page_count];
		detailInfo.videoUrl = new String[page_count];
		detailInfo.picPath2load = new String[page_count];
		detailInfo.videoPath2load = new String[page_count];
		detailInfo.picUrl = new String[page_count];
		for (int i = 0; i < page_count; i++) {
			detailInfo.txtInfo[i] = cursor.getString(cursor
					.getColumnIndex("page_txt"));
			detailInfo.videoUrl[i] = cursor.getString(cursor
					.getColumnIndex("page_video_url"));
			detailInfo.picPath2load[i] = cursor.getString(cursor
					.getColumnIndex("page_pic"));
			detailInfo.videoPath2load[i] = cursor.getString(cursor
					.getColumnIndex("page_video"));
			detailInfo.picUrl[i] = cursor.getString(cursor
					.getColumnIndex("page_pic_url"));
			// If the stored image file is gone, for example deleted or on an unmounted card, the
			// slot falls back to the remote URL so the adapter loads it from the network.
			File tempImg = new File(detailInfo.picPath2load[i]);
			if (!tempImg.exists()) {
				detailInfo.picPath2load[i] = detailInfo.picUrl[i];
			} else {
				Log.d("info", "detail local file is exit!");
			}
			// The same fallback for video: a missing local file is replaced by the page's video
			// URL.
			File tempVideo = new File(detailInfo.videoPath2load[i]);
			if (!tempVideo.exists()) {
				detailInfo.videoPath2load[i] = detailInfo.videoUrl[i];
			}
			cursor.moveToNext();
		}
		cursor.close();
		helper.close();
	}

	/**
	 * 此handler用来接受线程获得barcode数据后的回调，然后按要求进行显示
	 */
	private Handler refreshUIHandler = new Handler() {
		// what 1 hides the spinner and draws the pages; what 0 shows the error dialog; any other
		// code, such as 9 after back is pressed, is ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				waitCirclBar.setVisibility(View.INVISIBLE);
				beginShow();
				break;
			case 0:
				errorAlertDialog("抱歉，码上控后台服务器暂时无法找到该二维码信息!");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns true when the server's pages must be written to the database, and false when the
	 * stored pages already match. It needs detailInfo's txtInfo, picUrl and videoUrl from the
	 * server, and picPath2load and videoPath2load already sized to the page count, because the
	 * matching path fills them by index. For example, with 3 stored rows and 4 server images the
	 * counts differ, so the old record is deleted and true is returned.
	 */
	private boolean synchronHistory() {
		helper = new DBAdapterImpl(this);
		String sql = "select * from t_page_info where barcode_info=?";
		String[] where = { detailInfo.barCode };
		cursor = helper.query(sql, where);
		cursor.moveToFirst();
		int page_count = cursor.getCount();
		// Zero stored rows means the barcode was never saved, so the else branch returns true
		// without deleting anything.
		if (page_count != 0) {
			// 本地有记录， 再判断它们的数量是否对应
			if (page_count == detailInfo.picUrl.length) {
				// 再比较内容是否有更新,先声明数组储存从local db里面取得的数据，然后与远程服务器返回的数据逐个对比
				String[] localTxtGrp = new String[page_count];
				String[] localVideoUrl = new String[page_count];
				String[] localPicPath = new String[page_count];
				String[] localVideoPath = new String[page_count];
				String[] localPicUrl = new String[page_count];

				for (int i = 0; i < page_count; i++) {
					// The columns are read by name, so the row layout of t_page_info may change as
					// long as these column names stay.
					localTxtGrp[i] = cursor.getString(cursor
							.getColumnIndex("page_txt"));
					localPicUrl[i] = cursor.getString(cursor
							.getColumnIndex("page_pic_url"));
					localPicPath[i] = cursor.getString(cursor
							.getColumnIndex("page_pic"));
					localVideoUrl[i] = cursor.getString(cursor
							.getColumnIndex("page_video_url"));
					localVideoPath[i] = cursor.getString(cursor
							.getColumnIndex("page_video"));
					// A page's text may be null, locally and from the server.
					if (TextUtils.equals(localTxtGrp[i], detailInfo.txtInfo[i])
							&& localPicUrl[i].equals(detailInfo.picUrl[i])
							&& localVideoUrl[i]
									.equals(detailInfo.videoUrl[i])) {
						// 如果文本视频的url地址都一样，则判断本地文件是否存在，避免用户删除或存储卡被卸载的情况
						File tempImg = new File(localPicPath[i]);
						// The URLs match, so a local file is used when it still exists; otherwise
						// the slot falls back to the remote URL, as in localScanInit.
						if (!tempImg.exists()) {
							detailInfo.picPath2load[i] = detailInfo.picUrl[i];
						} else {
							detailInfo.picPath2load[i] = localPicPath[i];
						}
						File tempVideo = new File(localVideoPath[i]);
						if (!tempVideo.exists()) {
							detailInfo.videoPath2load[i] = detailInfo.videoUrl[i];
						} else {
							detailInfo.videoPath2load[i] = localVideoPath[i];
						}
						// The cursor advances only on a match; the first mismatch ends the loop
						// through the return in the else branch.
						cursor.moveToNext();
					} else {
						// One changed page is enough to delete the whole stored record and request
						// a full rewrite of all pages.
						deleteOldRecord(detailInfo.barCode);
						cursor.close();
						helper.close();
						Log.d("info",
								"local record exit and count is equal but info has been change");
						return true;
					}

				}
				// 此时表示本地有纪录，内容完全相同，所以无需重新同步
				Log.d("info", "local record exist and no need to synchron");
				cursor.close();
				helper.close();
				return false;
			} else {
				// A different page count is treated like changed content: the files and the record
				// are deleted, and true makes the caller write the new data.
				deleteOldRecord(detailInfo.barCode);
				cursor.close();
				helper.close();
				Log.d("info", "local record exit but count not equal");
				return true;
			}
		} else {
			// 本地没有记录
			Log.d("info", "no record locally!");
			cursor.close();
			helper.close();
			return true;
		}

	}

	/**
	 * Deletes the image files found by getPicPath before the rows, because the paths are read from
	 * those same rows. It then closes helper, which synchronHistory also closes after it returns.
	 */
	private void deleteOldRecord(String barcodeinfo) {
		Log.d("info", "delete old record when synchoning");
		helper.getWritableDatabase();
		String[] pic_path = getPicPath(barcodeinfo);
		// 先删除本地图片文件，再删除数据库纪录
		deleteFile(pic_path);

		// Only t_ad_info rows are removed by this statement.
		String delSql = "delete from t_ad_info where barcode_info=?";
		Object[] delValues = { barcodeinfo };
		helper.execSQL(delSql, delValues);

		helper.close();

	}

	/**
	 * Collects the paths to delete into one array: first one value per t_ad_info row, read from
	 * column index 4, then one per t_page_info row, read from column index 2. For example, 1 ad
	 * row and 3 page rows give a length of 4, with slot 0 from the ad row and slots 1 to 3 from
	 * the pages.
	 */
	private String[] getPicPath(String barcodeinfo) {
		String[] where = { barcodeinfo };
		String findFileSql_ad = "select * from t_ad_info where barcode_info=?";
		Cursor adCursor = helper.query(findFileSql_ad, where);
		adCursor.moveToFirst();
		String findFlleSql_page = "select * from t_page_info where barcode_info=?";
		Cursor pageCursor = helper.query(findFlleSql_page, where);
		pageCursor.moveToFirst();
		String[] pic_path = new String[adCursor.getCount()
				+ pageCursor.getCount()];

		for (int i = 0; i < adCursor.getCount(); i++) {
			pic_path[i] = adCursor.getString(4);
			adCursor.moveToNext();
		}
		// The second loop starts at the ad count so the page paths fill the slots after the ad
		// paths.
		for (int i = adCursor.getCount(); i < pic_path.length; i++) {
			pic_path[i] = pageCursor.getString(2);
			pageCursor.moveToNext();
		}
		pageCursor.close();
		adCursor.close();
		return pic_path;
	}

	/**
	 * Paths whose file does not exist are skipped, so calling it twice on the same paths does
	 * nothing the second time.
	 */
	private void deleteFile(String[] path) {
		for (int i = 0; i < path.length; i++) {
			File tFile = new File(path[i]);
			if (tFile.exists()) {
				tFile.delete();
			}
		}
	}

	/**
	 * Builds the gallery from picPath2load, which holds a local file path or a remote URL for each
	 * page, and wires the page listeners. It then reveals both bars and fades in the top bar.
	 */
	private void beginShow() {
		if (detailInfo.adName != null) {
			adNameShow.setText(detailInfo.adName);
		}

		ArrayList<String> paths = new ArrayList<String>();
		for (String itemurl : detailInfo.picPath2load) {
			paths.add(itemurl);
		}
		// itemCount is set here, before any selection, so the next button's bound matches the
		// adapter's size.
		itemCount = paths.size();
		final DetailAsyncAdapter madapter = new DetailAsyncAdapter(this, paths,
				gallery, detailInfo.barCode);
		gallery.setAdapter(madapter);

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(DetailInfoActivity.this,
						ImageZoomActivity.class);
				// 传送本地图片路径，仅在存储卡可用时打开大图浏览
				String zoomPath = findImage(detailInfo.picUrl[position]);
				intent.putExtra("toZoom", zoomPath);
				// The zoom screen opens only for a path under /sdcard/ while the card is
				// available; for any other path the click does nothing.
				if (zoomPath.startsWith("/sdcard/")) {
					if (CdsbMainActivity.checkSDCardAvail()) {
						startActivity(intent);
					}
				}
			}

		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView parent, View v,
					int position, long id) {
				// Shows a 1-based counter, for example position 2 of 5 pages gives "3/5".
				pageCountInfo.setText(String.valueOf(position + 1) + "/"
						+ parent.getCount());

				// 文本可能为空，需要进行判空操作
				if (detailInfo.txtInfo[position] != null) {
					txtInfoShow.setText(detailInfo.txtInfo[position]);
				}

				g_position = position;
				// A video URL shorter than 10 characters counts as no video, so the play button is
				// removed from the layout.
				if (detailInfo.videoUrl[position].length() >= 10) {
					vplay.setVisibility(View.VISIBLE);
				} else {
					vplay.setVisibility(View.GONE);
				}
				// The prize dialog shows only when the last page is reached. Resetting
				// noticePrizCode to 9 keeps it from showing again when the user returns to that
				// page.
				if (position + 1 == parent.getCount()
						&& noticePrizCode != 9) {
					prizeNoticeDialog(noticePrizCode);
					noticePrizCode = 9;
				}

			}

			public void onNothingSelected(AdapterView parent) {

			}

		});

		detailTopbarView.setVisibility(View.VISIBLE);
		detailBottomBarView.setVisibility(View.VISIBLE);

		// The fade runs from 10% to full opacity over 500 ms, and only on the top bar.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f); // 对menu进行一个渐进式的显示方案
		alphaAnimation.setDuration(500);
		detailTopbarView.startAnimation(alphaAnimation);

	}

	private View.OnClickListener videoPlay = new View.OnClickListener() {

		// Plays the current page's video from its local path or URL, but a non-null entry in
		// videoCache for that key takes its place.
		public void onClick(View v) {
			String videoUri = detailInfo.videoPath2load[g_position];
			if (videoCache.containsKey(videoUri)) {
				Log.e("info", "videocache not null");
				String videoCachepath = videoCache.get(videoUri);
				if (videoCachepath != null) {
					videoUri = videoCachepath;
				}
			}
			Log.d("info", detailInfo.videoPath2load[g_position]);
			Intent intent = new Intent();
			intent.putExtra("vedioUrl", videoUri);
			intent.setClass(DetailInfoActivity.this, VedioPlayActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener imgSelectListener = new View.OnClickListener() {

		// Neither branch changes g_position; the selection listener updates it after setSelection,
		// so the bounds check uses the page currently shown.
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.detail_previous_info:
				if (g_position - 1 >= 0) {
					gallery.setSelection(g_position - 1, true);
				}
				break;
			case R.id.detail_next_info:
				// With 5 pages, next works up to g_position 3 and moves to index 4, the last page.
				if (g_position < itemCount - 1) {
					gallery.setSelection(g_position + 1, true);
				}
				break;
			default:
				break;
			}

		}

	};

	private View.OnClickListener shareListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The current page's image URL is what gets shared.
			String sharekey = detailInfo.picUrl[g_position];
			Log.e("info", "shareKey:" + sharekey);
			// 以当前图片的url作为分享内容
			Method2Share method = new Method2Share(DetailInfoActivity.this,
					sharekey, new Method2Share.ShareMethodCallback() {

						public void intentCallback(Intent intent,
								boolean isSinaShare) {
							SharedPreferences sp = getSharedPreferences(
									"cdsbSinaAccessToken", MODE_PRIVATE);
							String[] args = new String[2];
							args[0] = sp.getString("key", null);
							args[1] = sp.getString("value", null);

							// A stored token under "key" is enough for a Sina share, and other
							// share methods never need one; without a token the user is asked to
							// bind an account first.
							if (args[0] != null || !isSinaShare) {
								startActivity(intent);
							} else {
								askToDoWeiboOauth();
							}
						}
					});
			method.show();
		}

	};

	/**
	 * Offers to open SinaAuthActivity; cancelling only dismisses the dialog and leaves the share
	 * unsent.
	 */
	protected void askToDoWeiboOauth() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("绑定新浪微博");
		builder.setMessage("需要先绑定您的新浪微博才能使用此功能，现在就去绑定？");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(DetailInfoActivity.this, SinaAuthActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.create().show();

	}

	// 接收网络线程返回的二维码信息
	private GetBarcodeInfoThread.GetBcInfoInterface getBcInterface = new GetBarcodeInfoThread.GetBcInfoInterface() {

		// Receives the server result and reports back only through refreshUIHandler messages. As
		// used here, recInfoBack[0] holds page texts, [1] image URLs, [2] video URLs, and [3]
		// metadata: ad name at 0, lottery status at 1, prize name at 2, and title and message at 4
		// and 5. A null result sends signalShowDialog.
		public void onReturnBcInfo(String[][] recInfoBack, String[] lotteryInfo) {
			if (recInfoBack == null) {
				Log.d("抱歉",
						"无法找到该二维码信息，错误信息：" + recInfoBack);
				refreshUIHandler
						.sendEmptyMessage(signalShowDialog);

			} else {
				lotteryName = recInfoBack[3][2];
				lotteryTitile = recInfoBack[3][4];
				lotteryMsg = recInfoBack[3][5];
				// Status "1" counts as a win only when lotteryInfo is present, and only then is it
				// stored. Any status other than "1", "-1" or "0" leaves noticePrizCode unchanged.
				if(recInfoBack[3][1].equals("1") && lotteryInfo != null) {
					new WriterOfDB(DetailInfoActivity.this).writeLotteryInfo2DB(
					lotteryInfo);
					noticePrizCode = 1;
				}else if(recInfoBack[3][1].equals("-1")) {
					noticePrizCode = -1;
				}else if(recInfoBack[3][1].equals("0")) {
					noticePrizCode = 0;
				}

				detailInfo.adName = recInfoBack[3][0];
				detailInfo.videoUrl = recInfoBack[2];
				detailInfo.picUrl = recInfoBack[1];
				detailInfo.txtInfo = recInfoBack[0];
				// The page count comes from the image URLs, and the two path arrays are sized
				// before synchronHistory, which fills them by index when the stored pages match.
				int pagecount = detailInfo.picUrl.length;
				detailInfo.picPath2load = new String[pagecount];
				detailInfo.videoPath2load = new String[pagecount];
				boolean isSynchron = synchronHistory();
				if (isSynchron) {
					new WriterOfDB(DetailInfoActivity.this, detailInfo)
							.writeInfo2DB();
					// After a rewrite the gallery loads every page from its remote URL; the path
					// fields now refer to the same arrays as the URL fields.
					detailInfo.picPath2load = detailInfo.picUrl;
					detailInfo.videoPath2load = detailInfo.videoUrl;
				}
				refreshUIHandler.sendEmptyMessage(signalToShow);
			}
		}
	};

	/**
	 * Both the no-network and lookup-failed cases end here, and confirming closes the activity.
	 */
	private void errorAlertDialog(String errmsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请求失败");
		builder.setMessage(errmsg);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Returns column index 2 of the first t_page_info row whose page_pic_url equals picUrl, the
	 * same column getPicPath treats as a page's image path.
	 */
	private String findImage(String picUrl) {
		DBAdapterImpl helper = new DBAdapterImpl(this);
		String sql = "select * from t_page_info where page_pic_url=?";
		String[] where = { picUrl };
		Cursor cursor = helper.query(sql, where);
		cursor.moveToFirst();
		String pathInfo = cursor.getString(2);
		helper.close();
		cursor.close();
		return pathInfo;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first, non-repeated back press finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			// Resetting both signals to 9 makes any network result that arrives after leaving go
			// to the handler's default branch, and a result already queued is dropped, so no dialog
			// or redraw runs on a finished activity.
			refreshUIHandler.removeCallbacksAndMessages(null);
			signalToShow = 9;
			signalShowDialog = 9;
			noticePrizCode = 9;
		}
		// Returning true marks every key as handled, so other keys get no default handling.
		return true;
	}	

	/**
	 * A title or message left empty by the server is replaced with a default text for codes 1, -1
	 * and 0. The defaults are stored back into the fields, and any other code shows the strings as
	 * they are.
	 */
	protected void prizeNoticeDialog(int code) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (code == 1) {
			if (lotteryTitile.equals("")) {
				lotteryTitile = "恭喜您中奖啦 ";
			}
			if (lotteryMsg.equals("")) {
				lotteryMsg = "恭喜您获得奖品:" + lotteryName + "！您可以返回主页在奖券页面查看哦";
			}
		}else if(code == -1) {
			if (lotteryTitile.equals("")) {
				lotteryTitile = "不要太贪心啦";
			}
			if (lotteryMsg.equals("")) {
				lotteryMsg = "谢谢您的支持，不过您已经中过奖了";
			}
		}else if(code == 0) {
			if (lotteryTitile.equals("")) {
				lotteryTitile = "没有中奖喔";
			}
			if (lotteryMsg.equals("")) {
				lotteryMsg = "很遗憾，您没有中奖喔，谢谢您参与抽奖";
			}
		}
		builder.setTitle(lotteryTitile);
		builder.setMessage(lotteryMsg);
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

}
