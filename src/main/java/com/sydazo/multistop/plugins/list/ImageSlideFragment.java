package com.sydazo.multistop.plugins.list;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.sydazo.multistop.R;
import com.github.belvetix.images.FileAsyncLoader;
import com.github.belvetix.images.LoaderAdapter;

public class ImageSlideFragment extends Fragment {

    View view;
    Bitmap image;
    ImageInfo imageInfo;

    /**
     * imageInfo is set only here, and onCreateView depends on it. super keeps the arguments, so a
     * fragment that Android rebuilds gets them here again.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        imageInfo = (ImageInfo) args.getSerializable("image");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.image_slide, container, false);
        ImageView imageView = view.findViewById(R.id.image_slide_view);

        FileAsyncLoader imageLoader = new FileAsyncLoader(this.imageInfo.getUrl());
        imageLoader.setSize(getActivity().getResources().getInteger(R.integer.image_slide_size_int));
        // The click handler is attached only after a successful load, so images that fail to load
        // cannot be opened.
        imageLoader.setLoaderListener(new LoaderAdapter() {
            @Override
            public void onImageLoadedTo(ImageView[] imageViews, Bitmap image) {

                // Si la carga fue exitosa le asigno el evento para que abra la imagen en una actividad nueva
                imageViews[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExpandedImage(imageInfo.getUrl());
                    }
                });

            }
        });

        imageLoader.loadTo(imageView);

        return view;
    }

    /**
     * Opens ImageActivity with this slide's image URL.
     */
    private void showExpandedImage(String url) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ImageActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        if(null != image) {
            image.recycle();
        }

        super.onDestroy();
    }
}
