/*
 * Shows one image across the full screen, loaded by FileLoader from the "url" extra that
 * ImageSlideFragment passes when a slide is tapped.
 */
package com.sydazo.multistop.plugins.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.sydazo.multistop.R;
import com.github.belvetix.images.FileLoader;

public class ImageActivity extends Activity {

    Bitmap image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_screen);

        if (null != image) {
            image.recycle();
        }

        int width = this.getWindowManager().getDefaultDisplay().getWidth();
        int height = this.getWindowManager().getDefaultDisplay().getHeight();
        FileLoader imageLoader = new FileLoader(getIntent().getStringExtra("url"));
        // The longer screen side is passed as the size. For example, a 1080x2340 screen gives
        // 2340.
        imageLoader.setSize(width > height ? width : height);
        imageLoader.loadTo((ImageView) findViewById(R.id.image_to_display));
    }

    @Override
    protected void onDestroy() {
        if (null != image) {
            image.recycle();
        }

        super.onDestroy();
    }
}
