package com.cd.barcode.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.cd.barcode.R;
import com.cd.barcode.client.android.CaptureActivity;

import java.util.List;

public class StartCaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.startcapture);
        //判断手机是否具有闪光灯功能
        SharedPreferences sharePreference = getSharedPreferences("cdsbSinaAccessToken", MODE_PRIVATE);
        // Flash support is probed once and cached as "true" or "false", so later launches skip
        // opening the camera. With no back camera, or one held by another app, nothing is cached
        // and the next launch probes again.
        String hasFlashLight = sharePreference.getString("hasFlashLight", null);
        Camera camera = null;
        if(hasFlashLight == null){
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if(camera != null){
            Camera.Parameters parameters = camera.getParameters();
            List<String> list = parameters.getSupportedFlashModes();
            // A null list means the camera offers no flash modes.
            if (list == null)
            	sharePreference.edit().putString("hasFlashLight", "false").commit();
            else
            	sharePreference.edit().putString("hasFlashLight", "true").commit();
            // Released right away so the capture screen can open the camera itself.
            camera.release();
        }
        findViewById(R.id.startcapture).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {       
                 Intent intent = new Intent();
                 intent.setClass(StartCaptureActivity.this, CaptureActivity.class);
                 startActivity(intent);
        		}
        	});
        }
}
