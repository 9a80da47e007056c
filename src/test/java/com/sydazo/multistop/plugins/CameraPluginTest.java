/*
 * Drives the camera plugin end to end. A plugin call starts CameraActivity for a result, the test
 * works its views, hands the result back to MainActivity, and reads the JSON answer from the
 * callback. JpegCamera replaces takePicture on the shadow camera so that a picture yields preset
 * JPEG bytes at once. startWithCamera switches the camera features the package manager reports.
 * One test saves a picture; the other covers the back key and a device without a camera.
 */
package com.sydazo.multistop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sydazo.multistop.App;
import com.sydazo.multistop.MainActivity;
import com.sydazo.multistop.R;
import com.sydazo.multistop.plugins.camera.CameraActivity;
import com.sydazo.multistop.plugins.camera.CameraPreview;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPluginTest.JpegCamera.class)
public class CameraPluginTest {

    /** Robolectric's camera, giving the JPEG bytes that a test sets when a picture is taken. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so the test sets it before the activity takes a picture, and every camera in the
         * run answers with the same bytes.
         */
        static byte[] jpeg;
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // Skips the shutter and raw callbacks and calls the JPEG callback at once, on the
            // calling thread.
            jpegCallback.onPictureTaken(jpeg, camera);
        }
    }

    /**
     * Reads CameraActivity's private camera field by reflection so a test can reach its shadow and
     * drive autofocus.
     */
    static Camera cameraOf(CameraActivity activity) throws Exception {
        Field field = CameraActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    static MainActivity startWithCamera(boolean camera) {
        MainActivity main = App.start();
        PackageManager pm = main.getPackageManager();
        // All three features follow the one flag, so the flash button and autofocus are either
        // both available or both absent.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, camera);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, camera);
        // Reports external storage as mounted before the activity runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return main;
    }

    @Test
    public void takesPictureSavedAsScaledJpeg() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The camera yields a 400×300 JPEG. The saved file is expected at 800×600, twice that size
        // in each direction.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JpegCamera.jpeg = jpeg.toByteArray();
        MainActivity main = startWithCamera(true);
        App.Callback callback = App.call(main, "CameraPlugin", "takePicture");
        CameraActivity camera = App.startedForResult(main, CameraActivity.class).get();

        FrameLayout preview = camera.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        // Tapping the preview must request autofocus. The next line completes it with success, so
        // the activity's focus handling finishes.
        preview.performClick();
        assertTrue(shadowOf(cameraOf(camera)).hasRequestedAutoFocus());
        shadowOf(cameraOf(camera)).invokeAutoFocusCallback(true, cameraOf(camera));

        View flash = camera.findViewById(R.id.toggleFlashlight_button);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        // The first tap on the flash button turns on torch mode and switches the icon to the
        // flash-off image.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraOf(camera).getParameters().getFlashMode());
        assertEquals(R.drawable.ic_action_flash_off, shadowOf(((android.widget.ImageButton) flash).getDrawable()).getCreatedFromResId());

        camera.findViewById(R.id.takePicture_button).performClick();
        // Taking a picture waits on another autofocus. Completing it leads to takePicture, which
        // JpegCamera answers at once, and the activity then finishes.
        shadowOf(cameraOf(camera)).invokeAutoFocusCallback(true, cameraOf(camera));
        assertTrue(camera.isFinishing());
        // Robolectric does not pass results between activities by itself, so App.returnResult
        // hands this one to MainActivity.
        App.returnResult(main, camera);

        PluginResult result = callback.last();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The message is a JSON string: "satisfactorio" tells success, and "datos.path" is the
        // saved file.
        JSONObject answer = new JSONObject(result.getMessage());
        assertTrue(answer.getBoolean("satisfactorio"));
        Bitmap saved = BitmapFactory.decodeFile(answer.getJSONObject("datos").getString("path"));
        assertEquals(800, saved.getWidth());
        assertEquals(600, saved.getHeight());
    }

    @Test
    public void backCancelsAndNoCameraFails() throws Exception {
        MainActivity main = startWithCamera(true);
        App.Callback cancelled = App.call(main, "CameraPlugin", "takePicture");
        CameraActivity camera = App.startedForResult(main, CameraActivity.class).get();
        // Pressing back finishes the activity as a cancel, and the answer's "satisfactorio" is
        // false.
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        App.returnResult(main, camera);
        assertFalse(new JSONObject(cancelled.last().getMessage()).getBoolean("satisfactorio"));

        main = startWithCamera(false);
        App.Callback failed = App.call(main, "CameraPlugin", "takePicture");
        // With no camera features, the activity still starts. Its result turns into an ERROR
        // status carrying a "descripcion".
        camera = App.startedForResult(main, CameraActivity.class).get();
        App.returnResult(main, camera);
        PluginResult result = failed.last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("No se ha podido localizar la cámara", new JSONObject(result.getMessage()).getString("descripcion"));
    }
}
