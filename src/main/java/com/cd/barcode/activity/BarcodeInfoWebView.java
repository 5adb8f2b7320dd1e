/*
 * Opens a scanned web address in an embedded WebView, with on-screen back and forward buttons,
 * load progress in the window's progress bar and the page title as the activity title. On KitKat
 * and later, a page can call videoplayer.play(url) through a JavaScript bridge. That call stores
 * the address in a volatile field, and when a page next finishes loading, the activity starts
 * VedioPlayActivity with it and clears the field. Addresses that are not http or https close the
 * activity before anything loads. The hardware back key walks the page history and finishes the
 * activity once no history is left.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cd.barcode.R;

/**
 * 条码信息网页浏览
 */
public class BarcodeInfoWebView extends Activity{
	
	private ImageButton goBack;
	private ImageButton goForward;
	private WebView webview;
	private volatile String videoUrl = null;//由网页线程写入，页面加载完毕时在主线程读取
	
	/**
	 * One listener serves both arrow buttons and picks the direction from the clicked view's id.
	 */
	private View.OnClickListener webviewListener = new View.OnClickListener(){

	    //向左向右后退前进
	    public void onClick(View v) {
	        switch (v.getId()) {
	        case R.id.barcode_webview_goback:
	        	webview.goBack();
	            break;
	        case R.id.barcode_webview_goforward:
	        	webview.goForward();
	            break;
	        }
	    }
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		final Activity activity = this;//临时变量
        // Window features must be requested before setContentView, otherwise Android throws, so
        // this call stays ahead of the layout.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);//显示进度条
        
        String textUrl = getIntent().getStringExtra("bcInfo");
        setContentView(R.layout.barcodewebview);
        //页面初始化
        webview = (WebView)findViewById(R.id.barcode_webview);
        goForward = (ImageButton) findViewById(R.id.barcode_webview_goforward);
        goBack = (ImageButton) findViewById(R.id.barcode_webview_goback);
        
        goBack.setOnClickListener(webviewListener);
        goForward.setOnClickListener(webviewListener);
        
        //webview初始化
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);//滚动条
    	webview.getSettings().setJavaScriptEnabled(true);//支持javascript
    	webview.getSettings().setAllowFileAccess(false);//网页不得读取本地文件
    	
    	webview.setWebChromeClient(new WebChromeClient() {//webview客户端
    		public void onProgressChanged(WebView view, int progress) {
    				// WebView reports progress from 0 to 100, but the window progress bar runs
    				// from 0 to 10000, so 45 percent becomes 4500.
    				activity.setProgress(progress * 100);//进度
    			
    		}
    		public void onReceivedTitle(WebView view, String title) {//接收页面展现时的标题
                activity.setTitle(title);//设置标题
            }
    	});
    	// Before KitKat a page could reach any Java class through the bridge's getClass(), so the
    	// bridge is only added where the WebView blocks that.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    	webview.addJavascriptInterface(new Object(){//添加js接口（兼容视频播放），并于webviewclient内捕获跳转后回调方法
    		@JavascriptInterface
    		public void play(String videourl){
    			videoUrl  = videourl;
    		}
    	}, "videoplayer");
    	
    	webview.setWebViewClient(new WebViewClient(){//webview客户端
    		
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {              
    			Toast.makeText(activity, "异常:! "+description, Toast.LENGTH_LONG).show();              
            } 
    		@Override
            //页面加载完毕后回调方法，用于监测是否捕获视频标记（捕获后跳转视频播放界面）
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A page that calls play while loading sets the field on the bridge thread, and
                // this callback on the main thread then sees it and opens the player.
                if(videoUrl!=null){
    				Intent intent = new Intent();
    				intent.putExtra("vedioUrl", videoUrl);
            		intent.setClass(BarcodeInfoWebView.this, VedioPlayActivity.class);
            		startActivity(intent);
            		videoUrl = null;//只播放一次，之后加载的页面不再跳转
    			}
            }
    		
    	});
    	
    	// Only web addresses are loaded: a scanned file path or script scheme is not opened.
    	if(!URLUtil.isNetworkUrl(textUrl)){
    		Toast.makeText(this, "不是有效的网址:"+textUrl, Toast.LENGTH_LONG).show();
    		finish();
    		// The return after finish keeps loadUrl and the loading toast from running for a
    		// rejected address.
    		return;
    	}
    	webview.loadUrl(textUrl);//加载网址

    	Toast.makeText(this, "正在加载"+textUrl, Toast.LENGTH_LONG).show();
    }
	
	//按键回退（手机上）
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches, so the default back handling never runs for this key.
        if(keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {//如果有上一个网页可以后退
        	webview.goBack();//后退
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK && !webview.canGoBack()) {//如果在最后一个窗口退出
            finish();//退出当前activity
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }
}
