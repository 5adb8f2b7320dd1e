/*
 * Plays a video whose location comes from the "vedioUrl" extra, and only when the SD card check
 * passes. URLs starting with "http" are first downloaded by VideoDownloadThread behind a progress
 * dialog; paths starting with "/sdcard/" play at once. The download thread reports through a
 * callback: code 0 starts a poller that copies progress into the dialog, codes 1 and 2 become
 * toasts, and onDownloadFinished hands over the local path. Results go through refreshUIHandler so
 * the dialog and playback are handled by the handler's thread.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.cd.barcode.R;
import com.cd.barcode.util.net.VideoDownloadThread;

/**
 * @description  播放视频，网络视频先下载到本地再播放
 */
public class VedioPlayActivity extends Activity {
	private static final String TAG = "VedioPlayActivity";
	private ProgressDialog handlingDialog;
	private VideoDownloadThread dlThread;
	private String vedioLocalPath;
	
	private VideoView mVideoView;

	private Handler refreshUIHandler = new Handler(){
		public void handleMessage(android.os.Message msg){
			switch(msg.what){
			    case 0:{
			    	//UI呈现数据
			    	handlingDialog.dismiss();
			    	displayVideo(vedioLocalPath);
			    	break;
			    }
			    case 1:
			    case 2:{
			    	showToast(msg.what);
				    break;
			    }
			}
		}
	};

	/**
	 * The callback thread writes this flag and the poller thread reads it. Once it becomes false,
	 * the poll loop stops within about one second.
	 */
	private volatile boolean prgIsRun = true;
	
	private void getCache_showDialog(String vedioUrl){
	    handlingDialog = new ProgressDialog(this);
	    handlingDialog.setTitle("正在加载视频，请耐心等候..");
	    handlingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    handlingDialog.setProgress(0);
	    handlingDialog.setMax(100);
	    dlThread = new VideoDownloadThread(vedioUrl, this, 
	    		      new VideoDownloadThread.VideoProgressCallback(){
		              @Override
			          public void sendDownloadingMsg(int what, boolean state){
		            	  // Every callback stores its state flag first, so an error report that
		            	  // passes false also stops the poller.
		            	  prgIsRun = state;
		    	          switch(what){
		    	             case 0:{
		    	            	  showProgress();
		    	            	  break;
		    	             }
		    	             case 1:
		    	             case 2:{
		    	            	 refreshUIHandler.sendEmptyMessage(what);
		    	            	 break;
		    	             }
		    	          }
		              }

			          private void showProgress() {
			        	  new Thread(){
			        		  public void run(){
			        			 while(prgIsRun){
					        		 // The progress is sampled once per second into a dialog whose
					        		 // maximum was set to 100.
					        		 handlingDialog.setProgress(dlThread.getProgress()); 
					        		  try {
										sleep(1000);
									  } catch (InterruptedException e) {
										e.printStackTrace();
									  } 
			        			 }
				              }
			        	  }.start();
			         }

			        @Override
			        public void onDownloadFinished(String vLocalpth) {
				       	// The path is stored before message 0 is sent, so the handler finds it set
				       	// when it calls displayVideo.
				       	vedioLocalPath = vLocalpth;
					    refreshUIHandler.sendEmptyMessage(0);
				      }
				    });
		dlThread.start();
		
	    // dlThread serves both as the Cancel button's click listener and as the dialog's cancel
	    // listener. It is started before the dialog is shown.
	    handlingDialog.setButton("取消", dlThread);
	    handlingDialog.setOnCancelListener(dlThread);
	    handlingDialog.show();
	}
	
	private void showToast(int what){
		switch(what){
		   case 1:{
			   Toast.makeText(this, "很抱歉，没有足够内存播放该视频..", Toast.LENGTH_LONG).show();
			   break;
		   }
		   case 2:{
			   Toast.makeText(this, "很抱歉，目标视频不存在..", Toast.LENGTH_LONG).show();
			   break;
		   }
		}
	}
	
	private void displayVideo(String vediopath){
        mVideoView.setVideoURI(Uri.parse(vediopath));
        mVideoView.start();
        mVideoView.requestFocus();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoplay);

		mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setMediaController(new MediaController(this));
        String videoUri = getIntent().getStringExtra("vedioUrl");
        
        // A location that starts with neither "http" nor "/sdcard/" matches no branch, leaving the
        // view empty with no message.
        if(CdsbMainActivity.checkSDCardAvail()){
         if(videoUri.startsWith("http"))
		    getCache_showDialog(videoUri);
         else if(videoUri.startsWith("/sdcard/"))
        	displayVideo(videoUri);
        }else{
        	Toast.makeText(this, "sdcard不存在或者sdcard上的空间不足", Toast.LENGTH_LONG).show();
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			this.finish();
		}
		// Returning false lets every key go on to default handling, after back has closed the
		// screen on its first press.
		return false;
	}
}
