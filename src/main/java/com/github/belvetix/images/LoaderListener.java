/*
 * Callbacks that AsyncLoader posts on its handler thread, one per finished load.
 */
package com.github.belvetix.images;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface LoaderListener {

    void onImageLoaded(Bitmap image);

    void onImageLoadedTo(ImageView[] views, Bitmap image);

    void onLoadingImageError();
}
