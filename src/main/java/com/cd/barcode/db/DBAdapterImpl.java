/*
 * A SQLiteOpenHelper for cd_barcode.db. It creates every table and the trigger on first open. On a
 * version change it drops the four tables and rebuilds them, so all stored rows are lost. Each
 * execSQL or query call goes through getWritableDatabase, and callers close the helper when they
 * are done.
 */
package com.cd.barcode.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 详细描述: DBApdater接口的实现，负责建立,管理,初始化数据库 
 * 
 */
public class DBAdapterImpl extends SQLiteOpenHelper implements DBAdapter
{

    /**
     * 带参的构造方法
     */
    public DBAdapterImpl(Context context)
    {
        // DB_VERSION is passed here; raising it makes the next open run onUpgrade, which wipes the
        // data.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * 执行不带返回值的sql(删表,删库,增删改表中的数据等)
     * 
     * @param sql
     * @param bindArgs
     */
    @Override
    public void execSQL(String sql, Object[] bindArgs)
    {
        // getWritableDatabase opens or creates the file, running onCreate or onUpgrade first when
        // needed.
        this.getWritableDatabase().execSQL(sql, bindArgs);
    }


    /**
     * Runs a statement that has no placeholders.
     */
    public void execSQLdelAll(String sql){
        this.getWritableDatabase().execSQL(sql);
    }
    
    /**
     * 执行查询sql，返回Cursor
     * 
     * @param sql
     * @param selectionArgs
     *            sql语句中占位符的值
     * @return Cursor sql查询的结果
     */
    @Override
    public Cursor query(String sql, String[] selectionArgs)
    {
        // The cursor depends on this helper's open database, so callers read it before closing the
        // helper.
        return this.getWritableDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * 创建数据库
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DB_CRATE_REGISTER);
        db.execSQL(DB_CREATE_PAGE);
		db.execSQL(DB_CREATE_AD);
		db.execSQL(DB_CREATE_LOTTERY);
		// The trigger goes last because it refers to t_ad_info and t_page_info.
		db.execSQL(DB_CRATE_TRIGGER);
    }


    /**
     * 更新数据库
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // In SQLite, dropping t_ad_info also drops FK_DELETE, so onCreate can create the trigger
        // again without a name clash.
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_REG);
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_PAGE);
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_AD);
		db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_LOTTERY);
        onCreate(db);
    }

}
