/*
 * Decodes a bitmap from a resource id in the given Resources. ImageLoader calls loadBitmap once to
 * read the bounds and again to decode with the chosen sample size.
 */
package com.github.belvetix.images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ResourceLoader extends ImageLoader {

    private final Resources resources;
    private final int resourceId;

    public ResourceLoader(Resources resources, int resourceId) {
        this.resources = resources;
        this.resourceId = resourceId;
    }

    protected Bitmap loadBitmap(BitmapFactory.Options options) {
        return BitmapFactory.decodeResource(this.resources, this.resourceId, options);
    }
}
