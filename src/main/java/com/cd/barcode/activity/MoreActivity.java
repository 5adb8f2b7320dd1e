/*
 * A settings list whose first row either starts SinaAuthActivity or removes a stored token, and
 * whose other rows clear history or open FollowActivity, UserGuideActivity and AboutActivity. The
 * list is built in onResume rather than onCreate. That way the first row's label follows the token
 * saved under "key" in the cdsbSinaAccessToken preferences each time the screen returns, for
 * example after the sign-in flow. SinaOAuthDoneActivity writes that token. Clearing history
 * empties two tables and two folders on external storage.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.cd.barcode.R;
import com.cd.barcode.db.DBAdapterImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MoreActivity extends Activity {

	/**
	 * Assigned in reFreshList. The click handler and releaseBanding read it, so they depend on
	 * onResume having run first.
	 */
	private SharedPreferences sp;
	private ListView moreListView;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
    }
    
    /**
     * Builds five rows in a fixed order. The click handler maps positions 0 to 4 to actions by
     * that same order, so adding or reordering a row means changing both places.
     */
    private void reFreshList() {
    	
    	sp = getSharedPreferences("cdsbSinaAccessToken", Context.MODE_PRIVATE); 
    	//获取listview对象
    	moreListView = (ListView) findViewById(R.id.list_more);
    
    	//生成动态数组，并且转载数据
    	ArrayList<HashMap<String, Object>> listItem =
    		new ArrayList<HashMap<String, Object>>();
    	HashMap<String, Object> map1 = new HashMap<String, Object>();
    	// A missing token gives the unbound label, and any stored value gives the bound one.
    	if (sp.getString("key", null)==null) {
    		map1.put("item_name", "绑定微博（未绑定）");
    	}else{
    		map1.put("item_name", "取消绑定（已绑定新浪微博）");
    	}
    	listItem.add(map1);
    	HashMap<String, Object> map2 = new HashMap<String, Object>();
    	map2.put("item_name", "清空历史记录");
    	listItem.add(map2);
    	HashMap<String, Object> map5 = new HashMap<String, Object>();
    	map5.put("item_name", "码上控官方微博");
    	listItem.add(map5);
    	HashMap<String, Object> map3 = new HashMap<String, Object>();
    	map3.put("item_name", "帮助");
    	listItem.add(map3);
    	HashMap<String, Object> map4 = new HashMap<String, Object>();
    	map4.put("item_name", "关于");
    	listItem.add(map4);
    	//生成适配器的Item和动态数组的对应元素
    	SimpleAdapter listItemAdapter = new SimpleAdapter(this,
								    			listItem,
								    			R.layout.more_list_items,
								    			new String[] {"item_name"},
								    			new int[] {R.id.more_item_name}
    			);
    	//添加并且显示
    	moreListView.setAdapter(listItemAdapter);
    	// Replaced on every refresh, so only one listener is ever active.
    	moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View itemView, int which,
					long arg3) {
				
				switch (which) {
				case 0:// 绑定微博
					// Reads the preference again at click time instead of trusting the label, so
					// the action matches the stored state.
					if (sp.getString("key", null)==null) {
						Intent intent = new Intent();
						intent.setClass(MoreActivity.this,SinaAuthActivity.class);
						startActivity(intent);
					}else{
						releaseBanding();
					}
					break;
				case 1:// 清空历史记录
					deleteAlertDialog();
					break;
				case 2:
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, FollowActivity.class);
					startActivity(intent);
					break;
				case 3:// 帮助
					intent = new Intent();
					intent.setClass(MoreActivity.this, UserGuideActivity.class);
					startActivity(intent);
					break;
				case 4:// 关于我们
					intent = new Intent();
					intent.setClass(MoreActivity.this, AboutActivity.class);
					startActivity(intent);
					break;
				default:
					break;
				}
			} 
        });
    }
    
    /***
	 * 取消绑定
	 */
	private void releaseBanding() {
		AlertDialog.Builder builder =  new AlertDialog.Builder(this);
		builder.setTitle("绑定提示");
		builder.setMessage("解除对新浪微博的绑定？");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Putting null for a key acts as removing it. The list is then rebuilt so row 0
				// shows the unbound label at once, without waiting for onResume.
				sp.edit().putString("key", null).putString("value", null).commit();
				reFreshList();
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
    
    
    /***
	 * 将清空历史记录对话框
	 */
	private void deleteAlertDialog() {
		AlertDialog.Builder builder =  new AlertDialog.Builder(this);
		builder.setTitle("清空记录");
		builder.setMessage("确定要清空所有历史记录吗？");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				//清除数据库中的数据
				DBAdapterImpl dbAdapterImpl = new DBAdapterImpl(MoreActivity.this);
				dbAdapterImpl.getWritableDatabase();
				String delSql_ad = "delete from t_ad_info";
				String delSql_page = "delete from t_page_info";
				// Both tables are emptied before the files are removed, and the toast follows only
				// after both steps.
				dbAdapterImpl.execSQLdelAll(delSql_ad);
				dbAdapterImpl.execSQLdelAll(delSql_page);
				dbAdapterImpl.close();
				//清除相关文件
				delAllHistoryFile();
				Toast.makeText(MoreActivity.this, "已清空所有历史记录！", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
    
    /***
	 * 清空产生的文件和图片
	 */
	private void delAllHistoryFile() {
		// Only entries directly inside each folder are deleted; the folders themselves are kept
		// for later downloads.
		File delDir1 = new File("/sdcard/cdbarcode/detail/");
		if (delDir1.exists()) {
			for (File itemFile : delDir1.listFiles()) {
				if (itemFile.exists()) {
					itemFile.delete();
				}
			}
		}
		File delDir2 = new File("/sdcard/cdbarcode/thumbnail/");
		if (delDir2.exists()) {
			for (File itemFile : delDir2.listFiles()) {
				if (itemFile.exists()) {
					itemFile.delete();
				}
			}
		}
	}
    
	/**
	 * Rebuilding here picks up token changes made by other screens while this one was in the
	 * background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		reFreshList();
	}
}
