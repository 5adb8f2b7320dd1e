/*
 * Lists the saved scan history from t_ad_info, with the last row first, and lets the user delete
 * entries together with their picture files. onResume queries the table, sizes item_barcode and
 * ad_name, and calls creatListView. creatListView reads the shared cursor backwards into those
 * arrays and into the row maps, then closes the cursor and the helper. The delete button switches
 * a mode in which rows show checkboxes. Pressing it again removes the checked rows through
 * deleteByChoice and then re-queries. A long press outside that mode offers a confirm dialog for
 * one row.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cd.barcode.R;
import com.cd.barcode.db.DBAdapterImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class HistoryActivity extends Activity {

	private ListView historyListView;
	private ImageButton itemDelete;
	/**
	 * List position to checked state. Each inner adapter constructor replaces it with all-false
	 * entries, so every list rebuild clears the choices. deleteByChoice reads it by position.
	 */
	private HashMap<Integer, Boolean> isSelected;
	/**
	 * Read at bind time by getView to show either the checkbox or the scan time, and by the click
	 * handlers to choose between selecting and opening.
	 */
	private boolean isDelete = false;
	
	private int item_count;		//有多少项
	/**
	 * Index i holds the row shown at list position i, so clicks and deletes can look rows up by
	 * position.
	 */
	private String[] item_barcode;	//每个条码
	private String[] ad_name;		//每个广告名
	
	private DBAdapterImpl helper;
	/**
	 * Left on the last row by onResume or reFreshListViewOnFinishDelete, then consumed and closed
	 * by creatListView, so creatListView must always follow one of those two.
	 */
	private Cursor cursor;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		
		helper = new DBAdapterImpl(this);
		itemDelete = (ImageButton) findViewById(R.id.history_delete);
		itemDelete.setOnClickListener(onDeleteListener);
	}

	/**
	 * The first press turns on delete mode and rebuilds the list so the checkboxes appear. The
	 * second press deletes the checked rows, turns the mode off and rebuilds.
	 */
	private View.OnClickListener onDeleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isDelete) {
				isDelete = false;
				itemDelete.setImageResource(R.drawable.history_delete);
				// Must run before the refresh: it reads isSelected and item_barcode by position,
				// and a rebuild resets isSelected to all false.
				deleteByChoice();
				reFreshListViewOnFinishDelete();
			} else {
				isDelete = true;
				itemDelete.setImageResource(R.drawable.history_delete_confirm);
				reFreshListViewOnFinishDelete();
			}
		}
	};

	private void deleteByChoice() {

		helper.getWritableDatabase();

		int deleteCount = 0;
		
		for (int i = 0; i < historyListView.getCount(); i++) {
			// Auto-unboxing relies on the adapter constructor having stored an entry for every
			// position up to the list's count.
			if (isSelected.get(i)) {
				// The picture paths are gathered before the row is deleted, because getPicPath
				// finds them by this barcode in t_ad_info.
				String[] pic_path = getPicPath(item_barcode[i]);
				deleteFile(pic_path);
				
				String delSql = "delete from t_ad_info where barcode_info=?";
				Object[] delValues = { item_barcode[i] };
				helper.execSQL(delSql, delValues);
				deleteCount ++;
			}
		}
		
		helper.close();
		// The toast reports the number of positions that were checked and processed.
		Toast.makeText(this, "成功删除了 " + deleteCount + " 项历史记录..", Toast.LENGTH_SHORT).show();
	}

	public void creatListView() {
		
		historyListView = (ListView) findViewById(R.id.history_listview);
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		
		// With no rows there is nothing to delete, so delete mode cannot be entered.
		if(item_count == 0){
			itemDelete.setEnabled(false);
		} else {
			itemDelete.setEnabled(true);
		}
        
        
        // The cursor starts on the last row and steps back once per pass. With 3 rows, position 0
        // gets row 3, position 1 gets row 2 and position 2 gets row 1. Columns used: 1 ad name, 3
        // barcode, 4 cover path, 6 scan time.
        for(int i=0;i<item_count;i++){
        	
        	item_barcode[i] = cursor.getString(3);
        	ad_name[i] = cursor.getString(1);
        	
        	String ad_name_info = cursor.getString(1);
        	String cover_path = cursor.getString(4);
        	String scanTime = cursor.getString(6);
			
            HashMap<String, Object> map = new HashMap<String,Object>();
            File tfile = new File(cover_path);
			// When the cover file is gone, a drawable id is stored as text. getView shows the same
			// fallback image for any value that does not start with "/sdcard/".
			if (tfile.exists()) {
				map.put("cover", cover_path);
			}
			else{
				map.put("cover", String.valueOf(R.drawable.ondelete));
			}

            map.put("item_name", ad_name_info);
            map.put("scan_time", scanTime);
            listItem.add(map);
            
            cursor.moveToPrevious();
        }
        // Both are closed here, so the click handlers below must reopen through helper before
        // touching the database.
        cursor.close();
        helper.close();
        
        HistoryListAdapter listAdapter = new HistoryListAdapter(this, listItem, isDelete);
        historyListView.setAdapter(listAdapter);

		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isDelete) {
					// The holder was attached as the tag by getView, so the row's own checkbox is
					// toggled and its new state is recorded.
					HistoryListAdapter.ViewHolder vHollder = (HistoryListAdapter.ViewHolder) view.getTag();
					vHollder.deleteCheck.toggle(); // 通过改变CheckBox的状态来选定删除选择
					isSelected.put(position, vHollder.deleteCheck.isChecked());
				} else {
					Intent intent = new Intent();
					intent.setClass(HistoryActivity.this, DetailInfoActivity.class);
					intent.putExtra("bcInfo", item_barcode[position]);
					intent.putExtra("adname", ad_name[position]);
					intent.putExtra("isLocalCall", true);
					startActivity(intent);
				}
			}
		});
		
		historyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(!isDelete){
					deleteAlertDialog(item_barcode[position], position);
				}
				// The long press is consumed only outside delete mode. In delete mode it is left
				// unconsumed and no dialog opens.
				return !isDelete;
			}
			
		});
    }

	//删除单个记录的提示
	private void deleteAlertDialog(final String delete_item, int item_id) {
		// item_id is used only to put the name into the message. The barcode in delete_item
		// identifies the rows to remove.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除记录");
		builder.setMessage("确定删除\"" + ad_name[item_id] + "\"吗？");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				
				helper.getWritableDatabase();
				
				// As in deleteByChoice, the file paths are read before the row goes, because the
				// lookup needs the t_ad_info row.
				String[] pic_path = getPicPath(delete_item);
				deleteFile(pic_path);
				
				String delSql = "delete from t_ad_info where barcode_info=?";
				Object[] delValues = {delete_item};
				helper.execSQL(delSql, delValues);
				
				helper.close();
				// Re-queries and rebuilds, which also resets isSelected.
				reFreshListViewOnFinishDelete();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Collects file paths for a barcode: column 4 of each t_ad_info row, then columns 2 and 4 of
	 * each t_page_info row. With adCount 1 and pageCount 2 the array has 5 slots: [0] ad column 4,
	 * [1] and [2] page column 2, [3] and [4] page column 4.
	 */
	private String[] getPicPath(String barcodeinfo){
		
		String[] where = { barcodeinfo };
		String findFileSql_ad = "select * from t_ad_info where barcode_info=?";
		Cursor adCursor = helper.query(findFileSql_ad, where);
		adCursor.moveToFirst();
		
		int adCount = adCursor.getCount();

		String findFlleSql_page = "select * from t_page_info where barcode_info=?";
		Cursor pageCursor = helper.query(findFlleSql_page, where);
		pageCursor.moveToFirst();
		
		int pageCount = pageCursor.getCount();
		
		Log.d("info", "adCount"+adCount+"pageCount"+pageCount);
		
		String[] pic_path = new String[adCount+pageCount+pageCount];
		
		for(int i=0;i<adCount;i++){
			pic_path[i] = adCursor.getString(4);
			adCursor.moveToNext();
		}
		
		// j indexes the column-2 block, and j+pageCount puts column 4 in the block after it.
		for(int j=adCount;j<adCount+pageCount;j++){
			pic_path[j] = pageCursor.getString(2);
			pic_path[j+pageCount] = pageCursor.getString(4);
			pageCursor.moveToNext();
		}
		pageCursor.close();
		adCursor.close();
		return pic_path;
	}

	// 删除真正的文件
	private boolean deleteFile(String[] path) {
		// Null entries and paths with no file are skipped. The result is true whatever happens.
		for (int i=0;i<path.length;i++){
			if(path[i]!= null){
				File tFile = new File(path[i]);
				if (tFile.exists()) {
					tFile.delete();
				}
			}
		}
		return true;
	}
	
	/**
	 * Same query as onResume, without resizing the arrays or the 50-row hint.
	 */
	private void reFreshListViewOnFinishDelete(){
		
		String sql = "select * from t_ad_info";
        this.cursor = helper.query(sql, null);
        cursor.moveToLast();
        item_count = cursor.getCount();
		
		if (item_count == 0) {
			Toast.makeText(this, "您目前还没有任何浏览历史.", Toast.LENGTH_SHORT).show();
		}
		
		creatListView();
	}

	/**
	 * Builds a new row view on each getView call instead of reusing convertView. Checkbox
	 * visibility follows the activity's isDelete at bind time.
	 */
	class HistoryListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

		public HistoryListAdapter(Context context,
				ArrayList<HashMap<String, Object>> adapterListItem,
				boolean isDelete) {
			this.mInflater = LayoutInflater.from(context);
			this.mData = adapterListItem;

			// This writes the activity's field, so creating the adapter is what prepares the
			// selection map.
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

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.history_list_items, null);

			holder.coverImg = (ImageView) convertView.findViewById(R.id.item_image);       
			holder.adName = (TextView) convertView.findViewById(R.id.item_name);
			holder.scanTime = (TextView) convertView.findViewById(R.id.scan_time);
			holder.deleteCheck = (CheckBox) convertView.findViewById(R.id.item_delete_check);

			if (HistoryActivity.this.isDelete) {
				holder.scanTime.setVisibility(View.GONE);
				holder.deleteCheck.setVisibility(View.VISIBLE);
			} else {
				holder.scanTime.setVisibility(View.VISIBLE);
				holder.deleteCheck.setVisibility(View.GONE);
			}

			convertView.setTag(holder);

			// Only covers whose path starts with "/sdcard/" are decoded from file. Any other
			// value, including the stored fallback id, gets the default image.
			if (mData.get(position).get("cover").toString().startsWith("/sdcard/")) {
				holder.coverImg.setImageDrawable(Drawable.createFromPath(mData.get(position).get("cover").toString()));
			} else
				holder.coverImg.setImageResource(R.drawable.ondelete);

			holder.adName.setText(mData.get(position).get("item_name").toString());
			holder.scanTime.setText(mData.get(position).get("scan_time").toString());
			// Rebinding restores the checkbox from isSelected, so toggles made through the click
			// handler survive a redraw.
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
	
	@Override
	protected void onResume() {
		super.onResume();

		//退出删除模式
		if (isDelete) {
			// Returning to the screen leaves delete mode without deleting anything.
			isDelete = false;
			itemDelete.setImageResource(R.drawable.history_delete);
		}
		
		String sql = "select * from t_ad_info";
        this.cursor = helper.query(sql, null);
        cursor.moveToLast();
        item_count = cursor.getCount();
        
		if (item_count == 0) {
			Toast.makeText(this, "您目前还没有任何浏览历史.", Toast.LENGTH_SHORT).show();
		}
		// A hint is shown from 50 rows up. Nothing is removed automatically.
		if(item_count >= 50){
			Toast.makeText(this, "为了节省存储空间，建议定期清理较早的浏览记录.", Toast.LENGTH_SHORT).show();
		}
		
		// The arrays are sized to the new row count before creatListView fills them.
		item_barcode = new String[item_count];
		ad_name = new String[item_count];

        creatListView(); // 创建ListView		
	}
}
