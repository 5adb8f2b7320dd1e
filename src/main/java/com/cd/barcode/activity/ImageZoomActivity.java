package com.cd.barcode.activity;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.cd.barcode.R;

/**
 * Full-screen viewer for the image file named by the "toZoom" extra. One finger drags, two fingers
 * pinch-zoom between 0.7x and 2x of the fit scale, and a short tap closes the viewer.
 */
public class ImageZoomActivity extends Activity implements View.OnTouchListener{  
	private ImageView view;  
	Matrix matrix = new Matrix();  
	Matrix savedMatrix = new Matrix();  

	static final int NONE = 0;  //初始状态  
	static final int DRAG = 1;  //拖动  
	static final int ZOOM = 2;  //缩放  
	int mode = NONE;  
	PointF start = new PointF();  //记录开始坐标  
	PointF mid = new PointF();  //缩放中点  
	float oldDist = 1f;  
	private static final  String TAG = "Touch";  

	private volatile boolean keyUpDown = false;  //click key event start
	private volatile int timer = 0;  // click time calculate
	private volatile int touches = 0;  // each touch's timer thread stops once a newer touch starts

	int s_height;  
	int s_width;  
	float s_scale;  

	float maxScale = 2.0f; // max scale
	float minScale = 0.7f; // min scale
	private float[] values = new float[9];

	@Override public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imagezoom);  
		view = (ImageView) findViewById(R.id.imageView);  

		Drawable dr = Drawable.createFromPath(getIntent().getStringExtra("toZoom"));   
		view.setImageDrawable(dr);  
		
		//设置图片在手机屏幕居中显示
		DisplayMetrics dm = new DisplayMetrics();    
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		s_height = dm.heightPixels;  // 屏幕高  
		s_width = dm.widthPixels;  // 屏幕宽  

		int picHeight = dr.getIntrinsicHeight();// 图片高  
		int picWidth = dr.getIntrinsicWidth();// 图片宽  
		// Fits the longer side: a tall image fills the screen height, a wide one the width, unless
		// the other side would then pass the screen; then that side fits.
		// Example: a 1000x2000 image on a 720x1280 screen gives s_scale = 1280/2000 = 0.64.
		if(picHeight>=picWidth){
			s_scale = (float) s_height/picHeight;
		}else{
			s_scale = (float) s_width/picWidth;
		}
		s_scale = Math.min(s_scale, Math.min((float) s_height/picHeight, (float) s_width/picWidth));
		
		// mid is still (0,0) here, so this scales about the top-left corner and the translate
		// below centres the result.
		matrix.postScale(s_scale, s_scale, mid.x, mid.y);
		view.setImageMatrix(matrix);

		// With the numbers above: dx = 360 - 1000*0.64/2 = 40, dy = 640 - 2000*0.64/2 = 0.
		float dx = s_width/2 - picWidth*s_scale/2;     
		float dy = s_height/2 - picHeight*s_scale/2;     
		//平移缩小后的图到中心位置     
		matrix.postTranslate(dx, dy); 
		view.setImageMatrix(matrix);
		
		view.setOnTouchListener(this);  
	}  

	//点击事件计时
	private int keyUpDownListener(){
		new Thread(){
			private final int touch = ++touches;
			public void run(){
				while(keyUpDown && touch == touches){
					try {
						sleep(200);
						timer = timer+1;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		return timer;
	}


	private Handler clickHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				keyUpDown = true; //touch down
				keyUpDownListener();
			}else if(msg.what == 1){
				keyUpDown = false; //touch up
				// timer counts 200 ms ticks while the finger is down, so only a quick press counts
				// as a tap; a longer press is taken as a drag and the counter is reset.
				if(timer <= 1){ // short tap closes the viewer
					finish();
				}else{
					timer = 0; //drag operate
				}
			}
		};
	};


	/**
	 * Returning true consumes every event, which keeps the later MOVE and UP events coming to this
	 * listener.
	 */
	@Override  public boolean onTouch(View v, MotionEvent event) {  
		ImageView view = (ImageView) v;  
		switch (event.getAction() & MotionEvent.ACTION_MASK) {  
		case MotionEvent.ACTION_DOWN:   //点击

			savedMatrix.set(matrix);  
			start.set(event.getX(), event.getY());  
			Log.d(TAG, "mode=DRAG" );  
			clickHandler.sendEmptyMessage(0);
			mode =DRAG;  
			break;  
		case MotionEvent.ACTION_POINTER_DOWN:   //有非主要点按下  
			oldDist = spacing(event);  
			Log.d(TAG, "oldDist=" + oldDist);  
			// Fingers closer than 10 px don't start a zoom, which also keeps oldDist away from
			// zero as a divisor.
			if(oldDist>10f){  
				savedMatrix.set(matrix);  
				midPoint(mid,event);  
				mode =ZOOM;  
				Log.d(TAG, "mode=ZOOM" );  
			}  
			break;  
		case MotionEvent.ACTION_UP:    //点击Up
			clickHandler.sendEmptyMessage(1);
		// ACTION_UP falls through to here so mode also goes back to NONE.
		case MotionEvent.ACTION_POINTER_UP:    //当屏幕上的多余点被放开  
			mode=NONE;  
			Log.d(TAG, "mode=NONE" );  
			break;  
		case MotionEvent.ACTION_MOVE:   
			if (mode ==DRAG) { //拖动  
				matrix.set(savedMatrix);  
				matrix.postTranslate(event.getX()- start.x, event.getY()- start.y);   

			} else if (mode==ZOOM) { //缩放  
				float newDist =spacing(event);  
				Log.d(TAG, "newDist=" + newDist);  
				//缩放小于10无效
				if(newDist >10f){  
					matrix.set(savedMatrix);  
					float scale = newDist/oldDist; //倍数
					matrix.getValues(values);  
					// Scaling is always uniform, so the Y scale stands for the current zoom.
					float currentScale = values[Matrix.MSCALE_Y];
					float maxZoom = maxScale*s_scale;
					float minZoom = minScale*s_scale;
					// At or past a limit, only steps back toward the range are applied. A single
					// step is applied whole and may go past the limit. Each move scales by the
					// change in spread since the last one, so the zoom follows the fingers.
					if(currentScale>=maxZoom&&scale>=1){  
						matrix.postScale(1, 1, mid.x,mid.y);//比例率不变  
					}else if(currentScale<=minZoom&&scale<=1){
						matrix.postScale(1, 1, mid.x,mid.y);
					}else{  
						matrix.postScale(scale, scale, mid.x,mid.y);  
					} 
					savedMatrix.set(matrix);  
					oldDist = newDist;
				}  
			}  
			break;  
		}  
		view.setImageMatrix(matrix);  
		return true;  
	}  

	/**
	 * Needs at least two pointers; indexes 0 and 1 are the first two fingers down.
	 */
	private float spacing(MotionEvent event) {   
		float x = event.getX(0) - event.getX(1);  
		float y = event.getY(0) - event.getY(1);  
		return FloatMath.sqrt(x * x + y * y);  
	}  

	private void midPoint(PointF point, MotionEvent event) {  
		float x = event.getX(0) + event.getX(1);  
		float y = event.getY(0) + event.getY(1);  
		point.set(x / 2, y / 2);
	}  
}
