/*
 * Supplies the Gallery's item views, one per image URL in the list, each a new ImageView tagged
 * with its URL. Images come through one shared HomeAsyncImageLoader, which either returns a cached
 * bitmap at once or returns null and later calls back. The callback finds the view again by its
 * tag in the gallery and swaps in the bitmap, unless isOnPause is set.
 */
package com.cd.barcode.client.homepage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cd.barcode.R;

import java.util.ArrayList;

public class PushmsgAsyncAdapter extends ArrayAdapter<String> {

    /**
     * Public and written from outside; while true, finished loads leave every view unchanged.
     */
    public boolean isOnPause = false;

    private HomeAsyncImageLoader asyncImageLoader;
    private int s_width;
    private int s_height;
    private Gallery coverflow;

    public PushmsgAsyncAdapter(Activity activity, ArrayList<String> files, Gallery thumbnailGrp) {
        super(activity, 0, files);

        coverflow = thumbnailGrp;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Screen size in pixels, halved for the placeholder; a 480x800 screen gives a 240x400
        // item.
        s_width = dm.widthPixels;
        s_height = dm.heightPixels;

        asyncImageLoader = new HomeAsyncImageLoader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so each call makes a fresh view.
        ImageView imageView = new ImageView(getContext());

        //  Get the image URL for the current position.
        String imageUrl = getItem(position);
        // The URL tag is the only link between this view and the later callback.
        imageView.setTag(imageUrl);
        // When this URL is still loading, null comes back and no new callback is queued; the
        // earlier request's callback updates the first view tagged with that URL.
        Bitmap cachedImage = asyncImageLoader.loadDrawable(imageUrl, new HomeAsyncImageLoader.ImageCallback() {
            public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                // Null when no view in the gallery carries this URL any more, as after it scrolled
                // away.
                ImageView imageViewByTag = (ImageView) coverflow.findViewWithTag(imageUrl);
                // Is this still the image to show

                if (imageViewByTag != null && imageBitmap != null && !isOnPause) {

                    imageViewByTag.setImageBitmap(imageBitmap);
                    imageViewByTag.setLayoutParams(new Gallery.LayoutParams(imageBitmap.getWidth(), imageBitmap.getHeight()));
                }
            }
        });

        // Not cached in memory yet, so a default image fills the slot until the callback arrives.
        if (cachedImage == null) {
            imageView.setImageResource(R.drawable.default_image);
            imageView.setLayoutParams(new Gallery.LayoutParams(s_width / 2, s_height / 2));
        } else {
            imageView.setImageBitmap(cachedImage);
            imageView.setLayoutParams(new Gallery.LayoutParams(cachedImage.getWidth(), cachedImage.getHeight()));
        }

        // The preferred Gallery item background
        imageView.setBackgroundResource(R.xml.img_bgframe);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setPadding(2, 2, 2, 2);


        return imageView;
    }


}
