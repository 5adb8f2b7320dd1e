/*
 * Loads list thumbnails on background threads and reports them through ImageCallback on the thread
 * that called loadDrawable, by way of a Handler. Decoded drawables are held per local_id in
 * netCache behind soft references, so memory pressure can drop them. Downloaded images are also
 * written as JPEG files under /sdcard, and their paths go into the activity's lotteryCache map,
 * which the activity and later loads read to avoid another download. The constructor requires the
 * context to be a LotteryListActivity.
 */
package com.cd.barcode.lottery.addapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.cd.barcode.activity.CdsbMainActivity;
import com.cd.barcode.db.DBAdapterImpl;
import com.cd.barcode.lottery.LotteryListActivity;
import com.cd.barcode.util.net.PatchInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LotteryImageLoader {
	
	private LotteryListActivity mActivity;
	private Context mContext;
	private Map<String, String> localCache;
	/**
	 * Keyed by local_id. A null value marks a load still running; a soft reference whose referent
	 * is null means the image was cleared or failed to load, and leads to a new load.
	 */
	private Map<String, SoftReference<Drawable>> netCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	
	public LotteryImageLoader(Activity context) {
		mContext = context;
		mActivity = (LotteryListActivity)context;
		localCache = mActivity.lotteryCache;
	}
	
	/**
	 * Returns a drawable only when one is still in memory; otherwise it returns null, and if it
	 * starts a load, imageCallback receives the drawable later. An empty uri returns null and
	 * starts nothing.
	 */
	public Drawable loadDrawable(final String lotteryLocalId, final String imageUri,final ImageCallback imageCallback){
		Drawable drawable = null;
		String uri = imageUri;
		if(uri.equals("")){
			return drawable;
		}
		if(netCache.containsKey(lotteryLocalId)){
			// a null entry means a load is already in progress
			if(netCache.get(lotteryLocalId) == null){
				return null;
			}
			SoftReference<Drawable> softReference = netCache.get(lotteryLocalId);
			drawable = softReference.get();
			if(drawable!=null){
				return drawable;
			}
			// The memory copy was dropped, so reload from the saved sdcard file when there is one,
			// not from the network.
			if(localCache.containsKey(lotteryLocalId)){
				uri = localCache.get(lotteryLocalId);
			}
		}else{
			if(!netCache.containsKey(lotteryLocalId)){
				netCache.put(lotteryLocalId, null);
			}
		}
		// Created on the caller's thread, so handleMessage and the callback run there; that thread
		// needs a Looper, as the UI thread calling getView has.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				imageCallback.imageLoaded((Drawable) msg.obj, lotteryLocalId);
			}
		};
		final String uriToLoad = uri;
		new Thread(){
			@Override
			public void run() {
				Drawable cachedDrawable = null;
				// Only /sdcard/ paths and http(s) URLs are loaded; any other uri stores an empty
				// soft reference and sends nothing.
				if(uriToLoad.startsWith("/sdcard/")){
					cachedDrawable = loadImgByFilePath(uriToLoad);
				}else if(uriToLoad.startsWith("http")){
					cachedDrawable = loadImageByUrl(uriToLoad);
					if(cachedDrawable!=null){
						if(CdsbMainActivity.checkSDCardAvail()){
							String localCachePath = writePic2Sdcard(cachedDrawable, lotteryLocalId);
							if(localCachePath != null && new File(localCachePath).exists()){
								localCache.put(lotteryLocalId,localCachePath);
							}
						}
					}
				}
				// Replaces the in-progress marker even on failure, so a later call can retry.
				netCache.put(lotteryLocalId, new SoftReference<Drawable>(cachedDrawable));
				Message message = handler.obtainMessage(0,cachedDrawable);
				// The callback fires only for a decoded image; on failure the row keeps its
				// default picture.
				if(cachedDrawable!=null){
					handler.sendMessage(message);
				}
			}
		}.start();
		
		return null;
		
	}
	
	/**
	 * Any URL or IO error is printed and gives null, as does data that BitmapFactory cannot
	 * decode.
	 */
	public static Drawable loadImageByUrl(String url){
		InputStream inputstream = null;
		try{
			URL url2load = new URL(url);
			inputstream = (InputStream) url2load.getContent();
		}catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap tempbm = null;
		if(inputstream!=null){
			tempbm = BitmapFactory.decodeStream(new PatchInputStream(inputstream));
			try {
				inputstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(tempbm==null){
			return null;
		}
		return new BitmapDrawable(tempbm);
	}
	
	public static Drawable loadImgByFilePath(String path){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Full decode in RGB_565: two bytes per pixel instead of four for ARGB_8888, with no
		// alpha.
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(path,opts);
		if(bitmap!=null){
			return new BitmapDrawable(bitmap);
		}else{
			return null;
		}
	}
	
	public interface ImageCallback{
		public void imageLoaded(Drawable imageDrawable,String lotteryLocalId);
	}
	
	private void updateDB_Lotery(String path, String lotteryLocalId) {
		DBAdapterImpl helper = new DBAdapterImpl(mContext);
		String updateSql = "update t_lottery_info set picture_small=? where local_id = ?";
		Object[] updateValues = new Object[]{path,lotteryLocalId};
		helper.execSQL(updateSql, updateValues );
		helper.close();
	}
	
	/**
	 * Saves the bitmap as a quality-100 JPEG and returns its absolute path, or null when the file
	 * cannot be opened or written. The drawable must be a BitmapDrawable, which both load methods
	 * return.
	 */
	private String writePic2Sdcard(Drawable drawable, String lotteryID){
		File detailDir = new File("/sdcard/cdbarcode/mediacache");
		if(!detailDir .exists()){
			detailDir.mkdirs();
		}
		FileOutputStream fOutputStream = null;		
		// Each load has its own thread, so its id keeps pictures saved in the same millisecond apart.
		String file = detailDir.getAbsolutePath()+"/lottery_"+System.currentTimeMillis()+"_"+Thread.currentThread().getId()+".jpg";
		
		try {
			fOutputStream = new FileOutputStream(file);
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
			fOutputStream.close();
		} catch (FileNotFoundException e) {
			file = null;
			e.printStackTrace();
		} catch (IOException e) {
			file = null;
			e.printStackTrace();
		}
		return file;
	}
	
}
