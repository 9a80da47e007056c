/*
 * Loads a bitmap synchronously and, when a size limit is set, downsamples it so that neither side
 * greatly exceeds that limit. Subclasses supply only loadBitmap(Options). load and loadTo both go
 * through the private two-pass decode: read the bounds, derive inSampleSize from the bounds and
 * the limit, then decode the pixels.
 */
package com.github.belvetix.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public abstract class ImageLoader {

    /**
     * Target edge length in pixels. 0 disables downsampling.
     */
    private int size = 0;

    public int getSize() {
        return size;
    }

    public ImageLoader setSize(int size) {
        
        if (size < 0) {
            this.size = 0;
        } else {
            this.size = size;
        }
        return this;
    }

    /**
     * Blocks until both decode passes finish. Returns null when the subclass decode fails.
     */
    public Bitmap load() {
        return this.loadBitmap();
    }

    public void loadTo(final ImageView view) {
        this.loadBitmapTo(new ImageView[]{view});
    }

    public void loadTo(final ImageView[] views) {
        this.loadBitmapTo(views);
    }

    protected void loadBitmapTo(final ImageView[] views) {
        Bitmap source = this.loadBitmap();
        setImageToViews(source, views);
    }

    abstract protected Bitmap loadBitmap(BitmapFactory.Options options);

    private Bitmap loadBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: the decoder fills outWidth and outHeight without allocating pixels,
        // and its return value is discarded. Non-positive bounds make getInSampleSize return 1.
        options.inJustDecodeBounds = true;
        this.loadBitmap(options);
        options.inSampleSize = getInSampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        return this.loadBitmap(options);
    }

    private int getInSampleSize(int width, int height) {
        int result = 1;
        if (this.size > 0 && (width > 0 || height > 0)) {
            // Ceiling of each side divided by size, keeping the larger. Example: a 1000x600 image
            // with size 300 gives sw 4 and sh 2, so the result is 4.
            int sw = (int) Math.ceil((double) width / this.size);
            int sh = (int) Math.ceil((double) height / this.size);
            result = (sw > sh ? sw : sh);
        }
        return result;
    }

    private void setImageToViews(final Bitmap source, final ImageView[] views) {
        // A null bitmap leaves the views untouched. A non-null one requires views to be non-null.
        if (source != null) {
            int length = views.length;
                
            for (int i = 0; i < length; i++) {
                views[i].setImageBitmap(source);
            }
        }
    }
}
