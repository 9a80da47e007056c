/*
 * Runs an ImageLoader's blocking decode on a new thread and hands the result back through a
 * Handler bound to the thread that built this object. A load or loadTo call goes to start(), which
 * marks the instance running and starts a thread on run(). run() then takes one of three paths:
 * set the bitmap on the stored views, pass it to the listener, or report an error. Each path ends
 * in reset(), which clears the stored views and the running flag so the same instance can load
 * again.
 */
package com.github.belvetix.images;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

public abstract class AsyncLoader implements Runnable {

    private final ImageLoader loader;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the object must be built on
     * a thread with a Looper, and every posted delivery runs there.
     */
    private Handler handler = new Handler();
    private LoaderListener loaderListener = null;
    /**
     * Targets of the current loadTo call. When it is null, a successful load goes to the
     * listener's onImageLoaded instead.
     */
    private ImageView views[] = null;
    /**
     * Set by start() and cleared by reset() once the load has ended, delivered or not. load and
     * loadTo calls made while it is set are ignored.
     */
    private boolean isRunning = false;

    public AsyncLoader(ImageLoader loader) {
        this.loader = loader;
    }

    /**
     * Forwarded to the wrapped loader, where it limits the decoded size. Changing it during a
     * running load affects that load's decode.
     */
    public AsyncLoader setSize(int size) {
        this.loader.setSize(size);
        return this;
    }

    public int getSize() {
        return this.loader.getSize();
    }

    public AsyncLoader setLoaderListener(LoaderListener loaderListener) {
        this.loaderListener = loaderListener;
        return this;
    }

    public void removeLoaderListener() {
        this.loaderListener = null;
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    public void load() throws Exception {
        loadBitmap();
    }

    public void loadTo(final ImageView view) {
        this.loadBitmapTo(new ImageView[]{view});
    }

    public void loadTo(final ImageView[] views) {
        this.loadBitmapTo(views);
    }

    protected void loadBitmapTo(final ImageView[] views) {
        if (!isRunning) {
            this.views = views;
            start();
        }
    }

    protected void loadBitmap() throws Exception {
        if (!isRunning) {
            start();
        }
    }

    private void start() {
        isRunning = true;
        new Thread(this).start();
        
    }

    /**
     * Runs on the worker thread. A null bitmap is the only failure signal the loader gives.
     */
    public void run() {
        final Bitmap image = this.loader.load();
        
        if (image != null) {
            if (views != null) {
                this.postSetImageToViews(image);
            } else {
                this.postOnImageLoaded(image);
            }
        } else {
            this.postOnLoadingImageError();
        }
    }

    /**
     * Views may only be touched on the handler's thread. reset runs after setImageToViews, so the
     * listener still receives the non-null views array.
     */
    private void postSetImageToViews(final Bitmap image) {
        this.handler.post(new Runnable() {

            public void run() {
                setImageToViews(image);
                reset();
            }
        });
    }

    private void setImageToViews(final Bitmap image) {
        
        if (this.views != null) {
            for (int i = 0; i < this.views.length; i++) {
                this.views[i].setImageBitmap(image);
            }
        }

        if (this.loaderListener != null) {
            this.loaderListener.onImageLoadedTo(this.views, image);
        }
    }

    private void postOnImageLoaded(final Bitmap image) {
        // With no listener there is nothing to deliver, so the instance is freed straight away on
        // the worker thread without posting.
        if (loaderListener == null) {
            reset();
            return;
        }
        this.handler.post(new Runnable() {

            public void run() {
                loaderListener.onImageLoaded(image);
                reset();
            }
        });
    }

    private void postOnLoadingImageError() {
        if (loaderListener == null) {
            reset();
            return;
        }
        this.handler.post(new Runnable() {

            public void run() {
                loaderListener.onLoadingImageError();
                reset();
            }
        });
    }

    private void reset() {
        views = null;
        isRunning = false;
    }
}
