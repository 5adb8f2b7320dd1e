/*
 * A dialog with four ways to pass on a stored page. onCreate looks up the page's text and image
 * path in t_page_info by the key given at construction. Each button then builds an Intent from
 * them and hands it to the caller's ShareMethodCallback instead of starting it itself, and every
 * button closes the dialog. The text-message and mail buttons always pass their Intent; the
 * SinaShareActivity and DirectoryListViewActivity buttons pass one only when the image file exists
 * and otherwise show a toast.
 */
package com.cd.barcode.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.cd.barcode.R;
import com.cd.barcode.db.DBAdapterImpl;

import java.io.File;

public class Method2Share extends Dialog {
	
	private Context context;		//确定上下文
	private ShareMethodCallback callback;	//确定回调接口
	
	private String txtInfo;		//记录分享文本
	private String pathInfo;	//记录分享图片路径
	private boolean isSinaMethod = false;
	/**
	 * Matched against page_pic_url to find the page row, and also appended to the text-message
	 * body.
	 */
	private String shareKey;
	
	private Button smsShare;		//记录分享方法1  start sms/mms
	private Button mailShare;		//记录分享方法2   Multi
	private Button saveLocal;	//save pic
	private Button sinaShare;		//记录分享方法3  start Sina
	

	/**
	 * Only stores the arguments; the database lookup waits until onCreate, when the dialog is
	 * first shown.
	 */
	public Method2Share(Context context, String sharekey,ShareMethodCallback callback) {	//Method2Share的构造方法
		super(context);
		this.context = context;		//取得使用该Dialog的context
		this.shareKey = sharekey;
		this.callback = callback;
	}
	
	protected void onStop() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {	//窗体的初始化函数
		// Has to come before setContentView, because the platform rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharedialog);
		smsShare = (Button) findViewById(R.id.share_method_1);
		mailShare = (Button) findViewById(R.id.share_method_2);
		sinaShare = (Button) findViewById(R.id.share_method_3);
		saveLocal = (Button) findViewById(R.id.save_local);

		//从数据库中取得分享数据
		DBAdapterImpl dbAdapterImpl = new DBAdapterImpl(context);
		String sql = "select * from t_page_info where page_pic_url=?";
		String where[] = {this.shareKey};
		Cursor cursor = dbAdapterImpl.query(sql, where);
		cursor.moveToFirst();
		// Columns are read by position from select *, so the column order of t_page_info decides
		// which values become the text and the image path.
		this.txtInfo = cursor.getString(1); // 分享文本
		this.pathInfo = cursor.getString(2);// 分享图片路径
		Log.e("info",this.txtInfo + "\n target pic:" + this.pathInfo);
		dbAdapterImpl.close();
		cursor.close();

		//各分享按钮适配器
		smsShare.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {		//调用短信,彩信分享
				Intent intent = new Intent();
				// The body is the prefixed page text, then the share key on its own line.
				String extra_text_p = "分享内容:"+ Method2Share.this.txtInfo + ".."
						+ "\n" + Method2Share.this.shareKey;
				intent.putExtra("sms_body", extra_text_p); 
				intent.setAction(Intent.ACTION_VIEW);    
				// ACTION_VIEW with this type opens the messaging app with sms_body filled in, so
				// no recipient is set here.
				intent.setType("vnd.android-dir/mms-sms");
				callback.intentCallback(intent, false); //传出Intent对象
				Method2Share.this.dismiss();
			}
			
		});
		
		//各分享按钮适配器
		mailShare.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {	//调用消息,彩信分享
				Intent intent=new Intent();
				intent.putExtra(Intent.EXTRA_TEXT, "分享内容:"+ Method2Share.this.txtInfo +"");  
				intent.setAction(android.content.Intent.ACTION_SEND);
				Uri data = Uri.parse("file://" + Method2Share.this.pathInfo);
				intent.putExtra(Intent.EXTRA_STREAM, data);  
				intent.setType("message/rfc822");
				callback.intentCallback(intent, false); //传出Intent对象
				Method2Share.this.dismiss();
			}
		});
		
		sinaShare.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {//调用Sina分享
				Intent intent = new Intent();
				intent.setClass(Method2Share.this.context, SinaShareActivity.class);
				intent.putExtra("importShare", Method2Share.this.txtInfo);
				intent.putExtra("toShare",Method2Share.this.pathInfo);
				// Checked at click time, so an image that finishes loading while the dialog is
				// open can still be shared.
				if (new File(Method2Share.this.pathInfo).exists()) {
					// true is passed only here, which lets the caller tell this Intent apart from
					// the other three.
					callback.intentCallback(intent, true); //传出Intent对象
				}else{
					Toast.makeText(Method2Share.this.context, "要分享的图片不存在SDcard上或未加载完成", Toast.LENGTH_SHORT).show();
				}
				Method2Share.this.dismiss();
			}
		});

		saveLocal.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {//调用savePic
				Intent intent = new Intent();
				intent.setClass(Method2Share.this.context, DirectoryListViewActivity.class);
				intent.putExtra("toShare",Method2Share.this.pathInfo);
				if (new File(Method2Share.this.pathInfo).exists()) {
					callback.intentCallback(intent, false); //传出Intent对象
				}else{
					Toast.makeText(Method2Share.this.context, "要存储的图片不存在SDcard上或未加载完成", Toast.LENGTH_SHORT).show();
				}
				Method2Share.this.dismiss();
			}
		});
	}
	
	//定义分享按钮适配接口
	public interface ShareMethodCallback{//外部通过它将相应的业务设置进来处理
		/**
		 * Receives each ready-made Intent; the implementer decides how to start it.
		 */
		public void intentCallback(Intent intent, boolean isSina);		//获得Intent的回调方法
	}

}
