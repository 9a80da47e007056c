/*
 * Runs a camera screen that takes one photo and shrinks it so that neither side exceeds 800
 * pixels. It saves the photo as a JPEG in Global's pictures directory and returns a JSON string in
 * the "resultado" extra. onResume opens the camera and sizes the preview. onPause and sendResult
 * release it. A shutter tap hides the button, autofocuses first when the device supports it, and
 * then pictureCallback saves the file. Each path that ends the screen sets result (and resultCode
 * on failure) before calling sendResult, which passes both to setResult and finishes.
 */
package com.sydazo.multistop.plugins.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sydazo.multistop.Global;
import com.sydazo.multistop.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CameraActivity extends Activity {

    /**
     * Upper bound in pixels for both sides of the saved image. saveImage uses the smaller of the
     * two scale factors, so the longer side lands exactly on this value, and smaller photos are
     * enlarged to it.
     */
    private static final int MAX_IMAGE_SIZE = 800;

    // Variables que mantienen el resultado de la acción
    private int resultCode = RESULT_OK;
    /**
     * Intent holding the JSON extra. It stays null until a path builds it with createResult, and
     * sendResult passes whatever it holds.
     */
    private Intent result = null;

    /**
     * Null whenever the camera is not open. stopCamera sets it back to null, and takePicture
     * checks it before doing anything.
     */
    private Camera camera = null;
    private CameraPreview preview = null;
    private boolean autoFocusAvailable = false;
    /**
     * Set before each autoFocus call and cleared in both focus callbacks, so a tap cannot start a
     * second focus while one is pending.
     */
    private boolean cameraFocusing = false;
    /**
     * True while a capture is running. It blocks tap-to-focus and the back key so that the pending
     * picture callback is what ends the screen.
     */
    private boolean actionsDisabled = false;
    /**
     * Mirrors the torch state so that toggleFlashLight knows which mode to set next.
     */
    private boolean flashlightOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        FrameLayout previewLayout = findViewById(R.id.camera_preview);

        // Asigna el evento que maneja el enfoque automático al hacer un click en la vista previa
        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap-to-focus runs only when auto focus is supported, no focus is pending and no
                // capture is running. The preview check avoids calling into a camera that
                // stopCamera has already released.
                if (autoFocusAvailable && !cameraFocusing && !actionsDisabled) {
                    if (null != preview && preview.isEnabled()) {
                        cameraFocusing = true;
                        camera.autoFocus(autoFocusCallback);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Cada vez que regresamos al control de la cámara, se genera una nueva imagen para mostar
        // en la vista previa.
        try {
            // The camera is opened again on every resume because onPause released it. Any
            // exception ends the screen through cancelPicture.
            initializeCamera(this);
        } catch (Exception e) {
            e.printStackTrace();
            cancelPicture();
        }
    }

    @Override
    protected void onPause() {

        if (null != camera) {
            // Releasing the camera here lets other apps open it. The sleep then holds the main
            // thread for one second before pausing completes.
            stopCamera();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        super.onPause();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed. Outside a capture it cancels with a failure result, and during
        // a capture it is ignored. super is not called, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!actionsDisabled) {
                cancelPicture();
            }

            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /************/
    /* Eventing */
    /************/

    private AutoFocusCallback autoFocusTakePictureCallback = new AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {

            // Después de que el firmware determina si el enfoque fue o no completado
            // correctamente se invoca este callback
            camera.cancelAutoFocus();
            // The picture is taken whatever the focus outcome was, so a failed focus still
            // produces a photo.
            cameraFocusing = false;
            camera.takePicture(null, null, pictureCallback);
        }
    };

    private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {

            // Después de que el firmware determina si el enfoque fue o no completado
            // correctamente se invoca este callback
            camera.cancelAutoFocus();
            // Clearing the flag lets the next tap on the preview start a new focus.
            cameraFocusing = false;
        }
    };

    private PictureCallback pictureCallback = new PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    // The file is named with the current time in milliseconds. The same name goes
                    // into the returned path below.
                    String defaultName = (new Date()).getTime() + ".jpg";
                    saveImage(data, defaultName);

                    // genera el objecto con la ruta del archivo
                    JSONObject json = new JSONObject();
                    // The returned path joins the same directory string and name that saveImage
                    // writes to.
                    json.put("path", Global.getPicturesDirectory(CameraActivity.this.getApplicationContext()) + defaultName);
                    // establecer el resultado obtenido
                    result = createResult(true, "El archivo de imagen se ha generado correctamente.", json);
                } catch (Exception e) {
                    // Any failure while saving or building the JSON turns the outcome into a
                    // cancel that carries the exception message.
                    resultCode = RESULT_CANCELED;
                    result = createResult(false, "No se ha podido generar el archivo de la imagen. " + e.getMessage(), null);
                }
            } else {
                resultCode = RESULT_CANCELED;
                result = createResult(false, "No fué posible generar la imagen. El dipositivo de almacenamiento no está disponible o está protegido contra escritura.", null);
            }

            // Every outcome reaches sendResult, so the screen closes after exactly one capture
            // attempt.
            sendResult();
        }
    };

    public void cancelPicture() {

        // resultCode is left as it is. The false "satisfactorio" flag in the extra reports the
        // cancel.
        result = createResult(false, "Se ha cancelado la fotografía", null);
        sendResult();
    }

    /**********************/
    /* Funciones de imagen*/
    /**********************/

    private void saveImage(byte[] imageBuffer, String defaultName) throws Exception {

        // Verifica que el directorio de almacenamiento de imágenes exista
        verifyDirectory(Global.getPicturesDirectory(getApplicationContext()));

        // Decodifica el buffer en un bitmap en memoria
        Bitmap originalBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
        // With a 1920x1080 photo the factors are 0.4167 and 0.7407, so the scale is 0.4167 and the
        // output is 800x450. A 640x480 photo gets 1.25 and becomes 800x600.
        float scale = Math.min((float) MAX_IMAGE_SIZE / originalBitmap.getWidth(), (float) MAX_IMAGE_SIZE / originalBitmap.getHeight());
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, Math.round(originalBitmap.getWidth() * scale), Math.round(originalBitmap.getHeight() * scale), true);
        // The full-size bitmap is recycled right after scaling, so only the small copy stays in
        // memory during compression.
        originalBitmap.recycle();

        // Verifica que el redimensionamiento de la jpgura original se haya ejecutado correctamente
        if (null == scaledBitmap) {
            throw new Exception("Ocurrió un error al redimensionar la imagen");
        }

        // Crea el objeto donde se almacenara el archivo de la imagen
        File image = new File(Global.getPicturesDirectory(getApplicationContext()), defaultName);
        // FileOutputStream truncates an existing file with the same name.
        FileOutputStream output = new FileOutputStream(image);
        try {
            // JPEG quality 80. A false return becomes an exception, which pictureCallback reports
            // as a failure.
            if (!scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)) {
                throw new Exception("Ocurrió un error al intentar comprimir la imagen.");
            }
        } finally {
            // Runs even when compress fails, so the stream is closed and the bitmap freed before
            // the exception propagates.
            output.close();
            scaledBitmap.recycle();
        }
    }

    private void verifyDirectory(String directory) throws Exception {

        File folder = new File(directory);
        // The directory is created only when it is missing. A failed mkdirs throws, which stops
        // the save.
        if (!folder.exists() && !folder.mkdirs())
            throw new Exception("No se ha podido generar el directorio para las imágenes");
    }

    private Intent createResult(boolean status, String description, JSONObject data) {

        JSONObject jsonResult = new JSONObject();
        try {
            // Keys read by the caller. A JSONException is swallowed, so the extra is still a JSON
            // string, possibly without these keys.
            jsonResult.put("satisfactorio", status);
            jsonResult.put("descripcion", description);
            if (null != data) {
                jsonResult.put("datos", data);
            }
        } catch (Exception e) {
            // omite la exception
        }

        Intent result = new Intent();
        result.putExtra("resultado", jsonResult.toString());

        return result;
    }

    private void sendResult() {

        try {
            // A failure while stopping is only logged, so setResult and finish always run.
            stopCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setResult(resultCode, result);
        finish();
    }

    /**************/
    /* Peticiones */
    /**************/

    public void toggleFlashLight(View buttonImage) {

        // proceso exclusivo para los dispositivos que con linterna del dispositivo
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

            // Assumes the camera is open. The icon is set to the action the next tap will perform.
            ImageButton button = (ImageButton) buttonImage;
            Parameters params = camera.getParameters();
            if (flashlightOn) {
                params.setFlashMode(Parameters.FLASH_MODE_OFF);
                button.setImageResource(R.drawable.ic_action_flash_on);
            } else {
                params.setFlashMode(Parameters.FLASH_MODE_TORCH);
                button.setImageResource(R.drawable.ic_action_flash_off);
            }

            camera.setParameters(params);
            // The flag flips only after setParameters returns, so a throwing call leaves it
            // matching the old mode.
            flashlightOn = !flashlightOn;
        }
    }

    public void takePicture(View click) {
        // Ignored while the camera is closed. Actions stay disabled until a callback ends the
        // screen.
        if (null != camera) {

            // bloquea la captura multiple de fotografias
            disableActions();

            // obliga a fotografiar con el motor de enfoque automático
            if (autoFocusAvailable) {
                cameraFocusing = true;
                // Focus runs first, and autoFocusTakePictureCallback then takes the picture.
                camera.autoFocus(autoFocusTakePictureCallback);
            } else {
                camera.takePicture(null, null, pictureCallback);
            }
        }
    }

    /******************/
    /* Administración */
    /******************/

    public void disableActions() {

        // Hides the shutter and makes it unclickable, which also gates tap-to-focus and the back
        // key through actionsDisabled.
        actionsDisabled = true;
        ImageButton picButton = findViewById(R.id.takePicture_button);
        picButton.setVisibility(View.INVISIBLE);
        picButton.setClickable(false);
    }

    public void enableActions() {

        // Reverses disableActions. stopCamera calls it after teardown.
        actionsDisabled = false;
        ImageButton picButton = findViewById(R.id.takePicture_button);
        picButton.setVisibility(View.VISIBLE);
        picButton.setClickable(true);
    }

    /***************/
    /* Inicialize  */
    /***************/

    private void initializeCamera(Context context) {

        // Without the camera feature the screen ends at once with a failure result.
        if (checkCamera(context)) {
            startCamera(context);
        } else {
            // informa al usuario que será necesario conectar una cámara
            resultCode = RESULT_CANCELED;
            result = createResult(false, "No se ha podido localizar la cámara", null);
            sendResult();
        }
    }

    private void startCamera(Context context) {

        // getCamera returns null when Camera.open throws, after showing the error in a toast.
        camera = getCamera(context);
        if (null == camera) {

            resultCode = RESULT_CANCELED;
            result = createResult(false,"No se ha podido obtener acceso a la cámara", null);
            sendResult();

            return;
        }

        // Ajusta la resolución
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int screenW = size.x;
        int screenH = size.y;

        Parameters cameraParams = camera.getParameters();

        // Verifica si el dispositivo posee un motor de autoenfoque
        List<String> focusModes = cameraParams.getSupportedFocusModes();
        // Auto focus is used only when FOCUS_MODE_AUTO is listed. A null list counts as
        // unsupported.
        autoFocusAvailable = focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_AUTO);

        View flashlightButton = findViewById(R.id.toggleFlashlight_button);
        List<String> flashModes = cameraParams.getSupportedFlashModes();
        // The flash button is hidden when there are no modes or the only mode is "off".
        if (null == flashModes || flashModes.isEmpty() || (flashModes.size() == 1 && flashModes.get(0).equals(Parameters.FLASH_MODE_OFF))) {
            flashlightButton.setVisibility(View.GONE);
        } else {
            flashlightButton.setVisibility(View.VISIBLE);
        }
        
        // Seleccionamos la resolución más alta para el preview
        float previewAspectRatio = 0;
        Size previewSize = null;
        List<Size> previewSizes = cameraParams.getSupportedPreviewSizes();
        for (Size candidate : previewSizes) {
            // Keeps the widest preview size. On equal widths the first one listed wins.
            if (null == previewSize || candidate.width > previewSize.width) {
                previewSize = candidate;
            }
        }

        // For example, a 1920x1080 preview gives 1.7778, and picture sizes are matched against
        // this value.
        previewAspectRatio = (float)previewSize.width / previewSize.height;

        // Asociamos el mayor aspecto ratio con la mayor resoliución de fotografía.
        Size highestResolution16_9 = null; // Alta resolución (hasta 2000 de ancho) con el mismo aspecto ratio que la previsualización
        Size highestResolutionPhoto = null; // Alta resolución con el mismo aspecto ratio que la previsualización
        Size kindaHighestResolution = null; // Alta resolución (hasta 2000 de ancho) con cualquier aspecto ratio
        List<Size> photoSizes = cameraParams.getSupportedPictureSizes();

        for (Size photoSize : photoSizes) {
            float photoAspectRatio = (float)photoSize.width / photoSize.height;
            // Exact float equality, so only sizes whose ratio computes to the same float match.
            // For example, 4000x2250 matches 1920x1080.
            if (photoAspectRatio == previewAspectRatio) {
                if (null == highestResolutionPhoto || highestResolutionPhoto.width < photoSize.width) {
                    highestResolutionPhoto = photoSize;
                }
                // Las fotográfias demasiado enormes consumen memoria y no deberían ser apoyadas
                if (photoSize.width <= 2000 && (null == highestResolution16_9 || highestResolution16_9.width < photoSize.width)) {
                    highestResolution16_9 = photoSize;
                }
            }
            // Las fotográfias demasiado enormes consumen memoria y no deberían ser apoyadas
            if (photoSize.width <= 2000 && (null == kindaHighestResolution || kindaHighestResolution.width < photoSize.width)) {
                kindaHighestResolution = photoSize;
            }
        }

        // The picture size is chosen in this order: the same ratio up to 2000 wide, then the same
        // ratio at any width, then any ratio up to 2000 wide. With a 1920x1080 preview and sizes
        // 4000x2250, 1280x720 and 1600x1200, the choice is 1280x720.
        Size highestResolution = highestResolution16_9 != null ? highestResolution16_9 : highestResolutionPhoto != null ? highestResolutionPhoto : kindaHighestResolution;
        cameraParams.setPictureSize(highestResolution.width, highestResolution.height);
        cameraParams.setPreviewSize(previewSize.width, previewSize.height);

        camera.setParameters(cameraParams);

        FrameLayout previewLayout = findViewById(R.id.camera_preview);
        int previewOriginalW = previewSize.width;
        int previewOriginalH = previewSize.height;
        // The preview width at full screen height. For a 1920x1080 preview on a 1080x2340 screen,
        // this is 4160, which is wider than the screen, so the layout becomes 1080x607. On a
        // 2340x1080 screen it is 1920, which fits, so the layout becomes 1920x1080.
        int scaleW = previewOriginalW * screenH / previewOriginalH;
        LinearLayout.LayoutParams layoutParams = null;
        if(scaleW > screenW) {
            // La vista previa escalada excede el ancho de la pantalla, se ajusta al ancho
            layoutParams = new LinearLayout.LayoutParams(screenW, previewOriginalH * screenW / previewOriginalW);
        } else {
            layoutParams = new LinearLayout.LayoutParams(scaleW, screenH);
        }

        previewLayout.setLayoutParams(layoutParams);
        // The preview view is created only after the parameters are applied, so it uses the chosen
        // preview size.
        preview = new CameraPreview(context, camera);
        previewLayout.addView(preview);
    }

    private void stopCamera() {

        // Actions are disabled during teardown and enabled again at the end, so the shutter is
        // visible after stopCamera returns.
        disableActions();

        if (null != camera) {
            // The preview is stopped before release. Nulling camera makes later stopCamera calls
            // and the onPause check skip the teardown.
            camera.stopPreview();
            camera.release();
            camera = null;

            FrameLayout previewLayout = findViewById(R.id.camera_preview);
            // The old preview view is removed, so the next startCamera adds a fresh one instead of
            // stacking views.
            previewLayout.removeView(preview);
            preview = null;
        }

        enableActions();
    }

    private boolean checkCamera(Context context) {

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private Camera getCamera(Context context) {

        Camera camera = null;
        try {
            // Camera.open with no argument opens the first back-facing camera and returns null if
            // the device has none.
            camera = Camera.open();
        } catch (Exception e) {
            toast(context, e.getMessage());
        }

        return camera;
    }

    /********/
    /* Util */
    /********/

    private void toast(Context context, String message) {
        // The toast is shown on this activity, not on the context argument.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
