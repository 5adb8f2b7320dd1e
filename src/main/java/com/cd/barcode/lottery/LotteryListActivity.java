/*
 * Shows the rows of t_lottery_info as a list, filtered by a three-way radio group: all rows,
 * state_code 0, or state_code 1. Each refresh, from onResume or from a tab change, queries the
 * helper, reads the cursor from its last row backwards into LotteryInfo objects and hands them to
 * a new LotteryListAdapter. lotteryItem_ID is filled in the same order as the list, so a clicked
 * position maps to the local_id passed to LotteryDetailActivity. onPause and onResume toggle the
 * adapter's isOnPause flag so that late image callbacks leave rows alone.
 */
package com.cd.barcode.lottery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cd.barcode.R;
import com.cd.barcode.db.DBAdapterImpl;
import com.cd.barcode.lottery.addapter.LotteryListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LotteryListActivity extends Activity{


	private RadioGroup lotteryRadioButton;
	private RadioButton allInfoButton;
	private RadioButton toConvertButton;
	private RadioButton convertedButton;

	private LotteryListAdapter listAdapter;
	private ListView lotteryListView;
	/**
	 * local_id of each list row, indexed by list position; the refresh code sizes it to the row
	 * count before creatListView fills it.
	 */
	private String[] lotteryItem_ID;

	private DBAdapterImpl helper;
	private Cursor cursor;
	/**
	 * Maps local_id to a thumbnail file path on the sdcard. LotteryImageLoader keeps a reference
	 * to this same map and adds entries after each download, on its loading threads, so the map is
	 * synchronized.
	 */
	public Map<String, String> lotteryCache;
	public static int screen_width;
	public static int screen_height;

	private final static String ALL_INFO = "allInfo" ; 
	private final static String TO_CONVERT = "toConvert";
	private final static String CONVERTED = "converted";

	private final static int allInfo = 0;
	private final static int toConvert = 1;
	private final static int converted = 2;

	/**
	 * Filter for the next refresh: -1 means no filter, otherwise the state_code value bound into
	 * the query. It survives a pause, so onResume reloads the tab the user picked.
	 */
	private int groupStateCode = -1;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lotterylist);

		helper = new DBAdapterImpl(this);
		lotteryCache = Collections.synchronizedMap(new HashMap<String, String>());

		lotteryRadioButton = (RadioGroup) findViewById(R.id.lottery_group);
		allInfoButton = (RadioButton) findViewById(R.id.lottery_all);
		toConvertButton  = (RadioButton) findViewById(R.id.lottery_toconvert);
		convertedButton  = (RadioButton) findViewById(R.id.lottery_converted);

		// Checked before the listener is attached, so this does not trigger a refresh; the first
		// list comes from onResume with the default filter of -1.
		allInfoButton.setChecked(true);

		lotteryRadioButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.lottery_all:
					groupStateCode = -1;
					reFreshListViewByTabChoice(groupStateCode);
					break;
				case R.id.lottery_toconvert:
					groupStateCode = 0;
					reFreshListViewByTabChoice(groupStateCode);
					break;
				case R.id.lottery_converted:
					groupStateCode = 1;
					reFreshListViewByTabChoice(groupStateCode);
					break;
				// An unknown id resets the filter without reloading; the shown list stays until
				// the next onResume.
				default:
					groupStateCode = -1;
					break;
				}
			}
		});
	}

	/**
	 * Precondition: cursor sits on its last row and lotteryItem_ID has item_count slots. With 3
	 * rows the loop reads rows 2, 1, 0, so list position 0 shows the last row the query returned.
	 */
	public void creatListView(int item_count) {
		lotteryListView = (ListView)findViewById(R.id.lottery_listview);
		ArrayList<LotteryInfo> lotteryListArray = new ArrayList<LotteryInfo>();
		// the cursor starts at the last row and walks backwards
		for(int i=0;i<item_count;i++){
			lotteryItem_ID[i] = cursor.getString(cursor.getColumnIndex("local_id"));

			LotteryInfo lotteryInfoItem = new LotteryInfo();
			String lotteryImgUri = cursor.getString(cursor.getColumnIndex("picture_small_url"));
			// Prefers a thumbnail the image loader saved earlier: if the shared map has a path for
			// this local_id and the file still exists, that path replaces the database URL, and
			// the loader then reads from disk instead of downloading.
			if(lotteryCache.containsKey(lotteryItem_ID[i])){
				String lotteryCachePath = lotteryCache.get(lotteryItem_ID[i]);
				File tFile = new File(lotteryCachePath);
				if(tFile.exists()){
					lotteryImgUri = lotteryCachePath;
				}
			}
			// Only slots 0 and 3 are read; these are the two the adapter shows.
			String[] lotteryUseTime = new String[4];
			lotteryUseTime[0] = cursor.getString(cursor.getColumnIndex("time_limit_0"));
			lotteryUseTime[3] = cursor.getString(cursor.getColumnIndex("time_limit_3"));
			// id != local_id, id is local current use id
			lotteryInfoItem.id = cursor.getString(cursor.getColumnIndex("lottery_id"));
			lotteryInfoItem.picture_small = lotteryImgUri;
			lotteryInfoItem.name = cursor.getString(cursor.getColumnIndex("name"));
			lotteryInfoItem.time_limit = lotteryUseTime;
			// The price is prefixed with the U+FFE5 fullwidth currency sign, e.g. 12 becomes ￥12.
			lotteryInfoItem.price = "\uffe5"+cursor.getString(cursor.getColumnIndex("price"));
			lotteryInfoItem.local_id = lotteryItem_ID[i];
			lotteryInfoItem.statecode = cursor.getInt(cursor.getColumnIndex("state_code"));
			lotteryListArray.add(lotteryInfoItem);
			cursor.moveToPrevious();
		}
		cursor.close();
		helper.close();

		// The old adapter is emptied and replaced; the new one creates its own image loader, so
		// only the sdcard paths in lotteryCache carry over between refreshes.
		if(listAdapter!=null){
			listAdapter.clear();
		}
		listAdapter = new LotteryListAdapter(LotteryListActivity.this, lotteryListArray, lotteryListView);
		lotteryListView.setAdapter(listAdapter);

		lotteryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(LotteryListActivity.this, LotteryDetailActivity.class);
				// Rows and ids were added in the same loop, so position yields that row's
				// local_id.
				intent.putExtra("lottery_local_id", lotteryItem_ID[position]);
				startActivity(intent);
			}
		});
	}

	/**
	 * tabChoice -1 drops the where clause and returns every row; 0 or 1 becomes the single bound
	 * argument, e.g. 1 selects rows whose state_code is 1.
	 */
	private void reFreshListViewByTabChoice(int tabChoice){
		String sql = "select * from t_lottery_info where state_code=?";
		String[] where = new String[1];
		where[0] = tabChoice +"";
		if(tabChoice == -1){
			sql = "select * from t_lottery_info";
			where = null;
		}
		cursor = helper.query(sql, where);
		cursor.moveToLast();
		// On an empty result the count is 0, the loop in creatListView never runs and the list is
		// empty.
		int item_count = cursor.getCount();
		lotteryItem_ID = new String[item_count];
		creatListView(item_count);
	}

	/**
	 * Clears the pause flag, then rebuilds the list with the same query as a tab change, using the
	 * remembered filter.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(listAdapter!=null){
			listAdapter.isOnPause = false;
		}
		String sql = "select * from t_lottery_info where state_code=?";
		String[] where = new String[1];
		where[0] = groupStateCode + "";
		if(groupStateCode == -1){
			sql = "select * from t_lottery_info";
			where = null;
		}
		cursor = helper.query(sql, where);
		cursor.moveToLast();
		int item_count = cursor.getCount();
		lotteryItem_ID = new String[item_count];
		creatListView(item_count);
	}

	@Override
	protected void onPause() {
		// Set before super.onPause so image callbacks arriving while paused skip the views.
		if(listAdapter!=null){
			listAdapter.isOnPause = true;
		}
		super.onPause();
	}


}
