/*
 * Scans barcodes from the camera preview. The camera is opened in onResume and released in
 * onPause, while the surface callbacks record whether a surface exists; preview starts once both
 * are ready. Frames are requested one at a time with setOneShotPreviewCallback. Each frame is
 * decoded on its own thread and the outcome is posted to decodeHandler, which either shows the
 * result or asks for the next frame. While the result panel is visible, no frame is requested.
 */
package com.cd.barcode.client.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cd.barcode.R;
import com.cd.barcode.activity.BarcodeInfoWebView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

/**
 * 扫描条码：相机预览帧在后台线程交给zxing解码，解出后显示结果并转到详情页
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	/**
	 * This is null whenever the activity is paused. Every use checks for null, because decode
	 * messages and clicks can arrive after onPause.
	 */
	private Camera camera;
	private SurfaceView surfaceView;
	private ImageButton flashSwitcher;
	private View resultView;
	private boolean flashOn = false;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed. onResume uses it to decide whether it
	 * can start the preview itself or must leave that to surfaceCreated.
	 */
	private boolean hasSurface = false;
	private String resultText;

	/**
	 * decode_succeeded带回解码结果，decode_failed表示该帧没有条码，再取下一帧
	 */
	private Handler decodeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.decode_succeeded:
				// A success is ignored while the panel is already showing, so a result on screen
				// is never replaced by a later frame.
				if (resultView.getVisibility() != View.VISIBLE) {
					showResult((Result) msg.obj);
				}
				break;
			case R.id.decode_failed:
				// 相机已释放或者正在显示结果时不再取帧
				if (camera != null && resultView.getVisibility() != View.VISIBLE) {
					// Each preview callback is one-shot, so scanning continues only because a
					// failed frame re-arms it here.
					camera.setOneShotPreviewCallback(CaptureActivity.this);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);

		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceView.getHolder().addCallback(this);
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		resultView = findViewById(R.id.result_view);

		//有闪光灯的手机才显示开关
		flashSwitcher = (ImageButton) findViewById(R.id.capture_flash_switcher);
		SharedPreferences sp = getSharedPreferences("cdsbSinaAccessToken", MODE_PRIVATE);
		// The preference is a string. A missing key gives null, which hides the switch.
		if ("true".equals(sp.getString("hasFlashLight", null))) {
			flashSwitcher.setVisibility(View.VISIBLE);
		} else {
			flashSwitcher.setVisibility(View.GONE);
		}
		flashSwitcher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (camera == null) {
					return;
				}
				Camera.Parameters parameters = camera.getParameters();
				if (flashOn) {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					flashSwitcher.setImageResource(R.drawable.capture_flash_switch_off);
				} else {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					flashSwitcher.setImageResource(R.drawable.capture_flash_switch_on);
				}
				camera.setParameters(parameters);
				flashOn = !flashOn;
			}
		});

		findViewById(R.id.capture_scan_by_web).setOnClickListener(resultListener);
		findViewById(R.id.capture_search_by_baidu).setOnClickListener(resultListener);
		findViewById(R.id.capture_copytoboard).setOnClickListener(resultListener);
		findViewById(R.id.capture_return).setOnClickListener(resultListener);
	}

	private View.OnClickListener resultListener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.capture_scan_by_web:// 网页浏览
				intent = new Intent();
				intent.putExtra("bcInfo", resultText);
				intent.setClass(CaptureActivity.this, BarcodeInfoWebView.class);
				startActivity(intent);
				break;
			case R.id.capture_search_by_baidu:// 百度搜索
				try {
					// The scanned text is percent-encoded as UTF-8 so that spaces and non-ASCII
					// characters survive as a query value. Java always supports UTF-8, so the
					// catch does not run in practice.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.baidu.com/s?wd="
							+ URLEncoder.encode(resultText, "UTF-8")));
					startActivity(intent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case R.id.capture_copytoboard:// 复制到剪贴板
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("barcode", resultText));
				Toast.makeText(CaptureActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
				break;
			case R.id.capture_return:// 返回继续扫描
				// The panel must be hidden first, because both decodeHandler and startPreview stop
				// requesting frames while it is visible.
				resultView.setVisibility(View.GONE);
				if (camera != null) {
					camera.setOneShotPreviewCallback(CaptureActivity.this);
				}
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// 预览要等界面的surface建好后才能开始
		if (hasSurface) {
			startPreview(surfaceView.getHolder());
		}
	}

	/**
	 * Attaches the surface, starts the preview and arms the first one-shot frame callback. It is
	 * called from onResume or surfaceCreated, whichever comes last, always with a non-null camera.
	 * If setPreviewDisplay throws, the exception is printed and the preview still starts.
	 */
	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
		// 从详情页返回时结果仍在显示，按返回键后才继续扫描
		if (resultView.getVisibility() != View.VISIBLE) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	protected void onPause() {
		// Stops the preview before releasing the camera, and nulls the field so that late decode
		// messages and flash clicks find no camera.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// 相机释放后闪光灯随之关闭
		flashOn = false;
		flashSwitcher.setImageResource(R.drawable.capture_flash_switch_off);
		super.onPause();
	}

	/**
	 * 取NV21预览帧的亮度部分，在新线程里解码，结果交给decodeHandler
	 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// A frame may arrive after onPause has nulled the camera. It is then dropped, and no
		// further frame is requested.
		if (camera == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		new Thread() {
			public void run() {
				// Only the first width*height bytes are used, which is the luminance plane at the
				// start of an NV21 frame; for example, a 640x480 frame gives 307200 luminance
				// bytes. The crop covers the whole frame and is not mirrored.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
						width, height, 0, 0, width, height, false);
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				Message msg;
				try {
					Result result = new MultiFormatReader().decode(bitmap);
					msg = decodeHandler.obtainMessage(R.id.decode_succeeded, result);
				} catch (NotFoundException e) {
					// Only NotFoundException is handled. It posts decode_failed, so the next frame
					// is requested.
					msg = decodeHandler.obtainMessage(R.id.decode_failed);
				}
				msg.sendToTarget();
			}
		}.start();
	}

	/**
	 * Fills the panel with the text, format, parsed result type and decode time, then makes the
	 * panel visible, which stops further frame requests.
	 */
	private void showResult(Result result) {
		resultText = result.getText();
		((TextView) findViewById(R.id.contents_text_view)).setText(resultText);
		((TextView) findViewById(R.id.format_text_view)).setText(result.getBarcodeFormat().toString());
		((TextView) findViewById(R.id.type_text_view)).setText(
				ResultParser.parseResult(result).getType().toString());
		DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		((TextView) findViewById(R.id.time_text_view)).setText(formatter.format(new Date(result.getTimestamp())));
		resultView.setVisibility(View.VISIBLE);

		// 转到详情页向服务器查询该条码，同时记入历史
		Intent intent = new Intent();
		intent.putExtra("bcInfo", resultText);
		intent.setAction("com.cd.barcode.activity.DETAILINFO");
		startActivity(intent);
	}
}
