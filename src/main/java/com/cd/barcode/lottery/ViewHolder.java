/*
 * Wraps one inflated list row and looks up its child views lazily: each getter calls findViewById
 * on the row only on its first call and keeps the result in a field, so later calls reuse the same
 * view.
 */
package com.cd.barcode.lottery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cd.barcode.R;

public class ViewHolder {

	private ImageView lotterypic_small;
	private ImageView lottery_converted;
	private TextView lotteryName;
	private TextView useTimeLimit;
	private TextView lotteryPrice;
	private View baseView;


	/**
	 * The row must come from a layout holding these ids; otherwise the getters return null.
	 */
	public ViewHolder(View baseView){
		this.baseView = baseView;
	}

	public ImageView getLotteryPicImageView(){
		if(lotterypic_small==null){
			lotterypic_small = (ImageView)baseView.findViewById(R.id.lottery_item_image);
		}
		return lotterypic_small;
	}

	public ImageView getLotteryConvertedImageView(){
		if(lottery_converted==null){
			lottery_converted = (ImageView)baseView.findViewById(R.id.lottery_item_convertedimg);
		}
		return lottery_converted;
	}

	public TextView getLotteryNameTextView(){
		if(lotteryName==null){
			lotteryName = (TextView)baseView.findViewById(R.id.lottery_item_itemname);
		}
		return lotteryName;
	}

	public TextView getUesTimeTextView(){
		if(useTimeLimit==null){
			useTimeLimit = (TextView)baseView.findViewById(R.id.lottery_item_itemusetime);
		}
		return useTimeLimit;
	}

	public TextView getLotteryPriceTextView(){
		if(lotteryPrice==null){
			lotteryPrice = (TextView)baseView.findViewById(R.id.lottery_item_price);
		}
		return lotteryPrice;
	}
}
