/*
 * Writes either scanned ad data or a lottery ticket to the database. The DetailInfo constructor
 * copies the scan result for writeInfo2DB, which inserts one t_ad_info row and one t_page_info row
 * per picture. The Context-only constructor prepares a local id and a timestamp for
 * writeLotteryInfo2DB. writeInfo2DB needs the DetailInfo constructor, because only that one sets
 * the arrays. Each insert method opens its own DBAdapterImpl and closes it after writing.
 */
package com.cd.barcode.db;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.cd.barcode.client.detail.DetailInfo;

public class WriterOfDB {
	
	
	private Context mContext;
	
	//写ad和page表的变量
	private DBAdapterImpl helper;
	private String adName;
	private int pageCount;
	private String barcodeInfo;
	private String [] pic_url;
	private String [] txt_info;
	private String [] vedio_info;
	private String localTime;
	
	//写lottery表的变量
	private String lotteryLocalId;
	
	
	public WriterOfDB (Context context, DetailInfo di){
		mContext=context;
		adName=di.adName;
		// The page count is the number of pictures; txtInfo and videoUrl need at least as many
		// entries, because the page insert indexes all three arrays up to this count.
		pageCount=di.picUrl.length;
		barcodeInfo=di.barCode;
		pic_url=di.picUrl;
		txt_info=di.txtInfo;
		vedio_info=di.videoUrl;
		Time t = new Time();
        t.setToNow();
        // Drops one leading zero of the month, so "03-07 09:05" becomes "3-07 09:05", while "11-07
        // 09:05" stays as it is.
        localTime=t.format("%m-%d %H:%M");
        if(localTime.startsWith("0"))
        	localTime=localTime.substring(1);

	}
	
	public WriterOfDB (Context context){
		// Built from the current milliseconds, so two writers created in the same millisecond get
		// the same id.
		lotteryLocalId="lottery"+System.currentTimeMillis();
		Time t = new Time();
        t.setToNow();
        mContext=context;
        localTime=t.format("%m-%d %H:%M");
        if(localTime.startsWith("0"))
        	localTime=localTime.substring(1);
        // Puts the two-digit year and a hyphen in front of the month-stripped time, giving
        // "yy-M-dd HH:mm".
        localTime=t.format("%y-")+localTime;
	}
	
	
	public void writeLotteryInfo2DB (String [] lotteryInfo) {
		writeInfo2lotteryTable(lotteryInfo);

	}

	
	
	public void writeInfo2DB(){
		// The first text entry becomes the ad's txt_info, and cover is written as an empty string.
		writeInfo2adTable(adName,pageCount,barcodeInfo,txt_info[0],localTime);
		writeInfo2pageTable(txt_info,pic_url,vedio_info,barcodeInfo);
	}
	
	
	private void writeInfo2adTable(String adname, int pagecount,String barcodeinfo,String txtinfo ,String scantime){
		helper=new DBAdapterImpl(mContext);
		helper.getWritableDatabase();			
		String intsertSql="insert into t_ad_info (ad_name,page_count,barcode_info,cover,txt_info,scan_time)values(?,?,?,?,?,?)";
		Object[] insertValues={adname, pagecount, barcodeinfo,"",txtinfo,scantime};
		helper.execSQL(intsertSql,insertValues);
		helper.close();
		Log.d("ad_table", "insert finish");
	}
	
	private void writeInfo2pageTable(String [] txtinfo,String [] picurl,String [] vedioinfo,String barcodeinfo){
		helper=new DBAdapterImpl(mContext);
		helper.getWritableDatabase();	
		// One row per page; every row carries the ad's barcode, so the trigger removes them when
		// that ad row is deleted.
		for (int i=0;i<pageCount;i++){
		String intsertSql="insert into t_page_info (page_txt, page_pic ,page_pic_url , page_video ,page_video_url ,barcode_info )values(?,?,?,?,?,?)";
		// The picture URL is written to both page_pic and page_pic_url, and the video URL to both
		// video columns.
		Object[] insertValues={txtinfo[i],picurl[i],picurl[i],vedioinfo[i],vedioinfo[i],barcodeinfo};
		
		
		helper.execSQL(intsertSql,insertValues);
		}
		helper.close();
		Log.d("page_table", "insert finish");
	}
	
	private void writeInfo2lotteryTable(String[] lotteryInfo){
		helper=new DBAdapterImpl(mContext);
		helper.getWritableDatabase();			
		String intsertSql="insert into t_lottery_info (retcode , retmsg , lottery_id , name ,amount ,price,picture_big,picture_small,picture_small_url,source,time_limit_0,time_limit_1,time_limit_2,time_limit_3,use_limit,description,generate_time,local_id,state_code)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// Index 7 fills both picture_small and picture_small_url, so index 8 goes to source, 9–12
		// to the four time limits, 13 to use_limit and 14 to description; lotteryInfo needs at
		// least 15 entries. generate_time, local_id and state_code 0 come from this object.
		Object[] insertValues={lotteryInfo[0], lotteryInfo[1], lotteryInfo[2],lotteryInfo[3],lotteryInfo[4],lotteryInfo[5],lotteryInfo[6], lotteryInfo[7], lotteryInfo[7],lotteryInfo[8],lotteryInfo[9],lotteryInfo[10],lotteryInfo[11], lotteryInfo[12], lotteryInfo[13],lotteryInfo[14],localTime,lotteryLocalId,0};
		helper.execSQL(intsertSql,insertValues);
		helper.close();
		Log.d("lottery_table", "insert finish");
	}

}
