package com.cd.barcode.client.homepage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cd.barcode.activity.CdsbMainActivity;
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

/**
 * Loads bitmaps on a background thread and hands each result to the callback on the thread that
 * called loadDrawable. It keeps two caches: decoded bitmaps held through soft references, and
 * paths of copies written to the sdcard.
 */
public class HomeAsyncImageLoader {

	private static final int TIME_DELAY_DISPLAY = 400;
	/**
	 * The target size is half the screen, read once when the class loads. For example, a screen
	 * width of 480 gives 240.
	 */
	private static int s_width = CdsbMainActivity.screen_width/2 ;
	private static int s_height= CdsbMainActivity.screen_height/2 ;
	
	/**
	 * requested uri -> loaded bitmap; a null value means loading is in progress. Both caches are
	 * written by the loading threads, so they are synchronized.
	 */
	private Map<String, SoftReference<Bitmap>> netCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	/**
	 * requested uri -> path of the copy written to the sdcard
	 */
	private Map<String, String> localCache = Collections.synchronizedMap(new HashMap<String, String>());


	/**
	 * Returns the cached bitmap at once if there is one. Otherwise it returns null and later calls
	 * imageCallback with the result, which may be null. While a load for the same uri is still
	 * pending, it returns null and no callback follows.
	 */
	public Bitmap loadDrawable(final String imageUri,final ImageCallback imageCallback) {
		String uri = imageUri;

		if (netCache.containsKey(imageUri)){
            if (netCache.get(imageUri)==null) {
                // requset is acceptted but loading not done
                Log.e("info","request is acceptted but loading not done");
                return null;
            }

			SoftReference<Bitmap> softReference=netCache.get(imageUri);
			Bitmap bitmap=softReference.get();
			if (bitmap!=null) {
				return bitmap;
			}else if(localCache.containsKey(imageUri)){
				// SoftReference has been clear. ,load by localCache
				Log.d("info","SoftReference has been clear,load by localCache!");
				// The bitmap was collected, so it is reloaded from the sdcard copy. Both caches
				// stay keyed by the original uri.
				uri=localCache.get(imageUri);
			}

		}else if(!netCache.containsKey(imageUri)){
            // Put in a null value so that the same uri is not
            // requested again while it is still loading.
            netCache.put(imageUri, null);
        }

		// The Handler binds to the calling thread's Looper, so the callback runs there. That
		// thread must have a Looper.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUri);
			}
		};
		final String uriToLoad = uri;
		// If image is not in the cache, load it from local or network.
		new Thread() {
			public void run() {
				try {
					sleep(TIME_DELAY_DISPLAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Bitmap bitmap = null;

				// Only "/sdcard/" paths and "http" uris are loaded. Anything else gives a null
				// bitmap.
				if (uriToLoad.startsWith("/sdcard/")) {
					bitmap = loadImgByFilePath(uriToLoad);
				} else if (uriToLoad.startsWith("http")) {
					bitmap = loadImageByUrl(uriToLoad);
					if (bitmap != null && CdsbMainActivity.checkSDCardAvail()) {

						String localCachePath = writePic2Sdcard(bitmap);
						if (localCachePath != null) {
                            File newCacheFile = new File(localCachePath);
                            if (newCacheFile.exists()){
							    localCache.put(imageUri, localCachePath);
                            }
						}else {
                            Log.e("info","localCachePath was not initial!!");
                        }
					}
				}

			// A failed load stores a reference to null. The next request then starts a new load
			// instead of being treated as pending.
			netCache.put(imageUri,new SoftReference<Bitmap>(bitmap));

			Message message = handler.obtainMessage(0, bitmap);
			handler.sendMessage(message);
			}
		}.start();

		return null;
	}

	public static Bitmap loadImageByUrl(String urlstring) {
		URL mUrl;
		InputStream i = null;
		try {
			mUrl = new URL(urlstring);
			i = (InputStream) mUrl.getContent();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Bitmap bitmap;
		if (i == null) {
			Log.e("info", "加载图片错误！");
			bitmap = null;
		} else {
			Bitmap tempbm = BitmapFactory.decodeStream(new PatchInputStream(i));

			if (tempbm == null) {
				Log.e("info", "fail to get Image！");
				bitmap = null;
			}else {
				// resize bmp
				bitmap=resizeBitmapDrawable(tempbm);
			}
			try {
				i.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	/**
	 * Keeps the aspect ratio. Landscape or square images get width s_width, portrait images get
	 * height s_height. For example, 1000x500 with s_width 240 gives scale 0.24, so 240x120. Small
	 * images are scaled up.
	 */
	private static Bitmap resizeBitmapDrawable(Bitmap bitmap) {
		int t_width = bitmap.getWidth();
		int t_height = bitmap.getHeight();

		boolean isBigH= isHeightBig(t_width, t_height);
		float scale;

		if (!isBigH) {
			scale = (float) s_width / t_width;
		} else {
			scale = (float) s_height / t_height;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, t_width,
				t_height, matrix, true);

		return resizedBitmap;

	}
	/**
	 * A square image counts as not tall, so it is scaled by width.
	 */
	private static boolean isHeightBig(int t_width, int t_height) {

		if (t_width < t_height) {
			return true;
		}
		return false;
	}
	public static Bitmap loadImgByFilePath(String path){

		BitmapFactory.Options opts=new BitmapFactory.Options();
		opts.inJustDecodeBounds=false;
		// RGB_565 uses 2 bytes per pixel and has no alpha.
		opts.inPreferredConfig=Bitmap.Config.RGB_565;

		return BitmapFactory.decodeFile(path, opts);
	}
    private String writePic2Sdcard(Bitmap bitmap) {
        // 存入sdcard
        File dir = new File("/sdcard/cdbarcode/mediacache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Returns the written path, or null if the file could not be opened or written.
        // Each load has its own thread, so its id keeps pictures saved in the same millisecond apart.
        String localCachePath = dir.getAbsolutePath() + "/cache_" + System.currentTimeMillis() + "_" + Thread.currentThread().getId() + ".jpg";

        try {
            FileOutputStream fOutputStream = new FileOutputStream(localCachePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
            fOutputStream.close();
        } catch (FileNotFoundException e) {
            localCachePath = null;
            e.printStackTrace();
        } catch (IOException e) {
            localCachePath = null;
            e.printStackTrace();
        }

        return localCachePath;
    }
	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imageUri);
	}

}
