/*
 * List adapter for history rows, binding a background image id from "img", a title from "title"
 * and a checkbox state from the static isSelected map. The constructor keeps only the inflater;
 * init starts mData empty, so isSelected gets no entries and getCount returns 0.
 */
package com.cd.barcode.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cd.barcode.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryListAdapter extends BaseAdapter {

	/**
	 * Static, so one map is shared by every instance, and each constructor replaces it with a new
	 * one.
	 */
	public static HashMap<Integer, Boolean> isSelected;
	private LayoutInflater mInflater;

	private List<HashMap<String, Object>> mData;

	public HistoryListAdapter(Context context, ArrayList<HashMap<String, Object>> listItem, boolean isDelete) {
		mInflater = LayoutInflater.from(context);

		init();
	}

	private void init() {
		mData = new ArrayList<HashMap<String, Object>>();
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mData.size(); i++) {
			isSelected.put(i, false);
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view. Otherwise the holder stored
		// as its tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.history_list_items, null);
			holder.coverImg = (ImageView) convertView.findViewById(R.id.item_image);
			holder.adName = (TextView) convertView.findViewById(R.id.item_name);
			holder.scanTime = (TextView) convertView.findViewById(R.id.scan_time);
			holder.deleteCheck = (CheckBox) convertView.findViewById(R.id.item_delete_check);
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// "img" must hold an Integer drawable id, and isSelected needs an entry for this position
		// for the unboxing.
		holder.coverImg.setBackgroundResource((Integer) mData.get(position).get("img"));
		holder.adName.setText(mData.get(position).get("title").toString());
		holder.deleteCheck.setChecked(isSelected.get(position));
		return convertView;
	}

	public final class ViewHolder {

		public ImageView coverImg;
		public TextView adName;
		public CheckBox deleteCheck;
		public TextView scanTime;
	}
}
