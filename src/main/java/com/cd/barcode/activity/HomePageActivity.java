/*
 * Home screen that fetches recommended ads and version data on background threads and hands the
 * results to the UI thread through refreashHandler. Message 2, sent from onCreate and the refresh
 * button, starts the ad fetch. Message 0 loads the thumbnail URLs and builds the gallery adapter,
 * message 1 shows an error dialog, and message 3 compares versions and may show the update notice.
 * The worker threads store their result in a field before sending the message that reads it.
 * onPause and onResume pause and resume the gallery adapter's loading unless the update notice is
 * up.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cd.barcode.R;
import com.cd.barcode.client.homepage.PushmsgAsyncAdapter;
import com.cd.barcode.client.homepage.VersionInfo;
import com.cd.barcode.util.net.WebServiceUtil;

import java.util.ArrayList;

public class HomePageActivity extends Activity {
	
	private static final String TAG = "HomePageActicity";

    private Gallery coverflow;
    private ProgressDialog handlingDialog;
    private ImageButton refreshButton;
    private ProgressBar waitingBar;
    
	private ArrayList<String> picUrlGrp = new ArrayList<String>();	 	// 获取的推荐图片信息 缩略图URL

	private String[][] recommendInfoBack;								// 获取的推荐图片信息 barcode ad_name

	private VersionInfo otaVersion;										// 获取的服务器更新信息
	
	public int g_position = 0;
	private PushmsgAsyncAdapter mAdapter = null;
	
	private boolean slectedPatch = true;	//处理onclick事件响应两次的补丁
	/**
	 * While the update notice is up, onPause leaves the adapter running. onResume and the notice's
	 * cancel button clear this flag.
	 */
	private boolean updateDialogShowing = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.homepage);
        
        refreshButton = (ImageButton)findViewById(R.id.homepage_refresh);
        refreshButton.setVisibility(View.VISIBLE);
        coverflow = (Gallery)findViewById(R.id.coverflow);
        waitingBar = (ProgressBar)findViewById(R.id.homepage_progressbar);
        
        // The version check and the ad fetch each run on their own thread, so the update notice
        // can appear before or after the gallery.
        getOtaVersionInfo();			//从服务器得到更新信息
        refreashHandler.sendEmptyMessage(2);

        //显示处理进度
        handlingDialog = new ProgressDialog(this);
     	handlingDialog.setMessage("正在获取信息，请稍候..");
     	handlingDialog.show();
		
     	
        refreshButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Clears the current gallery before fetching again. Progress UI is shown until
				// message 0 or 1 hides it.
				if(mAdapter != null){
					mAdapter.clear();
					Log.d("info", "mAdapter is clear!");
				}
				
				handlingDialog.show();
				waitingBar.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.GONE);
				
				refreashHandler.sendEmptyMessage(2);
				
			}
        	
        });
    }
	
	/**
	 * Appends each URL in order to picUrlGrp, the list that beginShow hands to the adapter.
	 */
	private void loadPaths(String[] url) { //获得下载图片地址
		for (String itemurl : url) {
			picUrlGrp.add(itemurl);
		}
	}
	
	private void getRecommendInfo() { // 获取推荐图片信息

		new Thread() {
			public void run() {
				// Runs off the UI thread. Only the handler touches views with the result.
				recommendInfoBack = WebServiceUtil.getRecommendAd();	//获取推荐图片信息
				
				// A null result means the fetch failed, so the error path runs. Otherwise the
				// handler reads rows 0 to 2 of the array.
				if(recommendInfoBack == null){		
					refreashHandler.sendEmptyMessage(1);
				} else {							//如果取回的数组不为空则开始加载图片
					refreashHandler.sendEmptyMessage(0);
				}
			}
		}.start();

	}
	
	private Handler refreashHandler = new Handler() {
		
        public void handleMessage(Message msg) {
        	// Codes: 0 fetch done, 1 fetch failed, 2 start fetch, 3 version info ready.
        	switch(msg.what){
        	
        		case 0:
				 	handlingDialog.dismiss();
				 	waitingBar.setVisibility(View.GONE);
				 	refreshButton.setVisibility(View.VISIBLE);
				 	
				 	// Row 2 holds the thumbnail URLs, index-aligned with the barcodes in row 0 and
				 	// the names in row 1 that are used on click.
				 	loadPaths(recommendInfoBack[2]); // 加载图片地址
				 	
				 	beginShow();
        			
        			break;
        			
	        	case 1:
	        		handlingDialog.dismiss();
	        		waitingBar.setVisibility(View.GONE);
				 	refreshButton.setVisibility(View.VISIBLE);
				 	
	        		errorAlertDialog("推荐信息获取失败..");
	        		
	        		break;
	        		
	        	case 2:
	        		
	        		// A missing SD card only produces a warning; the fetch still starts.
	        		if(!CdsbMainActivity.checkSDCardAvail()){
	        			Log.e("info", "sdcard not exit!");
	        			Toast.makeText(HomePageActivity.this, "建议插入sdcard再使用本程序 ", Toast.LENGTH_LONG).show();
	        		}
	        		
	        		getRecommendInfo(); // 获取推荐图片的信息
	        		
	        		break;
	        		
	        	case 3:
	        		// Falls through into default, which only breaks.
	        		checkIfNeedUpdate();
	        		
	        	default:
        			break;
        	}
        }
    };
    
    //从服务器获取版本信息
    private void getOtaVersionInfo() {
    	
    	new Thread() {
			public void run() {
				otaVersion = WebServiceUtil.getVersionInfo();
				// Message 3 is sent only when data came back, so checkIfNeedUpdate can read
				// otaVersion's fields.
				if(otaVersion != null){
		        	refreashHandler.sendEmptyMessage(3);
				}
			}
		}.start();
    	
	}
    
    //比较版本信息 并判断是否需要更新
    private void checkIfNeedUpdate(){
    	
    	String currentVersion = null;
    	
    	PackageManager manager = this.getPackageManager();
    	try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			currentVersion = info.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

    	// Without both server parts there is nothing to compare, and no notice is shown.
    	if(otaVersion.version_major == null || otaVersion.version_minor == null){
    		return;
    	}
    	String otaVersionCode = otaVersion.version_major+"."+otaVersion.version_minor;
    	
    	Log.d("info", "current:"+currentVersion+" ota:"+otaVersionCode);
    	
		// Major, then minor, are compared as whole numbers; parts of versionName past the minor are
		// left out. For example, current "1.2" or "1.2.5" against server major 1 and minor 10 shows
		// the notice.
		String[] current = currentVersion.split("\\.");
		// A part that is not a number makes Integer.parseInt throw NumberFormatException, which
		// this method does not catch.
		int currentMajor = Integer.parseInt(current[0]);
		int currentMinor = current.length > 1 ? Integer.parseInt(current[1]) : 0;
		int otaMajor = Integer.parseInt(otaVersion.version_major);
		if(currentMajor < otaMajor || (currentMajor == otaMajor && currentMinor < Integer.parseInt(otaVersion.version_minor))){
			updateNotice(otaVersionCode, otaVersion.version_infos, otaVersion.link);
		}
    
    }

	/**
	 * Sets updateDialogShowing first, so onPause keeps image loading running while the notice is
	 * up.
	 */
	protected void updateNotice(String otaVersionCode, String[] updateItem, final String updateUrl) {
		updateDialogShowing = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("码上控V"+otaVersionCode+"更新提示");
		String updateString = "";
		for(int i=0;i<updateItem.length;i++){
			updateString += (updateItem[i] + "\n");
		}
		// Drops the trailing newline: ["a","b"] becomes "a\nb\n" and then "a\nb". An empty array
		// leaves "" untouched.
		if(updateString.length()>0){
			updateString = updateString.substring(0, updateString.length()-1);
		}
		
		builder.setMessage(updateString);

		builder.setPositiveButton("马上更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Opens the link with ACTION_VIEW. The flag stays set until onResume clears it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
				
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				updateDialogShowing = false;//取消后onPause重新暂停图片加载
			}
		});

		builder.create().show();
		
	}

	protected void beginShow() {
        // The adapter gets picUrlGrp and the gallery itself.
        mAdapter = new PushmsgAsyncAdapter(this, picUrlGrp, coverflow);
        
        coverflow.setAdapter(mAdapter) ;//初始化CoverFlow，主要是设置图片

        coverflow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// A null barcode at this position ignores the click.
				if(recommendInfoBack[0][position] != null) {
					// The first click opens details even if the item is not selected and clears
					// slectedPatch. After that, only a click on the selected item opens them.
					if(view.isSelected() || slectedPatch){
						slectedPatch = false;
						
						Intent intent = new Intent();
						intent.putExtra("bcInfo", recommendInfoBack[0][position]);
						intent.putExtra("adname", recommendInfoBack[1][position]);

						// Launched by action name, not by class, with the barcode and ad name as
						// extras.
						intent.setAction("com.cd.barcode.activity.DETAILINFO");
						startActivity(intent);
					}
				} 
			}
        });
	}
	
	@Override
	protected void onPause() {
		
		// While the update notice is showing, loading is not paused, because the dialog itself
		// triggers onPause.
		if (mAdapter != null && !updateDialogShowing) {
			mAdapter.isOnPause = true;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Cleared before unpausing, so the next onPause pauses loading again.
		updateDialogShowing = false;
		
		if (mAdapter != null) {
			mAdapter.isOnPause = false;
		}
		
		super.onResume();
	}
	
	protected void errorAlertDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);

		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				// "退出" ends the whole process. "继续" only dismisses the dialog, leaving the refresh
				// button that message 1 made visible.
				System.exit(0);
			}
		});

		builder.setNegativeButton("继续", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
}
