/*
 * Bridges JavaScript calls from a Cordova web view to native Android features: soft keyboard
 * control, HTTP GET and POST through the Util helpers, runtime permission checks and requests, a
 * single fused location fix, and barcode scanning through external or bundled scanner activities.
 * execute routes each action name to one handler. Keyboard, permission-check and invalid-action
 * calls answer at once, HTTP calls answer from an AsyncTask worker, and location, permission
 * requests and scans answer later from framework callbacks. Those deferred answers reach their
 * caller through fields holding the waiting CallbackContext, so each such field is set before the
 * framework can call back. Most replies are JSON objects built by createResult, and many failures
 * arrive through success with satisfactorio false rather than through error.
 */
package com.sydazo.multistop.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sydazo.multistop.HttpParam;
import com.sydazo.multistop.HttpResult;
import com.sydazo.multistop.Util;
import com.sydazo.multistop.plugins.scanner.DatalogicActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilPlugin extends CordovaPlugin {

    /**
     * Action names that the JavaScript side passes to exec; execute compares them with equals, so
     * matching is case-sensitive.
     */
    private static final String ACTION_SHOW_KEYBOARD = "showKeyboard";
    private static final String ACTION_HIDE_KEYBOARD = "hideKeyboard";
    private static final String ACTION_HTTP_GET = "httpGet";
    private static final String ACTION_HTTP_POST = "httpPost";
    private static final String ACTION_INVOKE_FEATURE = "invoke";
    private static final String ACTION_CHECK_PERMISSION = "checkPermission";
    private static final String ACTION_REQUEST_PERMISSION = "requestPermission";
    private static final String ACTION_GET_LOCATION = "getLocation";

    /**
     * Millisecond defaults used when the caller omits the timeout arguments: 10 * 1000 gives ten
     * seconds to connect and 2 * 60 * 1000 gives two minutes to read.
     */
    private static final int HTTP_REQUEST_DEFAULT_CONNECT_TIMEOUT = 10 * 1000;
    private static final int HTTP_REQUEST_DEFAULT_READ_TIMEOUT = 2 * 60 * 1000;

    /**
     * Values accepted as the first argument of the invoke action and matched by the switch in
     * invoke; any other non-empty name gets a not-supported reply.
     */
    private static final String FEATURE_DATALOGIC_AXIST_BARCODE_SCANNER = "datalogicAxistBarcodeScanner";
    private static final String FEATURE_DOLPHIN_BLACK_BARCODE_SCANNER = "dolphinBlackBarcodeScanner";

    /**
     * Extra keys read from the scanner's result intent when it returns RESULT_OK.
     */
    private static final String DEFAULT_BARCODE_SCANNER_DATA_EXTRA = "SCAN_RESULT";
    private static final String DEFAULT_BARCODE_SCANNER_FORMAT_EXTRA = "SCAN_RESULT_FORMAT";

    /**
     * Request codes handed to the framework; the two scanner codes must differ so that
     * onActivityResult can route each result to the handler that knows its extras.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final int DOLPHIN_BLACK_BARCODE_SCANNER_CODE = 101;
    private static final int DATALOGIC_AXIST_BARCODE_SCANNER_CODE = 102;

    /**
     * A single slot shared by both scanners. A new scan replaces the stored context, and the next
     * scanner result goes to whichever was stored last.
     */
    private CallbackContext mCallbackContext;
    /** The requestPermission call that waits for its answer. */
    private CallbackContext permissionCallbackContext;

    /**
     * Returns true for every action, so Cordova never reports an unknown action itself; unknown
     * names get an error carrying satisfactorio false instead. A missing required argument makes
     * getString or getJSONObject throw JSONException, which propagates to Cordova. optInt falls
     * back to the default timeouts when an index is absent or cannot be read as a number.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_SHOW_KEYBOARD.equals(action)) {
            showKeyBoard(callbackContext);
        } else if (ACTION_HIDE_KEYBOARD.equals(action)) {
            hideKeyBoard(callbackContext);
        } else if (ACTION_HTTP_POST.equals(action)) {
            httpPOST(callbackContext, args.getString(0), args.getJSONObject(1), args.optInt(2, HTTP_REQUEST_DEFAULT_CONNECT_TIMEOUT), args.optInt(3, HTTP_REQUEST_DEFAULT_READ_TIMEOUT));
        } else if (ACTION_HTTP_GET.equals(action)) {
            httpGET(callbackContext, args.getString(0), args.optInt(2, HTTP_REQUEST_DEFAULT_CONNECT_TIMEOUT), args.optInt(3, HTTP_REQUEST_DEFAULT_READ_TIMEOUT));
        } else if (ACTION_INVOKE_FEATURE.equals(action)) {
            // optString yields an empty string when index 0 is missing, which invoke then answers
            // with its no-feature reply.
            invoke(callbackContext, args.optString(0));
        } else if (ACTION_CHECK_PERMISSION.equals(action)) {
            checkPermission(callbackContext, args.getString(0));
        } else if (ACTION_REQUEST_PERMISSION.equals(action)) {
            requestPermission(callbackContext, args.getString(0));
        } else if (ACTION_GET_LOCATION.equals(action)) {
            getLocation(callbackContext);
        } else {
            callbackContext.error(createResult(false, "Acción no válida"));
        }

        return true;
    }

    /**
     * The connection callbacks read this field when they run rather than a captured copy, so they
     * act on whichever client was stored last.
     */
    GoogleApiClient mGoogleApiClient = null;
    /**
     * Each call builds a fresh client and replaces the field. The listener keeps the client it was
     * registered on, and disconnects that one when a fix arrives.
     */
    private void getLocation(final CallbackContext callbackContext) {
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

            // Requests high-accuracy updates with a 10 second interval and a 5 second fastest
            // interval; because the listener unregisters on its first fix, one location normally
            // answers the call.
            private void requestLocationUpdates() {
                final GoogleApiClient client = mGoogleApiClient;
                LocationRequest request = new LocationRequest();
                request.setInterval(10000);
                request.setFastestInterval(5000);
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationServices.FusedLocationApi.requestLocationUpdates(client, request, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {

                        // Updates are removed and the client disconnected before the reply is
                        // built, so later fixes do not reach an already answered callback; the
                        // isConnected check skips this when the client is already gone.
                        if (client.isConnected()) {
                            LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
                            client.disconnect();
                        }

                        if (location != null) {

                            try {
                                // Units follow the Location API: latitud and longitud in degrees,
                                // precision in meters, tiempo in milliseconds since the epoch,
                                // velocidad in meters per second.
                                callbackContext.success(
                                        new JSONObject().put("latitud", location.getLatitude())
                                                .put("longitud", location.getLongitude())
                                                .put("precision", location.getAccuracy())
                                                .put("tiempo", location.getTime())
                                                .put("velocidad", location.getSpeed())
                                                .put("esSimulada", isMockLocation(location))
                                );

                            } catch (JSONException e) {
                                callbackContext.error("JSON Exception");
                                e.printStackTrace();
                            }
                        } else {
                            callbackContext.error("");
                        }
                    }
                });
            }
            @Override
            public void onConnected(Bundle bundle) {
                try {
                    // Any exception from registering, such as the SecurityException thrown when
                    // location permission is missing, disconnects the client and reports the
                    // exception message as an error.
                    requestLocationUpdates();
                } catch (Exception ex) {
                    mGoogleApiClient.disconnect();
                    callbackContext.error(ex.getMessage());
                }
            }

            @Override
            public void onConnectionSuspended(int cause) {
                // Reconnecting triggers onConnected again, which registers a fresh location
                // request on the reconnected client.
                mGoogleApiClient.connect();
            }
        };

        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // The failure answers with an empty error message, and the client is not retried.
                callbackContext.error("");
            }
        };

        // The client is bound to the Cordova activity and connects asynchronously; no answer is
        // sent until one of the callbacks above runs.
        mGoogleApiClient = new GoogleApiClient.Builder(cordova.getActivity())
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * A null location yields false instead of calling isFromMockProvider.
     */
    private static boolean isMockLocation(Location loc) {

        return loc != null && loc.isFromMockProvider();
    }

    /**
     * The argument is the bare permission name with "android.permission." prepended, so "CAMERA"
     * is checked as android.permission.CAMERA. Success carries no payload and a missing permission
     * answers with an empty error.
     */
    private void checkPermission(CallbackContext callbackContext, String permission) {

        String androidPermission = "android.permission." + permission;

        if (cordova.hasPermission(androidPermission)) {
            callbackContext.success();
        } else {
            callbackContext.error("");
        }
    }

    /**
     * The context is stored before the request starts because the answer arrives later in
     * onRequestPermissionResult; the same prefix rule as checkPermission applies.
     */
    private void requestPermission(CallbackContext callbackContext, String permission) {

        String androidPermission = "android.permission." + permission;
        permissionCallbackContext = callbackContext;
        cordova.requestPermission(this, PERMISSION_REQUEST_CODE, androidPermission);

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        // Any denied entry fails the whole request, and so does an interrupted request, whose
        // grantResults array is empty. The request code is not checked.
        if (grantResults.length == 0) {
            permissionCallbackContext.error("");
            return;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                permissionCallbackContext.error("");
                return;
            }
        }

        // Reached only when every entry in grantResults is granted.
        permissionCallbackContext.success();
    }

    /**
     * Sends two show requests against the root content view, one with SHOW_IMPLICIT and one with
     * flags 0, then answers success without checking the boolean either call returns.
     */
    private void showKeyBoard(CallbackContext callbackContext) {
        View view = cordova.getActivity().findViewById(android.R.id.content);
        ((InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        ((InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
        callbackContext.success(createResult(true, ""));
    }

    /**
     * Hiding goes through the content view's window token, so it acts on the keyboard for that
     * window whichever view inside it has focus.
     */
    private void hideKeyBoard(CallbackContext callbackContext) {
        View view = cordova.getActivity().findViewById(android.R.id.content);
        ((InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        callbackContext.success(createResult(true, ""));
    }

    /**
     * False when there is no active network or the active one is not connected; both HTTP handlers
     * use it to reply before starting any request.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Turns a Util HttpResult into the reply shape: an error result keeps only its
     * errorDescription, while a normal one adds body, status code, content type and content length
     * beside satisfactorio true. A JSONException while adding fields becomes a failure reply with
     * the exception message appended.
     */
    private JSONObject createHttpResult(HttpResult result) {

        try {
            if (result.isError) {
                return createResult(false, result.errorDescription);
            } else {
                return createResult(true, "Correcto")
                        .put("responseBody", result.body)
                        .put("statusCode", result.statusCode)
                        .put("contentType", result.contentType)
                        .put("contentLength", result.contentLength);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
            return createResult(false, "Error al procesar la respuesta del servicio. " + ex.getMessage());
        }
    }

    /**
     * Flattens the parameter object into HttpParam pairs with optString, so nested objects and
     * numbers are sent in their string form. AsyncTask.execute uses the serial executor, so HTTP
     * calls from this plugin run one after another off the main thread.
     */
    private void httpPOST(final CallbackContext callbackContext, final String url, final JSONObject params, final int connectTimeout, final int readTimeout) {

        if (!isNetworkAvailable()) {
            // No connection is answered through success with satisfactorio false, not through
            // error, so JavaScript must inspect the flag.
            callbackContext.success(createResult(false, "El dispositivo no se encuentra conectado a la red."));
            return;
        }

        final List<HttpParam> paramsList = new ArrayList<HttpParam>();
        Iterator<String> iterator = params.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            paramsList.add(new HttpParam(key, params.optString(key)));
        }

        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {

                try {

                    HttpResult result = Util.httpPost(url, paramsList, connectTimeout, readTimeout);
                    // The reply is sent from inside doInBackground; the Integer it returns is
                    // unused. Exceptions are also delivered through success with satisfactorio
                    // false.
                    callbackContext.success(createHttpResult(result));

                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.success(createResult(false, ex.getMessage()));
                }

                return 0;
            }
        }.execute();

    }

    /**
     * Follows the same flow as httpPOST, without request parameters.
     */
    private void httpGET(final CallbackContext callbackContext, final String url, final int connectTimeout, final int readTimeout) {

        if (!isNetworkAvailable()) {
            callbackContext.success(createResult(false, "El dispositivo no se encuentra conectado a la red."));
            return;
        }

        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {

                try {

                    HttpResult result = Util.httpGet(url, connectTimeout, readTimeout);
                    callbackContext.success(createHttpResult(result));

                } catch (Exception ex) {
                    ex.printStackTrace();
                    callbackContext.success(createResult(false, ex.getMessage()));
                }

                return 0;
            }
        }.execute();
    }

    /**
     * Both scanner branches store the caller in mCallbackContext before launching, because the
     * reply comes later through onActivityResult and the handlers answer that field.
     */
    private void invoke(CallbackContext callbackContext, String featureName) {

        if (featureName.isEmpty()) {
            callbackContext.success(createResult(false, "No se ha especificado una característica válida"));
            return;
        }

        switch (featureName) {
            case FEATURE_DOLPHIN_BLACK_BARCODE_SCANNER:

                mCallbackContext = callbackContext;
                invokeDolphinBlackBarcodeScanner();

                break;
            case FEATURE_DATALOGIC_AXIST_BARCODE_SCANNER:

                mCallbackContext = callbackContext;
                invokeDatalogicAxistBarcodeScanner();

                break;
            default:
                callbackContext.success(createResult(false, String.format("La característica '%s' no es soportada por esta versión", featureName)));
        }
    }

    private void invokeDolphinBlackBarcodeScanner() {

        // The intent names an action instead of a component, so any installed app registering this
        // SCAN action can answer; CLEAR_WHEN_TASK_RESET makes a task reset from the launcher clear
        // the scanner from the task.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("scan_mode", 0);

        try {
            cordova.startActivityForResult(this, intent, DOLPHIN_BLACK_BARCODE_SCANNER_CODE);
        } catch (ActivityNotFoundException anfe) {
            // When no app handles the SCAN action, the Play Store listing is opened instead and the
            // call is answered that no scanner was found.
            tryToInstallBarcodeScannerApp();
            mCallbackContext.success(createResult(false, "No se ha localizado el lector de códigos de barras"));
        }
    }

    private void invokeDatalogicAxistBarcodeScanner() {

        // Starts the bundled DatalogicActivity explicitly, so no action lookup is involved; its
        // result returns under DATALOGIC_AXIST_BARCODE_SCANNER_CODE.
        Intent intent = new Intent(cordova.getActivity(), DatalogicActivity.class);
        cordova.startActivityForResult(this, intent, DATALOGIC_AXIST_BARCODE_SCANNER_CODE);
    }

    /**
     * Tries the store app's market scheme first and falls back to the web listing when no app
     * handles that scheme.
     */
    private void tryToInstallBarcodeScannerApp() {
        try {
            cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android")));
        } catch (ActivityNotFoundException anfe) {
            cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.zxing.client.android")));
        }
    }

    /**
     * Replies with satisfactorio true plus datos and formato for either accepted code. -1000
     * answers that the code could not be read, and any other code, including RESULT_CANCELED,
     * answers that no scanner was found.
     */
    private void handleDolphinBlackBarcodeScannerResult(int resultCode, Intent intent) {

        // RESULT_OK carries the standard SCAN_RESULT extras. -9999 carries its results under
        // barcode_data and barcode_format instead. The intent is read only in these two branches.
        if (resultCode == -9999 || resultCode == Activity.RESULT_OK) {

            String barcodeData;
            Object barcodeFormat;

            if (resultCode == -9999) {
                barcodeData = intent.getStringExtra("barcode_data");
                // getIntExtra returns 0 when the extra is absent, and formato is numeric on this
                // path.
                barcodeFormat = intent.getIntExtra("barcode_format", 0);
            } else {
                barcodeData = intent.getStringExtra(DEFAULT_BARCODE_SCANNER_DATA_EXTRA);
                // The standard scanner gives the format as a name, such as "EAN_13".
                barcodeFormat = intent.getStringExtra(DEFAULT_BARCODE_SCANNER_FORMAT_EXTRA);
            }

            // A JSONException while adding the fields is only logged, so the reply still goes out
            // with whatever fields were added.
            JSONObject result = createResult(true, "Código leído correctamente");

            try {

                result.put("datos", barcodeData);
                result.put("formato", barcodeFormat);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            mCallbackContext.success(result);

        } else if (resultCode == -1000) {
            mCallbackContext.success(createResult(false, "No se pudo leer el código de barras"));
        } else {
            mCallbackContext.success(createResult(false, "No se ha localizado el lector de códigos de barras"));
        }
    }

    /**
     * Only RESULT_OK counts as a read; any other code, including RESULT_CANCELED from a back
     * press, is answered as a cancelled reading.
     */
    private void handleDatalogicAxistBarcodeScannerResult(int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK) {

            JSONObject result = createResult(true, "Código leído correctamente");

            try {

                result.put("datos", intent.getStringExtra(DatalogicActivity.RESULT_BARCODE_DATA));
                // Here "formato" is a string, unlike the numeric value of the other scanner's -9999
                // answer, so JavaScript receives a different type depending on the device.
                result.put("formato", intent.getStringExtra(DatalogicActivity.RESULT_BARCODE_TYPE));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            mCallbackContext.success(result);

        } else {
            mCallbackContext.success(createResult(false, "Se ha cancelado la lectura"));
        }
    }

    /**
     * Builds the common reply with satisfactorio and descripcion. A null description, as from an
     * exception without a message, leaves descripcion out because org.json put with a null value
     * removes the key.
     */
    private JSONObject createResult(final boolean satisfactory, final String description) {
        try {
            return new JSONObject()
                    .put("satisfactorio", satisfactory)
                    .put("descripcion", description);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Results with other request codes match no case and are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            case DOLPHIN_BLACK_BARCODE_SCANNER_CODE:
                handleDolphinBlackBarcodeScannerResult(resultCode, intent);
                break;
            case DATALOGIC_AXIST_BARCODE_SCANNER_CODE:
                handleDatalogicAxistBarcodeScannerResult(resultCode, intent);
                break;
        }
    }
}
