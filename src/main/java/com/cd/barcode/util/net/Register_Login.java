/*
 * Registers the device with the web service or logs it in, and reports one success or failure code
 * to a LoginCallBack. The constructor picks the path from the local t_reg_info table: with no row
 * it registers first, otherwise it logs in with the stored name. Network calls run on short-lived
 * threads and post result codes to refreashHandler. The handler chains the next step (save the
 * name and log in, or re-register once), so state changes and callbacks happen on the handler's
 * thread.
 */
package com.cd.barcode.util.net;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cd.barcode.db.DBAdapterImpl;

public class Register_Login {
    private Context mContext;
    private static final String TAG = "Login";
    private LoginCallBack loginCallBack;
    private String userName;
    /**
     * Makes code 3 re-register only the first time: flag goes from 0 to 1 and register runs, and a
     * second code 3 finds 1 and reports failure.
     */
    private int flag = 0;//登陆错误后已重新注册的次数
    /**
     * Created without a looper argument, so it binds to the looper of the constructing thread; the
     * constructor must run on a thread that has one, such as the main thread.
     */
    private Handler refreashHandler = new Handler(){
        /*
         * 消息code
         * 0:注册状态刷新
         * 1：注册失败刷新
         * 2：正常登陆刷新
         * 3：重新登陆刷新
         * 9: 操作失败刷新
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Both registration outcomes, including the "-1" reply, save the name and go on to
                // log in, and the login result alone decides success.
                case 0:
                case 1:
                saveUserName();
                login();
                break;
                case 2://登陆成功
                    loginCallBack.loginMsgBack(0);
                    break;
                case 3://登陆错误，只重新注册一次，再错误则登陆失败
                    if(flag++ == 0)
                        register();
                    else
                        loginCallBack.loginMsgBack(1);
                    break;
                case 9://登陆失败
                    loginCallBack.loginMsgBack(1);
                    break;
            }
        }
    };
    
    public Register_Login(Context c,LoginCallBack loginCallback)
    {
        mContext = c;
        loginCallBack = loginCallback;
        DBAdapterImpl helper = new DBAdapterImpl(c);
        String sql = "select * from t_reg_info";
        Cursor cursor = helper.query(sql, null);
        if(cursor.getCount()==0)
        {
            register();
        }
        else 
        {
            cursor.moveToFirst();
            // Only the first column of the first row is read as the user name.
            userName = cursor.getString(0);
            login();
        }
        helper.close();
        cursor.close();
    }
    
    private void register()
    {
        new Thread() {
            @Override
            public void run() {
            	TelephonyManager telephonyManager = (TelephonyManager) mContext
       				 	.getSystemService(Context.TELEPHONY_SERVICE);
            	// This local shadows the field; the field is set just below so that saveUserName
            	// and login, reached later through the handler, use the same name.
            	String userName = telephonyManager.getDeviceId();  
            	if(userName == null)//没有电话功能的设备（如平板）用ANDROID_ID
            	    userName = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            	Register_Login.this.userName = userName;
                String brand = Build.BRAND;
                String os_major = "Android "+Build.VERSION.RELEASE;
                String os_minor = Build.VERSION.SDK;
                String regInfo = WebServiceUtil.register(userName, brand, os_major, os_minor);
                if(regInfo==null)
                {
                    refreashHandler.sendEmptyMessage(9);
                }
                else if(regInfo.equals("-1"))
                {
                    refreashHandler.sendEmptyMessage(1);
                }
                else
                    refreashHandler.sendEmptyMessage(0);
            };
                    
        }.start();
    }
    
    private void saveUserName()
    {
        DBAdapterImpl helper = new DBAdapterImpl(mContext);
        String sql = "select * from t_reg_info";
        String intsertSql = "insert into t_reg_info (user_name)values(?)";
        Cursor cursor = helper.query(sql, null);
        // Inserts only when the table is empty, so repeated registrations never add a second row.
        if(cursor.getCount()==0)
        {
            helper.getWritableDatabase();
            Object[] insertValues = {userName};
            helper.execSQL(intsertSql, insertValues);
        }
        helper.close();
        cursor.close();
    }
    
    private void login()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                String loginInfo = WebServiceUtil.login(userName,"");
                if(loginInfo==null)
                {
                    refreashHandler.sendEmptyMessage(9);
                }
                else if(loginInfo.equals("1"))
                {
                    refreashHandler.sendEmptyMessage(2);
                }
                else if(loginInfo.equals("-1"))
                    refreashHandler.sendEmptyMessage(3);
                else
                    refreashHandler.sendEmptyMessage(9);
            }
        }.start();
    }
    
    /**
     * loginMsgBack receives 0 after a successful login and 1 after any failure: a null reply, an
     * unknown retcode, or a second expired-login answer.
     */
    public interface LoginCallBack
    {
        public void loginMsgBack(int msg);
    }
}
