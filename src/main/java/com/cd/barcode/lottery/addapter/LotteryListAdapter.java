/*
 * Builds a row for each LotteryInfo with name, time window, price and thumbnail, asking a
 * LotteryImageLoader for the thumbnail. A row shows a default picture until the loader's callback
 * finds the row's image views again by tag and sets the image, plus a converted badge for
 * state_code 1. The activity sets isOnPause so that callbacks during a pause leave the views
 * untouched.
 */
package com.cd.barcode.lottery.addapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cd.barcode.R;
import com.cd.barcode.lottery.LotteryInfo;
import com.cd.barcode.lottery.ViewHolder;

import java.util.ArrayList;

public class LotteryListAdapter extends ArrayAdapter<LotteryInfo> {

	private LayoutInflater mInflater;
	private ListView listView;
	private LotteryImageLoader lotteryImageLoader;
	/**
	 * Written by LotteryListActivity in onPause and onResume; read in the image callback.
	 */
	public boolean isOnPause = false;

	public LotteryListAdapter(Activity activity,
			ArrayList<LotteryInfo> lotteryArray, ListView lotteryListView) {
		super(activity, 0, lotteryArray);
		mInflater = LayoutInflater.from(activity);
		listView = lotteryListView;
		lotteryImageLoader = new LotteryImageLoader(activity);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so each row has its
		// own holder and views.
		View rowView = mInflater.inflate(R.layout.lottery_list_items, null);
		ViewHolder holder = new ViewHolder(rowView);

		LotteryInfo lotteryInfo = getItem(position);
		final String imageUri = lotteryInfo.picture_small;
		final String lotteryLocalID = lotteryInfo.local_id;

		final ImageView lotteryPicImageView = holder.getLotteryPicImageView();
		final ImageView convertImageView = holder.getLotteryConvertedImageView();
		TextView lotteryName = holder.getLotteryNameTextView();
		lotteryName.setText(lotteryInfo.name);

		TextView lotteryUseTime = holder.getUesTimeTextView();
		// Uses time_limit[0] as the daily start time and time_limit[3] as the expiry; the array
		// needs at least four slots.
		lotteryUseTime.setText("每天"+lotteryInfo.time_limit[0]+"以后使用\n有效期至"+lotteryInfo.time_limit[3]);

		TextView lotteryPrice = holder.getLotteryPriceTextView();
		lotteryPrice.setText(lotteryInfo.price);

		// tags let the async callback find the row's views again
		lotteryPicImageView.setTag(lotteryLocalID);
		// The badge gets the local_id plus "c", so its tag never equals a picture's tag.
		convertImageView.setTag(lotteryLocalID+"c");
		
		final int stateCode = lotteryInfo.statecode;

		Drawable cachedImage = lotteryImageLoader.loadDrawable(lotteryLocalID, imageUri,
				new LotteryImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String callbackID) {
				// findViewWithTag returns whichever attached view now carries the tag, or null
				// once the row has left the list, so the image reaches the current row.
				ImageView imageViewByTag = (ImageView) listView.findViewWithTag(callbackID);
				ImageView imageViewByTagc = (ImageView) listView.findViewWithTag(callbackID+"c");
				if(!isOnPause){
					if(imageViewByTag!=null){
						imageViewByTag.setImageDrawable(imageDrawable);
						if(stateCode ==1){
							imageViewByTagc.setImageResource(R.drawable.lottery_item_convertpic);
						}
					}
				}
			}
		});
		// null means no image in memory: a load was just started or is already running, or the uri
		// was empty.
		if(cachedImage == null){
			lotteryPicImageView.setImageResource(R.drawable.lottery_smallpic_default);
		}else{
			lotteryPicImageView.setImageDrawable(cachedImage);
			if(stateCode ==1){
				convertImageView.setImageResource(R.drawable.lottery_item_convertpic);
			}
		}
		
		return rowView;
	}

}
