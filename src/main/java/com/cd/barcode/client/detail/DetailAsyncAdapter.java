/*
 * Feeds a Gallery one picture per URL string through a single AsyncImageLoader. Each getView
 * builds a new ImageView tagged with its URL and shows the cached bitmap or a placeholder. When a
 * load finishes, the callback finds the view carrying that URL in the gallery and sets the picture
 * on it. The list must not be empty, because its first entry is passed to the loader as the first
 * page URL.
 */
package com.cd.barcode.client.detail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cd.barcode.R;
import com.cd.barcode.db.DBAdapterImpl;

import java.util.ArrayList;

/**
 * 异步加载图片Adapter
 * 
 */
public class DetailAsyncAdapter extends ArrayAdapter<String> {

	private Gallery gallery;
	private AsyncImageLoader asyncImageLoader;
	private DBAdapterImpl helper;

	public DetailAsyncAdapter(Activity context, ArrayList<String> arrayList,
			Gallery gallery, String barcode) {
		super(context, 0, arrayList);
		this.gallery = gallery;

		helper = new DBAdapterImpl(context);
		// 调用异步类并设置缓存
		asyncImageLoader = new AsyncImageLoader(context, barcode, arrayList
				.get(0), helper);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored, so each call builds a fresh view, and the tag set below is how
		// the callback finds it.
		ImageView imageView = new ImageView(getContext());

		String imageUrl = getItem(position);

		imageView.setTag(imageUrl);

		// 异步加载图片
		Bitmap cachedImage = asyncImageLoader.loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {

						// The view may no longer be in the gallery; then the result is dropped
						// here, though the loader keeps it cached for the next getView.
						ImageView imageViewByTag = (ImageView) gallery
								.findViewWithTag(imageUrl);
						// 回调函数：加载显示完成之后的操作
						if (imageViewByTag != null && imageBitmap != null) {
							imageViewByTag.setImageBitmap(imageBitmap);
							imageViewByTag.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
					}
				});

		// 如果图片是得到的，直接显示,否则显示默认图片
		if (cachedImage == null) {
			// Null means the load is pending or has just started, so the placeholder shows until
			// the callback replaces it.
			imageView.setImageResource(R.drawable.default_image1);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			imageView.setImageBitmap(cachedImage);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		// 填充父类
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
				Gallery.LayoutParams.MATCH_PARENT));

		return imageView;
	}
}
