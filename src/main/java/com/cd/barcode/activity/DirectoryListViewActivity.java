/*
 * Lets the user pick a folder on external storage and saves a copy of a picture there. Browsing
 * starts at /sdcard through FileScan, and the directoryInfo field holds the folder currently
 * shown. Tapping a row moves down into that folder. The return button and any key press move up to
 * fatherDirectory. Each move calls creatListView, which builds a new adapter. Confirm decodes the
 * picture named by the "toShare" intent extra, writes it as a JPEG into the current folder under a
 * timestamp name, shows a toast with the result and closes the activity.
 */
package com.cd.barcode.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cd.barcode.R;
import com.cd.barcode.client.detail.save.DirectoryInfo;
import com.cd.barcode.client.detail.save.FileScan;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class DirectoryListViewActivity extends Activity {
	private ImageButton directoryReturn;
	private ListView directoryListView;
	private TextView currentDirectory;
	private Button confirmButton,cancelButton;
	private FileScan fileScaner;
	/**
	 * Starting folder only; both upward-navigation checks compare against the literal "/sdcard"
	 * and not this field, so changing the start folder needs those checks changed too.
	 */
	private static String defaultPath = "/sdcard";
	private DirectoryInfo directoryInfo;
	private DirectoryListAdapter directoryListAdapter;
	private String picturePath;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.directory_listview);
		directoryReturn = (ImageButton) findViewById(R.id.dialog_save_turnback);
		confirmButton = (Button)findViewById(R.id.dialog_save_confirm);
		cancelButton = (Button)findViewById(R.id.dialog_save_cancel);
		directoryListView = (ListView) findViewById(R.id.dialog_save_listview);
		currentDirectory = (TextView)findViewById(R.id.dialog_save_path);
		// Read once here; every save uses this path, so the picture to copy cannot change while
		// the activity is open.
		picturePath = getIntent().getStringExtra("toShare");
		fileScaner = new FileScan();
		directoryInfo = fileScaner.getFileDirectory(defaultPath);
		creatListView(directoryInfo);
		directoryReturn.setOnClickListener(directoryReturnListener);
		confirmButton.setOnClickListener(buttonListener);
		cancelButton.setOnClickListener(buttonListener);
	}
		
	private View.OnClickListener directoryReturnListener = new View.OnClickListener() {
						public void onClick(View v) {
							// At the root the click does nothing; anywhere else the listing is
							// replaced by the one FileScan returns for fatherDirectory.
							if (!(directoryInfo.currentDirectory).equals("/sdcard")) {
								directoryInfo = fileScaner.getFileDirectory(directoryInfo.fatherDirectory);
								creatListView(directoryInfo);
							}
						}
	};
	
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.dialog_save_confirm){
				// The file name is the current time in milliseconds, so each save gets a new name:
				// at 123456789 ms in /sdcard/Pictures it writes /sdcard/Pictures/123456789.jpg.
				String pathSaveName = directoryInfo.currentDirectory + "/" + System.currentTimeMillis() + ".jpg";
				boolean result = saveFileHelper(pathSaveName);
				if(result)
					Toast.makeText(
							DirectoryListViewActivity.this,
							"图片已成功存至"+directoryInfo.currentDirectory,
							Toast.LENGTH_SHORT).show();
				else 
					Toast.makeText(
							DirectoryListViewActivity.this,
							"图片未存储成功，请检查sdcard容量或重试",
							Toast.LENGTH_SHORT).show();
				// Runs after either toast, so the activity closes whether or not the save worked.
				DirectoryListViewActivity.this.finish();
			}
			else if(v.getId() == R.id.dialog_save_cancel){
				DirectoryListViewActivity.this.finish();
			}
		}
	};
	
	/**
	 * Decodes picturePath and writes it again as JPEG at quality 100 to path. A picture that does
	 * not decode, or any exception from opening, compressing or closing the file, gives false.
	 */
	private boolean saveFileHelper(String path){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// False means a full decode into pixels, not just a read of the dimensions, so compress
		// below has a complete image to write.
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(picturePath,opts);
		if(bitmap == null){
			Log.e("info", "bitmap null");
			return false;
		}
		try {
			FileOutputStream fOutputStream = new FileOutputStream(path);
			// Quality 100 re-encodes at the highest JPEG setting, so the copy is a new JPEG and
			// not a byte copy of the source file.
			bitmap.compress(Bitmap.CompressFormat.JPEG,100,fOutputStream);
			fOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
		return true;
	}

	/**
	 * Consumes every key, Back included, by returning true. Back therefore climbs one folder
	 * instead of leaving, and at /sdcard it does nothing. Only confirm or cancel closes the
	 * screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(!(directoryInfo.currentDirectory).equals("/sdcard"))
		{
			directoryInfo = fileScaner.getFileDirectory(directoryInfo.fatherDirectory);
			creatListView(directoryInfo);
		}
		return true;

	}

	/**
	 * Callers assign directoryInfo before calling, so the path text set below from the field
	 * matches the listing passed in. The click listener captures the parameter, so a row position
	 * always indexes the listing that built these rows.
	 */
	public void creatListView(final DirectoryInfo directoryinfo) 
	{
		directoryListAdapter = new DirectoryListAdapter(this, directoryinfo);
		directoryListView.setAdapter(directoryListAdapter);
		directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
			{
				
				// Builds the child path from the shown folder and the tapped name, e.g. /sdcard
				// plus "DCIM" gives /sdcard/DCIM.
				String directory2Change = directoryinfo.currentDirectory + "/"
							+ directoryinfo.directoryName.get(arg2);
				directoryInfo = fileScaner.getFileDirectory(directory2Change);
				creatListView(directoryInfo);
			
			}
		});

		currentDirectory.setText(directoryInfo.currentDirectory);
	
	}

	/**
	 * Each row reads the same position from two parallel lists, folder names and child counts. The
	 * row count comes from the name list, so the count list must be at least as long.
	 */
	class DirectoryListAdapter extends BaseAdapter 
	{
		private ArrayList<String> directoryName;
		private ArrayList<String> childAmount;
		private LayoutInflater mInflater;

		public DirectoryListAdapter(Context context,
				DirectoryInfo adapterListItem) 
		{
			this.mInflater = LayoutInflater.from(context);
			this.directoryName = adapterListItem.directoryName;
			this.childAmount = adapterListItem.childDirectoryContain;
		}

		public int getCount()
		{
			return directoryName.size();

		}

		public Object getItem(int arg0) 
		{
			// Row clicks use the position directly, so neither getItem nor getItemId is read by
			// the code here.
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = new ViewHolder();
			// A new row view is inflated on every call and convertView is not reused, so the
			// holder lives only for this call.
			convertView = mInflater.inflate(R.layout.directory_list_items,null);
			holder.directoryImage = (ImageView) convertView.findViewById(R.id.directory_item_image);
			holder.directoryName = (TextView) convertView.findViewById(R.id.directory_item_name);
			holder.directoryChildAmount = (TextView) convertView.findViewById(R.id.directory_item_childamount);
			holder.directoryName.setText(directoryName.get(position));
			// Wraps the count in parentheses, e.g. "3" becomes "(3)".
			String tempContent = "(" + childAmount.get(position) + ")";
			holder.directoryChildAmount.setText(tempContent);
			holder.directoryImage.setImageResource(R.drawable.dialog_save_folder);
			return convertView;
		}

		public final class ViewHolder 
		{
			public ImageView directoryImage;
			public TextView directoryName;
			public TextView directoryChildAmount;
		}
	}

}
