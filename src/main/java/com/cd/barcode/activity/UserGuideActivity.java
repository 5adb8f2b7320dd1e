/*
 * Shows a swipeable gallery of guide pictures with a page counter, and a button that leaves the
 * guide. The counter is updated from the gallery's selection callback. On leaving, a checked box
 * stores isNew=false in the cdsbSinaAccessToken preferences. The fromWelcome extra decides whether
 * the main screen is opened before this screen finishes.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cd.barcode.R;

/**
 * 用户引导页
 */
public class UserGuideActivity extends Activity {

	/**
	 * Drawable ids in page order. The array's length is both the adapter's count and the counter's
	 * total.
	 */
	private int[] guidePics = { R.drawable.new1, R.drawable.new2,
			R.drawable.new3, R.drawable.new4, R.drawable.new5 };

	private TextView pageCount;
	private CheckBox noMoreCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide);

		final boolean fromWelcome = getIntent().getBooleanExtra("fromWelcome", false);
		pageCount = (TextView) findViewById(R.id.guide_pagecount);
		noMoreCheck = (CheckBox) findViewById(R.id.guide_check);
		Gallery gallery = (Gallery) findViewById(R.id.guide_gallery);
		gallery.setAdapter(new GuideAdapter());
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// The position is zero-based, so with these five pictures the first one shows as
				// 1/5.
				pageCount.setText(String.valueOf(position + 1) + "/" + guidePics.length);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		ImageButton goMain = (ImageButton) findViewById(R.id.guide_gomain);
		goMain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//勾选"下次不再显示"后，欢迎页不再转到引导页
				if (noMoreCheck.isChecked()) {
					SharedPreferences sp = getSharedPreferences("cdsbSinaAccessToken",
							Context.MODE_PRIVATE);
					// commit writes synchronously before the screen closes. An unchecked box
					// leaves any earlier value untouched.
					sp.edit().putBoolean("isNew", false).commit();
				}
				//从欢迎页来的进入主界面，从"更多"来的直接返回
				if (fromWelcome) {
					Intent intent = new Intent();
					intent.setClass(UserGuideActivity.this, CdsbMainActivity.class);
					startActivity(intent);
				}
				finish();
			}
		});
	}

	class GuideAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return guidePics.length;
		}

		@Override
		public Object getItem(int position) {
			// Items are looked up by position in guidePics, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new ImageView on every call and ignores convertView. The view fills the gallery
		 * cell and scales the picture to fit inside it.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(UserGuideActivity.this);
			imageView.setImageResource(guidePics[position]);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			return imageView;
		}
	}
}
