/*
 * Decodes a bitmap from a file path. ImageLoader calls loadBitmap twice per load: first for
 * bounds, then for the scaled decode.
 */
package com.github.belvetix.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FileLoader extends ImageLoader {

    private final String fileName;

    public FileLoader(String fileName) {
        this.fileName = fileName;
    }

    protected Bitmap loadBitmap(BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(this.fileName, options);
    }
}
