/*
 * Decodes a bitmap from a URL's content stream. Because ImageLoader decodes twice, each load opens
 * and reads the URL twice.
 */
package com.github.belvetix.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public class WebLoader extends ImageLoader {

    private final String url;

    public WebLoader(String url) {
        this.url = url;
    }

    protected Bitmap loadBitmap(BitmapFactory.Options options) {
        Bitmap result = null;
        try {
            URL url = new URL(this.url);
            // A malformed URL, a failed cast or an I/O error all land in the catch below.
            InputStream content = (InputStream) url.getContent();
            
            result = BitmapFactory.decodeStream(content, null, options);
            
            content.close();

        } catch (Exception e) {
            // Errors are only printed, so callers see a null bitmap.
            System.out.println(e.getMessage());
        }
        
        
        return result;
    }
}
