/*
 * Declares the SQLite schema that the app's database code shares: the file name and version, the
 * table and column names, the CREATE statements for the registration, ad, page and lottery tables,
 * and a trigger that ties page rows to ad rows. The column constants are used both inside the
 * CREATE strings and by callers that read cursors through getColumnIndex, so renaming one changes
 * the schema and the lookups together. Implementations provide execSQL for statements with bound
 * arguments and query for raw SELECTs that return a Cursor.
 */
package com.cd.barcode.db;

import android.database.Cursor;

/**
 * 数据库接口，用于数据库的访问
 * 
 */
public interface DBAdapter {

	/** 数据库的名称 */
	public static final String DB_NAME = "cd_barcode.db";
	/** 数据库的版本 */
	public static final int DB_VERSION = 4;

	/**
	 * DBAdapterImpl drops the tables by these names on upgrade, but the trigger below and the
	 * insert SQL in WriterOfDB spell the same table names out literally, so a rename has to be
	 * made in all of those places.
	 */
	public static final String DB_TABLE_REG = "t_reg_info";
	public static final String DB_TABLE_PAGE = "t_page_info";
	public static final String DB_TABLE_AD = "t_ad_info";
	public static final String DB_TABLE_LOTTERY = "t_lottery_info";

	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_USER_ISNEW = "user_isnew";

	/**
	 * The registration table has no primary key, so repeated inserts of the same user name add
	 * duplicate rows; it holds a name of up to 20 characters and an integer flag.
	 */
	public static final String DB_CRATE_REGISTER = "create table "
			+ DB_TABLE_REG + "( " + KEY_USER_NAME + " varchar(20)," + KEY_USER_ISNEW + " integer"
			+ " );";

	/**
	 * Columns of t_ad_info; barcode_info also appears in t_page_info, and that shared value is
	 * what links an ad row to its page rows.
	 */
	public static final String KEY_AID = "aid";
	public static final String KEY_AD_NAME = "ad_name";
	public static final String KEY_PAGE_COUNT = "page_count";
	public static final String KEY_BARCODE_INFO = "barcode_info";
	public static final String KEY_COVER = "cover";
	public static final String KEY_TXT_INFO = "txt_info";
	public static final String KEY_SCAN_TIME = "scan_time";

	//网络请求返回数据
    public static final String KEY_LOTTERY_RETCODE="retcode";
    /**
     * These two hold the response code and message returned with a ticket, and they are stored as
     * the first two columns of each lottery row.
     */
    public static final String KEY_LOTTERY_RETMSG="retmsg";
    
    //数据库保存用ID
    public static final String KEY_LOTTERY_ID="lottery_id";
    /**
     * WriterOfDB fills local_id with "lottery" plus the current milliseconds, and
     * LotteryDetailActivity finds a ticket's row by this value.
     */
    public static final String KEY_LOTTERY_LOCAL_ID="local_id";

    public static final String KEY_LOTTERY_NAME="name";
    public static final String KEY_LOTTERY_AMOUNT="amount";
	public static final String KEY_LOTTERY_PRICE="price";
	public static final String KEY_LOTTERY_PICTURE_BIG="picture_big";
	public static final String KEY_LOTTERY_PICTURE_SMALL="picture_small";
	public static final String KEY_LOTTERY_PICTURE_SMALL_URL="picture_small_url";
	
    public static final String KEY_LOTTERY_SOURCE="source";
    public static final String KEY_LOTTERY_TIME_LIMIT_0="time_limit_0";
    public static final String KEY_LOTTERY_TIME_LIMIT_1="time_limit_1";
    public static final String KEY_LOTTERY_TIME_LIMIT_2="time_limit_2";
    public static final String KEY_LOTTERY_TIME_LIMIT_3="time_limit_3";
    public static final String KEY_LOTTERY_USE_LIMIT="use_limit";
    public static final String KEY_LOTTERY_DESCRIPTION="description";
	public static final String KEY_LOTTERY_GENERATE_TIME="generate_time";
    
    /**
     * The only integer column besides lid. WriterOfDB inserts 0, LotteryDetailActivity sets it to
     * 1 after a successful redemption, and that activity shows the convert button for 0 and the
     * converted image for 1.
     */
    public static final String KEY_LOTTERY_STATE_CODE="state_code";

	/**
	 * lid is the autoincrement primary key of t_lottery_info.
	 */
	public static final String KEY_LID = "lid";

	public static final String KEY_PID = "pid";
	public static final String KEY_PAGE_TXT = "page_txt";
	public static final String KEY_PAGE_PIC= "page_pic";
	public static final String KEY_PAGE_PIC_URL = "page_pic_url";
	public static final String KEY_PAGE_VIDEO = "page_video";
	public static final String KEY_PAGE_VIDEO_URL= "page_video_url";


	// 广告信息
	public static final String DB_CREATE_AD = "create table "
			+ DB_TABLE_AD + "( " + KEY_AID + " integer primary key autoincrement," 
			+ KEY_AD_NAME + " text ,"
			+ KEY_PAGE_COUNT + " integer ,"
			+ KEY_BARCODE_INFO + " text "
			+ " ," + KEY_COVER + " text"
			+ "," + KEY_TXT_INFO + " text"			
			+ " ," + KEY_SCAN_TIME + " text"
			+ " );";

	// 电子海报信息
	public static final String DB_CREATE_PAGE = "create table "
			+ DB_TABLE_PAGE + "( " + KEY_PID + " integer primary key autoincrement,"
			+ KEY_PAGE_TXT + " text "			
			+ " ," + KEY_PAGE_PIC + " text"
			+ " ," + KEY_PAGE_PIC_URL + " text"
			+ " ," + KEY_PAGE_VIDEO + " text"
			+ " ," + KEY_PAGE_VIDEO_URL + " text"
            + " ," + KEY_BARCODE_INFO + " text"
			+ " );";
	
	
	
	// 建立奖券信息表
	public static final String DB_CREATE_LOTTERY = "create table "
			+ DB_TABLE_LOTTERY + "( " + KEY_LID + " integer primary key autoincrement,"
	           
			+KEY_LOTTERY_RETCODE+" text"
            +" ," + KEY_LOTTERY_RETMSG + " text"
            
            + " ," + KEY_LOTTERY_ID + " text "
            + " ," + KEY_LOTTERY_NAME + " text"
            + "," + KEY_LOTTERY_AMOUNT + " text"
            + " ," + KEY_LOTTERY_PRICE + " text"
            + "," + KEY_LOTTERY_PICTURE_BIG + " text"
            + " ," + KEY_LOTTERY_PICTURE_SMALL + " text"
            + "," + KEY_LOTTERY_PICTURE_SMALL_URL + " text"
            + " ," + KEY_LOTTERY_SOURCE + " text"
            + "," + KEY_LOTTERY_TIME_LIMIT_0 + " text"
            + " ," + KEY_LOTTERY_TIME_LIMIT_1 + " text"
            + " ," + KEY_LOTTERY_TIME_LIMIT_2 + " text"
            + " ," + KEY_LOTTERY_TIME_LIMIT_3 + " text"
            + " ," + KEY_LOTTERY_USE_LIMIT + " text"
            + " ," + KEY_LOTTERY_DESCRIPTION + " text"
            + " ," + KEY_LOTTERY_GENERATE_TIME + " text"
            + " ," + KEY_LOTTERY_LOCAL_ID + " text"
            
			+ " ," + KEY_LOTTERY_STATE_CODE + " integer"
            
			+ " );";

	/**
	 * Before each t_ad_info row is deleted, this removes every t_page_info row with the same
	 * barcode_info. A second ad row with that barcode loses its pages as well. The trigger refers
	 * to both tables, so it can only be created after both exist.
	 */
	public static final String DB_CRATE_TRIGGER = "CREATE TRIGGER FK_DELETE " +
			" BEFORE DELETE ON t_ad_info FOR EACH ROW " +
			"BEGIN " +
			" DELETE from t_page_info WHERE barcode_info = OLD.barcode_info; " +
			"END;";

	public static final String DB_CONFIG_ID = "1";

	/**
	 * 执行带参数的sql
	 * 
	 * @param sql
	 * @param bindArgs
	 *            sql语句中占位符的值
	 */
	public void execSQL(String sql, Object[] bindArgs);


	/**
	 * 查询sql
	 * 
	 * @param sql
	 * @param selectionArgs
	 *            sql语句中占位符的值
	 */
	public Cursor query(String sql, String[] selectionArgs);


}
