/*
 * Shows one stored lottery ticket and lets the user redeem it. onCreate reads the row whose
 * local_id arrived in the "lottery_local_id" extra, fills the views, and starts a thread that
 * downloads the large picture. Redemption runs through a confirm dialog, then sendConvertInfo on a
 * worker thread calling WebServiceUtil.useLottery, then refreshHandler on the UI thread. Message 0
 * marks the row redeemed and swaps the button for the converted image, and message 2 re-enables
 * the button.
 */
package com.cd.barcode.lottery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cd.barcode.R;
import com.cd.barcode.activity.CdsbMainActivity;
import com.cd.barcode.db.DBAdapter;
import com.cd.barcode.db.DBAdapterImpl;
import com.cd.barcode.util.net.PatchInputStream;
import com.cd.barcode.util.net.WebServiceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class LotteryDetailActivity extends Activity {
	private TextView lotteryNameTextView;
	private TextView lotteryPriceTextView;   //价格
	private TextView lotteryIdTextView;
	private TextView generateTimeTextView;		//发放日期
	private TextView useTimeLimitTextView;			//使用时间限制
	private TextView useDescriptionTextView;		//使用说明
	private ImageButton covertButton;   //兑换按钮

	private ImageView lotterypic_big;
	private ProgressBar WaitingBar;
	private ImageView lottery_converted;
	
	private DBAdapterImpl helper;
	private Cursor cursor;
	
	private String userName;
	private String lotteryName;
	private String localId;
	private String lotteryId;
	
	/**
	 * Copied from state_code: 0 means not redeemed and 1 means redeemed. Any other value leaves
	 * both controls as the layout sets them.
	 */
	private int lotteryState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lottery_item_detail);
		// Read from a static field of CdsbMainActivity; it is sent with the redeem request.
		userName = CdsbMainActivity.userName;
		lotterypic_big = (ImageView)findViewById(R.id.lottery_detail_image);
		lotteryNameTextView=(TextView)findViewById(R.id.lottery_detail_itemname);
		lotteryPriceTextView=(TextView)findViewById(R.id.lottery_detail_price);
		lotteryIdTextView=(TextView) findViewById(R.id.lottery_detail_id);
		generateTimeTextView = (TextView) findViewById(R.id.lottery_detail_generatetime);
		useTimeLimitTextView =(TextView)findViewById(R.id.lottery_detail_availtime);
		useDescriptionTextView=(TextView) findViewById(R.id.lottery_detail_useintroduce);
		WaitingBar = (ProgressBar)findViewById(R.id.lottery_detail_progressbar);
		covertButton = (ImageButton)findViewById(R.id.lottery_detail_convertbutton);
		lottery_converted=(ImageView)findViewById(R.id.lottery_detail_convertedimg);
		
		covertButton.setOnClickListener(convertListener);
		
		Intent intent = getIntent();
		localId = intent.getStringExtra("lottery_local_id");
	
		helper=new DBAdapterImpl(LotteryDetailActivity.this);
		String sql="select * from t_lottery_info where local_id=?";
		String[] where={localId};
		cursor=helper.query(sql,where);
		
		// Only the first matching row is used, since local_id is meant to identify one ticket.
		cursor.moveToFirst();
		
		lotteryId=cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_LOTTERY_ID));
		String lotteryImgUri=cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_LOTTERY_PICTURE_BIG));
		lotteryName = cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_LOTTERY_NAME));		
		String lotteryPrice=cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_LOTTERY_PRICE));
		String lotteryGenerateTime = cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_LOTTERY_GENERATE_TIME));
		String[] lotteryUseTime = new String[4];
		// Only the fourth time limit is read and shown; the other slots stay null.
		lotteryUseTime[3] = cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_LOTTERY_TIME_LIMIT_3));
		String lotteryDescription = cursor.getString(cursor.getColumnIndex(DBAdapter.KEY_LOTTERY_DESCRIPTION));
		lotteryState = cursor.getInt(cursor.getColumnIndex(DBAdapter.KEY_LOTTERY_STATE_CODE));
		
		if(lotteryState == 0)  			covertButton.setVisibility(View.VISIBLE);
		else if (lotteryState == 1)     {
			covertButton.setVisibility(View.GONE);
			lottery_converted.setVisibility(View.VISIBLE);
		}
		// All needed values are copied into fields and locals before the cursor and the helper are
		// closed.
		cursor.close();
		helper.close();
		
		lotteryNameTextView.setText(lotteryName);
		lotteryPriceTextView.setText("￥"+lotteryPrice);
		lotteryIdTextView.setText(lotteryId);
		generateTimeTextView.setText(lotteryGenerateTime);
		useTimeLimitTextView.setText(lotteryUseTime[3]);
		useDescriptionTextView.setText("       "+lotteryDescription);
		
		// The handler runs on this same UI thread, so the download result is only handled after
		// onCreate returns; the default image and the spinner set below are therefore replaced
		// later when the bitmap arrives.
		loadDrawable(lotteryImgUri);
		WaitingBar.setVisibility(View.VISIBLE);
		lotterypic_big.setImageResource(R.drawable.lottery_detail_default_img);
	}
	private void loadDrawable(final String imageUri) {
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap=loadImageByUrl(imageUri);
				// Message 1 carries the bitmap, which may be null, in obj.
				Message message = refreshHandler.obtainMessage(1, bitmap);
				refreshHandler.sendMessage(message);
			}
		}.start();

	}
	
	/**
	 * Returns null for a malformed URL, a failed connection or data that cannot be decoded; the
	 * stream is wrapped in PatchInputStream before decoding.
	 */
	private Bitmap loadImageByUrl(String url) {
		InputStream stream = null;
		try {
			URL m = new URL(url);
			stream = (InputStream) m.getContent();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Bitmap bitmap = null;
		if (stream != null) {
			bitmap = BitmapFactory.decodeStream(new PatchInputStream(stream));
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there and can touch views for the worker
	 * threads. The codes are 0 for redemption success, 1 for the downloaded image and 2 for
	 * redemption failure.
	 */
	private Handler refreshHandler = new Handler() {						//处理消息事件
		public void handleMessage(Message msg) {
			WaitingBar.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				Toast.makeText(LotteryDetailActivity.this, "兑奖成功，谢谢您的参与！", Toast.LENGTH_LONG).show();
				// Saves state 1, so reopening this ticket shows it as converted.
				updateDB_Lotery(localId);
				lottery_converted.setVisibility(View.VISIBLE);
				covertButton.setVisibility(View.GONE);
				
				break;
			case 1:
				Bitmap img = (Bitmap)msg.obj;
		        if(img!=null){
		            lotterypic_big.setImageBitmap(img);
		        }else {
		            Log.e("info", "lottery_detail pic is null");
		        }
		        WaitingBar.setVisibility(View.GONE);
		        if(lotteryState == 1)      lottery_converted.setVisibility(View.VISIBLE);
				break;
				
			case 2:
				Toast.makeText(LotteryDetailActivity.this, "很抱歉，兑奖失败，请稍候重试", Toast.LENGTH_LONG).show();
				// Re-enables the button that the confirm dialog disabled, so the user can retry.
				covertButton.setEnabled(true);
				break;

			}
		}
	};
	
	private View.OnClickListener convertListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			lotterConvertDialog();
		}
	};
	

	private void lotterConvertDialog() {
		AlertDialog.Builder builder= new AlertDialog.Builder(this);

		builder.setTitle("使用确认");
		builder.setMessage("您确认使用了奖券: "+lotteryName+"?\n注意：该按钮应在兑奖点由工作人员兑奖后按下。如果您提前使用“码上兑奖”按钮，将会使该奖券作废，而您的奖品也不翼而飞了哦~~");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();			
						WaitingBar.setVisibility(View.VISIBLE);
						// Disabled so that no second request is sent while the first is pending.
						covertButton.setEnabled(false);
						sendConvertInfo(lotteryId);
					}
				});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * The argument is the row's local_id, not the ticket id; the method sets state_code to 1.
	 */
	private void updateDB_Lotery(String lotteryid) {
		DBAdapterImpl helper=new DBAdapterImpl(LotteryDetailActivity.this);
		String updateSql="update t_lottery_info set state_code=? where local_id = ?";
		int converted =1;
		Object[] updateValues={converted,lotteryid};
		helper.execSQL(updateSql, updateValues);
		helper.close();
	}
	
	
	private void sendConvertInfo(final String lotteryId) {
		new Thread() {
			@Override
			public void run() {
				String returnCode = WebServiceUtil.useLottery(userName, lotteryId);
				
				// Only an exact "1" counts as success; null or any other reply sends failure
				// message 2.
				if (returnCode!=null && returnCode.equals("1")){
					refreshHandler.sendEmptyMessage(0);
				}else{
					refreshHandler.sendEmptyMessage(2);
				}
				
			}
		}.start();

	}
}
