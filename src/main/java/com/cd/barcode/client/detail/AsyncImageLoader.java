/*
 * Loads detail-page pictures on background threads from SD card paths or HTTP URLs, fits them to
 * the screen and passes them to an ImageCallback on the thread that called loadDrawable. netCache
 * holds soft references keyed by the requested URI. localCache maps each downloaded URL to its
 * JPEG copy on the SD card, so a picture whose soft reference was cleared is read from disk rather
 * than the network. Saving a download writes its path into t_page_info, and the first page URL
 * also yields a thumbnail written into t_ad_info for the barcode. loadDrawable returns a bitmap
 * only on a cache hit; otherwise it returns null and the result comes later through the callback.
 */
package com.cd.barcode.client.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cd.barcode.activity.CdsbMainActivity;
import com.cd.barcode.db.DBAdapterImpl;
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

public class AsyncImageLoader {

	/**
	 * A key mapped to null means a load was started and has not finished. A non-null entry may
	 * still hold a cleared reference. Both caches are written by the loading threads, so they are
	 * synchronized.
	 */
	private Map<String, SoftReference<Bitmap>> netCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());// 网络下载的图片缓存
	/**
	 * Written only after a download's SD copy exists on disk, mapping the original URL to that
	 * file path.
	 */
	private Map<String, String> localCache;// 本地缓存
	private static final int TIME_DELAY_DISPLAY = 500;// 加载前的延迟（毫秒）
	private String barcodeInfo;// 该页面包含的条形码
	private String firstUrl; // 详情页的第一张图片的路径

	private Context mContext;
	/**
	 * These static fields are read once when the class is initialised, so later changes to the
	 * activity's screen size are not seen here.
	 */
	private static int s_width = CdsbMainActivity.screen_width;// 屏幕宽度
	private static int s_height = CdsbMainActivity.screen_height;// 屏幕高度
	private DBAdapterImpl helper;

	public AsyncImageLoader(Context context, String barcode, String firsturl,
			DBAdapterImpl helper) {
		mContext = context;
		localCache = Collections.synchronizedMap(new HashMap<String, String>());
		barcodeInfo = barcode;
		firstUrl = firsturl;
		this.helper = helper;
	}

	public Bitmap loadDrawable(final String imageUri,
			final ImageCallback imageCallback) {

		// A Handler built with no Looper binds to the calling thread, so loadDrawable must run on
		// a thread with a Looper, and imageLoaded is then called on that thread.
		Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUri);
			}
		};

		String uri = imageUri;

		// 如果已经在网络上下载，则直接加载
		if (netCache.containsKey(imageUri)) {
			// A null value marks a load that is still in progress; this call starts no thread, so
			// its callback never fires.
			if(netCache.get(imageUri)==null){
				Log.e("info", "request is acceptted but loading not done");
				return null;
			}
			SoftReference<Bitmap> softReference = netCache.get(imageUri);
			Bitmap bitmap = softReference.get();

			if (bitmap != null) {// SoftReference对象中有对象
				return bitmap;
			} else {
				// The soft reference was cleared: reload from the SD copy if one was saved,
				// otherwise fetch the original URI again.
				if (localCache.containsKey(imageUri)) {
					Log.d("info", "SoftReference has been clear,load by localCache!");
					uri = localCache.get(imageUri);
				}
			}
		} else if (!netCache.containsKey(imageUri)) {
			// 未在网络下载过该图片，将其加入
			netCache.put(imageUri, null);
		}

		final String uriToLoad = uri;
		new Thread() {
			public void run() {
				try {
					// 延迟加载
					sleep(TIME_DELAY_DISPLAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// 按本地路径或网络地址加载图片
				Bitmap bitmap = null;

				// A saved copy under /sdcard/cdbarcode/detail passes the first test; a URI
				// matching neither prefix yields a null bitmap, which is still cached and
				// delivered.
				if (uriToLoad.startsWith("/sdcard/")) {
					bitmap = loadImgByFilePath(uriToLoad);
				} else if (uriToLoad.startsWith("http")) {
					bitmap = loadImageByUrl(uriToLoad);
				}

				// 存入软引用缓存
				netCache.put(imageUri, new SoftReference<Bitmap>(bitmap));

				// 将图片设置到imageView上
				Message message = handler.obtainMessage(0, bitmap);
				// The pending null marker has been replaced even after a failed load, so a later
				// request goes through the cache branch again.
				handler.sendMessage(message);
			}
		}.start();

		return null;
	}

	/**
	 * 根据url加载图片
	 * 
	 * @param url
	 * @return
	 */
	public Bitmap loadImageByUrl(final String url) {

		// 加载图片
		URL url2load = null;
		InputStream inputstream = null;
		Bitmap tempbm;
		try {
			url2load = new URL(url);
			// A malformed URL or an I/O error is only logged, leaving inputstream null so the
			// method returns null.
			inputstream = (InputStream) url2load.getContent();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (inputstream == null) {
			Log.e("info", "加载图片错误！");
			tempbm = null;
		} else {
			// save the pic to sdcard
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			tempbm = BitmapFactory.decodeStream(new PatchInputStream(
					inputstream), null, opts);

			if (tempbm != null) {

				String localCachePath = null;
				if (CdsbMainActivity.checkSDCardAvail()) {
					// The copy is written from the full-size decoded bitmap, and reloading it
					// through loadImgByFilePath resizes it again.
					localCachePath = writePic2Sdcard(tempbm, url);
					// Resizing comes first, so the thumbnail is 0.15 of the screen-fitted size,
					// not of the download.
					tempbm = resize(tempbm);
					// 第一张图片另存为缩略图
					if (url.equals(firstUrl))
						writeThumbnail2Sdcard(tempbm);
					// 将该张图片存入本地缓存，防止被释放
					if (localCachePath != null && new File(localCachePath).exists()) {
						// Only a file that exists is recorded, so the reload branch in
						// loadDrawable never points at a failed write.
						localCache.put(url, localCachePath);
					}
				} else {
					tempbm = resize(tempbm);
				}

			}

			try {
				inputstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return tempbm;
	}

	/**
	 * 根据文件路径加载图片
	 * 
	 * @param path
	 * @return
	 */
	public static Bitmap loadImgByFilePath(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		// RGB_565 stores two bytes per pixel with no alpha; loadImageByUrl decodes with the
		// default config instead.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap != null) {
			bitmap = resize(bitmap);
		}
		return bitmap;
	}

	/**
	 * 缩放图片
	 * 
	 * @param bmOrg
	 * @return
	 */
	private static Bitmap resize(Bitmap bmOrg) {
		float scale;
		// Scales by the limiting side: on a 480x800 screen, a 1000x500 picture scales by 480/1000
		// = 0.48 to 480x240, and a 300x1000 picture by 800/1000 = 0.8 to 240x800; smaller pictures
		// are enlarged the same way.
		if (!isHeightBig(bmOrg)) {
			scale = (float) s_width / bmOrg.getWidth();
		} else {
			scale = (float) s_height / bmOrg.getHeight();
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap resizedBitmap = Bitmap.createBitmap(bmOrg, 0, 0,
				bmOrg.getWidth(), bmOrg.getHeight(), matrix, true);
		return resizedBitmap;
	}

	/**
	 * 判断图片的高是否需要更大的放大倍数
	 * 
	 * @param bitmap
	 * @return
	 */
	private static boolean isHeightBig(Bitmap bitmap) {
		int t_width = bitmap.getWidth();
		int t_height = bitmap.getHeight();

		float s_scale = (float) s_width / s_height;
		float t_scale = (float) t_width / t_height;
		// True when the picture is proportionally as tall as the screen or taller: a ratio of 0.3
		// against 0.6 gives true, and 2.0 gives false.
		return (t_scale > s_scale) ? false : true;
	}

	/**
	 * 将该图片存入sdcard
	 * 
	 * @param bitmap
	 * @param imagUrl
	 * @return
	 */
	private String writePic2Sdcard(Bitmap bitmap, String imagUrl) {
		File detailDir = new File("/sdcard/cdbarcode/detail");
		if (!detailDir.exists()) {
			detailDir.mkdirs();
		}

		// Each load has its own thread, so its id keeps pictures saved in the same millisecond apart.
		String path = detailDir.getAbsolutePath() + "/detail_"
				+ System.currentTimeMillis() + "_" + Thread.currentThread().getId() + ".jpg";
		try {
			FileOutputStream fOutputStream = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
			fOutputStream.close();
			// The database changes only after the JPEG is written and closed; a failed open or
			// write returns null.
			updateDB_Page(path, imagUrl);
		} catch (FileNotFoundException e) {
			path = null;
			e.printStackTrace();
		} catch (IOException e) {
			path = null;
			e.printStackTrace();
		}

		return path;
	}

	private String writeThumbnail2Sdcard(Bitmap bitmap) {
		File file = new File("/sdcard/cdbarcode/thumbnail");
		if (!file.exists())
			file.mkdirs();
		String thumbfile = file.getAbsolutePath() + "/thumbnail_"
				+ System.currentTimeMillis() + ".jpg";
		try {
			FileOutputStream fos = new FileOutputStream(thumbfile);
			makeThumbnail(bitmap).compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			// Any failure, including one in the database update, is only logged, and the path is
			// returned either way.
			updateDB_Ad(thumbfile, barcodeInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thumbfile;
	}

	// 缩略图
	private Bitmap makeThumbnail(Bitmap bitmapOrig) {
		// 缩微图，按0.15倍缩放
		float scale = 0.15f;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// A 480x240 bitmap becomes 72x36.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrig, 0, 0,
				bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix, true);
		// Density 0 is Bitmap.DENSITY_NONE, so the thumbnail is drawn at its pixel size with no
		// density scaling.
		resizedBitmap.setDensity(0);
		return resizedBitmap;
	}

	/**
	 * 当本地保存成功时，更新数据库保存的图片路径
	 * 
	 * @param path
	 */
	private void updateDB_Page(String path, String imagUrl) {

		// Opens and closes its own adapter for this one statement; every row whose page_pic_url
		// equals the URL gets the local path.
		DBAdapterImpl helper = new DBAdapterImpl(mContext);
		String updateSql = "update t_page_info set page_pic=? where page_pic_url = ?";
		Object[] updateValues = { path, imagUrl };
		helper.execSQL(updateSql, updateValues);
		helper.close();

	}

	/**
	 * 当本地保存成功时，更新数据库保存的广告缩略图路径
	 * 
	 * @param path
	 */
	private void updateDB_Ad(String path, String whichbarcode) {

		DBAdapterImpl helper = new DBAdapterImpl(mContext);
		String updateSql = "update t_ad_info set cover=? where barcode_info = ?";
		Object[] updateValues = { path, whichbarcode };
		helper.execSQL(updateSql, updateValues);
		helper.close();

	}

	/**
	 * Runs on the thread that created the loader's handler; imageBitmap is null when the download
	 * or decoding failed.
	 */
	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}

}
