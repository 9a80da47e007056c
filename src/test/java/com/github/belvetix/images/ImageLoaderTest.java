/*
 * Exercises the image loaders under Robolectric: a file loader with and without shrinking,
 * resource loaders run directly and asynchronously, and a web loader fed by a local HTTP server.
 * It also covers a file loader that fails and then succeeds once the file exists. Listener records
 * what the asynchronous loaders deliver and checks that the delivery runs on the main looper. Its
 * await pumps that looper until something arrives.
 */
package com.github.belvetix.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import com.sun.net.httpserver.HttpServer;
import com.sydazo.multistop.App;
import com.sydazo.multistop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG bytes. The quality value is ignored for
     * PNG, which is lossless.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Keeps what an AsyncLoader delivers, and on which thread. */
    static class Listener extends LoaderAdapter {
        /**
         * Holds the delivered bitmap, the views array, or the string "error", in the order they
         * came. The tests read only the first entry.
         */
        final List<Object> events = new ArrayList<>();

        @Override
        public void onImageLoaded(Bitmap image) {
            events.add(image);
            // The callback runs while App.idle drains the looper, so a failed assertion here
            // surfaces in the test through await.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
        }

        @Override
        public void onImageLoadedTo(ImageView[] views, Bitmap image) {
            events.add(views);
            assertSame(Looper.getMainLooper(), Looper.myLooper());
        }

        @Override
        public void onLoadingImageError() {
            events.add("error");
        }

        /**
         * Polls up to 250 times with 20 ms sleeps, about five seconds, idling the main looper each
         * round so posted callbacks can run. If nothing arrived, events.get(0) throws and the test
         * fails.
         */
        Object await() throws InterruptedException {
            for (int i = 0; i < 250 && events.isEmpty(); i++) {
                Thread.sleep(20);
                App.idle();
            }
            return events.get(0);
        }
    }

    @Test
    public void loadersLoadFromFileResourceAndWebAndShrink() throws Exception {
        // As on Android, a file that holds no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(1000, 600));
        }
        ImageView view = new ImageView(context);
        // Shrinking to 200 keeps the aspect ratio: a 1000×600 image becomes 200 wide and 600 × 200
        // / 1000 = 120 high, as asserted below.
        new FileLoader(file.getPath()).setSize(200).loadTo(view);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(120, shown.getHeight());
        // Without setSize, the file loads at its full 1000-pixel width.
        assertEquals(1000, new FileLoader(file.getPath()).load().getWidth());

        assertEquals(48, new ResourceLoader(context.getResources(), R.drawable.ic_action_flash_on).load().getWidth());
        Listener fromResource = new Listener();
        new ResourceAsyncLoader(context.getResources(), R.drawable.ic_action_flash_on).setSize(20).setLoaderListener(fromResource).load();
        // The resource is 48 wide and the request is 20, yet 16 is expected, so the result is not
        // scaled to exactly the requested size.
        assertEquals(16, ((Bitmap) fromResource.await()).getWidth());

        // Port 0 lets the system pick a free port, which getAddress reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", exchange -> {
            byte[] body = png(30, 40);
            // Android hands any type to getContent() as a stream; the JVM under the tests has its own
            // handlers for image/* types, so the image goes as bytes.
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ImageView[] views = {new ImageView(context), new ImageView(context)};
            Listener fromWeb = new Listener();
            // The listener gets back the very same array. Checking views[1] shows the 30×40 image
            // reaches every view, not only the first.
            new WebAsyncLoader("http://127.0.0.1:" + server.getAddress().getPort() + "/img.png").setLoaderListener(fromWeb).loadTo(views);
            assertSame(views, fromWeb.await());
            assertEquals(40, ((BitmapDrawable) views[1].getDrawable()).getBitmap().getHeight());
        } finally {
            // Runs in finally so the server stops even when an assertion fails. A delay of 0 stops
            // it at once.
            server.stop(0);
        }

        ImageView untouched = new ImageView(context);
        File later = new File(context.getCacheDir(), "later.png");
        // later.png does not exist yet. This loader has no listener, so the test can only poll
        // getIsRunning until the failed run ends.
        AsyncLoader quiet = new FileAsyncLoader(later.getPath());
        quiet.loadTo(untouched);
        for (int i = 0; i < 250 && quiet.getIsRunning(); i++) Thread.sleep(20);
        assertFalse(quiet.getIsRunning());
        Listener missing = new Listener();
        AsyncLoader retried = new FileAsyncLoader(later.getPath()).setLoaderListener(missing);
        retried.loadTo(untouched);
        assertEquals("error", missing.await());
        // A failed load leaves the view without any drawable.
        assertNull(untouched.getDrawable());
        // A failed load ends the run, so the same loader loads once the file is there.
        try (FileOutputStream out = new FileOutputStream(later)) {
            out.write(png(10, 10));
        }
        // Clearing the events makes await wait for the new delivery instead of returning the
        // earlier "error".
        missing.events.clear();
        retried.loadTo(untouched);
        assertTrue(missing.await() instanceof ImageView[]);
        assertEquals(10, ((BitmapDrawable) untouched.getDrawable()).getBitmap().getWidth());
        // A negative size is stored as 0.
        assertTrue(new FileLoader("none.png").setSize(-5).getSize() == 0);
    }
}
