/*
 * No-op LoaderListener, so a caller can override only the callbacks it needs.
 */
package com.github.belvetix.images;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class LoaderAdapter implements LoaderListener {

    public void onImageLoaded(Bitmap image) {
    }

    public void onImageLoadedTo(ImageView[] views, Bitmap image) {
    }

    public void onLoadingImageError() {
    }
}
