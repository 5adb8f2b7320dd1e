/*
 * Builds the app's root screen: five tabs, each hosting its own activity, switched by a RadioGroup
 * instead of the tab indicators. On start it records the screen size and a device identifier in
 * public static fields. When external storage is mounted with more than 30 MB free, it also
 * creates the cache folders under /sdcard/cdbarcode. The back key never closes the screen
 * directly. It opens a confirmation dialog, and confirming deletes the files in the media cache
 * and then ends the whole process.
 */
package com.cd.barcode.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.cd.barcode.R;
import com.cd.barcode.lottery.LotteryListActivity;

import dalvik.system.VMRuntime;

import java.io.File;

/**
 *
 *#描    述：主体activity，包含tabhost以及radiogroup
 */
@SuppressWarnings("deprecation")
public class CdsbMainActivity extends TabActivity {
	/**
	 * Each tag names a tab and its indicator text, and the radio listener selects tabs by these
	 * same strings, so the two must stay identical.
	 */
	private static final String TAB_HOME = "tab_homepage";//首页
	private static final String TAB_CAPTURE = "tab_capture";//扫描
	private static final String TAB_LOTTERY = "tab_lottery";//彩票
	private static final String TAB_HISTORY = "tab_history";//历史
    private static final String TAB_MORE = "tab_more";//更多
    
    /**
     * 8388608 bytes is 8 × 1024 × 1024, that is 8 MiB, passed as the VM's minimum heap size.
     */
    private static final int CWJ_HEAP_SIZE = 8388608;
	
    private TabHost myTabHost; 
    private RadioGroup group;
    private RadioButton RadioButton0;
    private RadioButton RadioButton1;
    private RadioButton RadioButton2;
    private RadioButton RadioButton3;
    private RadioButton RadioButton4;
    
    /**
     * These are written once in onCreate. Until then the sizes are 0 and userName is null.
     */
    public static int screen_height,screen_width;
    public static String userName;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        setContentView(R.layout.tabmain);
        VMRuntime.getRuntime().setMinimumHeapSize(CWJ_HEAP_SIZE);
        //获得屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_width = dm.widthPixels; 
        screen_height = dm.heightPixels;
        //获得用户唯一标识
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getDeviceId returns null where there is no telephony, so ANDROID_ID is used as the
        // fallback identifier.
        userName = telephonyManager.getDeviceId();
        if(userName == null){//没有电话功能的设备（如平板）用ANDROID_ID
        	userName = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        
        // When the card is missing or has 30 MB or less free, none of the cache folders are
        // created here.
        if(checkSDCardAvail()){//判断SD卡是否可用
        	//SD卡下建立media文件夹
        	File mediaCache = new File("/sdcard/cdbarcode/mediacache");
        	if(!mediaCache.exists()){
        		// mkdirs also creates the missing parent /sdcard/cdbarcode. Its boolean result is
        		// ignored.
        		mediaCache.mkdirs();
        	}
        	//a.sd卡下建立detail文件夹
        	File detailCache = new File("/sdcard/cdbarcode/detail");
        	if(!detailCache.exists()){
        		detailCache.mkdirs();
        	}
        	//b.sd卡下建立thumbnail文件夹
        	File thumbnailCache = new File("/sdcard/cdbarcode/thumbnail");
        	if(!thumbnailCache.exists()){
        		thumbnailCache.mkdirs();
        	}
        	//c.sd卡下建立lottery文件夹
        	File lotteryCache = new File("/sdcard/cdbarcode/lotterycache");
        	if(!lotteryCache.exists()){
        		lotteryCache.mkdirs();
        	}
        }
        
        group = (RadioGroup) findViewById(R.id.main_radio);
        myTabHost = getTabHost();
        RadioButton0 = (RadioButton) findViewById(R.id.radio_button0);
        RadioButton1 = (RadioButton) findViewById(R.id.radio_button1);
        RadioButton2 = (RadioButton) findViewById(R.id.radio_button2);
        RadioButton3 = (RadioButton) findViewById(R.id.radio_button3);
        RadioButton4 = (RadioButton) findViewById(R.id.radio_button4);
        //首页
        myTabHost.addTab(myTabHost
                        .newTabSpec(TAB_HOME)
                        .setIndicator(TAB_HOME)
                        .setContent(
                                new Intent(CdsbMainActivity.this, HomePageActivity.class)));
        //扫描
        myTabHost.addTab(myTabHost
                        .newTabSpec(TAB_CAPTURE)
                        .setIndicator(TAB_CAPTURE)
                        .setContent(
                                new Intent(CdsbMainActivity.this, StartCaptureActivity.class)));
        //彩票
        myTabHost.addTab(myTabHost
        		.newTabSpec(TAB_LOTTERY)
        		.setIndicator(TAB_LOTTERY)
        		.setContent(
        				new Intent(CdsbMainActivity.this, LotteryListActivity.class)));
        //历史
        myTabHost.addTab(myTabHost
                        .newTabSpec(TAB_HISTORY)
                        .setIndicator(TAB_HISTORY)
                        .setContent(
                                new Intent(CdsbMainActivity.this, HistoryActivity.class)));
        //更多
        myTabHost.addTab(myTabHost
                        .newTabSpec(TAB_MORE)
                        .setIndicator(TAB_MORE)
                        .setContent(
                                new Intent(CdsbMainActivity.this, MoreActivity.class)));
        
        // This runs before the change listener is registered, so it fires no callback. The home
        // background is therefore set directly, matching the radio_button0 case.
        RadioButton0.setChecked(true);
        myTabHost.setBackgroundResource(R.drawable.homepagebackground);
        //首页点击
        
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Each case switches the tab and the host background together. Home and
                        // capture have their own images, while the other three tabs share one.
                        switch (checkedId) {
                        case R.id.radio_button0:
                                myTabHost.setCurrentTabByTag(TAB_HOME);
                                myTabHost.setBackgroundResource(R.drawable.homepagebackground);
                                break;
                            //扫描
                        case R.id.radio_button1:
                                myTabHost.setCurrentTabByTag(TAB_CAPTURE);
                                myTabHost.setBackgroundResource(R.drawable.capturebackground);
                                break;
                          //彩票  
                        case R.id.radio_button2:
                            myTabHost.setCurrentTabByTag(TAB_LOTTERY);
                            myTabHost.setBackgroundResource(R.drawable.background);
                            break;
                          //历史
                        case R.id.radio_button3:
                                myTabHost.setCurrentTabByTag(TAB_HISTORY);
                                myTabHost.setBackgroundResource(R.drawable.background);
                                break;
                        //更多        
                        case R.id.radio_button4:
                                myTabHost.setCurrentTabByTag(TAB_MORE);
                                myTabHost.setBackgroundResource(R.drawable.background);
                                break;
                        }
                    }
                }
        );
    }
    
    
    /**
     * 退出程序对话框
     */
    protected void exitAlertDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("退出程序");
    	builder.setMessage("确定要退出“码上控”吗？");
    	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// The cache is emptied before System.exit because exit ends the process, including
    			// every tab's activity, and no later code would run.
    			delCacheByDirs();//删除媒体文件缓存
    			dialog.dismiss();
    			System.exit(0);
    		}
		});
    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	builder.create().show();
	}

    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
	    // Both the down and the up event of the back key are consumed. The dialog is shown only on
	    // down, so the activity's default back behaviour never finishes the screen.
	    boolean consumed = false;
	    //拦截点击退出按钮事件
	    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){//按下
	    	exitAlertDialog();
	    	consumed = true;
	    }
	    else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){//松开
	    	consumed = true;
	    }
	    // Every other key goes on to the window and its views.
	    return consumed || super.dispatchKeyEvent(event);
    }
    
    
    
    /**
     * 删除媒体文件缓存
     */
    private void delCacheByDirs(){
		// Only the direct children of mediacache are deleted. File.delete fails on a non-empty
		// subfolder, and every result is ignored.
		File mediaDirs = new File("/sdcard/cdbarcode/mediacache");//获取媒体文件夹对象
		if(mediaDirs.exists()){//如果存在的话
			File[] files = mediaDirs.listFiles();//获取该文件下所有文件对象
			for (File f : files) {
				if(f.exists()){//如果该文件存在就删除
					f.delete();
				}
			}
		}
    }
    
    /**
     * 检测SD卡的空间是否大于30M，大于返回true
     */
    public static boolean checkSDCardAvail(){
    	// The free space is counted in whole megabytes. For example, 2,000,000 free blocks × 4096
    	// bytes = 8,192,000,000 bytes, divided by 1,048,576 gives 7812 MB, which returns true.
    	long SDCardSize = 0;
    	boolean enoughSize = false;
    	//判断SD卡是否插上
    	if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))   
        {   
    		File path = Environment.getExternalStorageDirectory();   
            StatFs stat = new StatFs(path.getPath());   
            // Both values are long, so their product cannot overflow int on large cards.
            long blockSize = stat.getBlockSize();   
            long blockCount = stat.getAvailableBlocks();   
            SDCardSize = blockCount*blockSize;
            //换算为MB
            SDCardSize /= 1024 * 1024;
            
            // The test is strictly greater, so exactly 30 MB free counts as not enough.
            if(SDCardSize > 30)
            {
            	enoughSize = true;
            }
            else
            	enoughSize = false;
        }
    	 else 
    	{
    		enoughSize = false;
    	}
		return enoughSize;
    }
    
}
