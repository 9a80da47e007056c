/*
 * Base for plugins that answer a call by running an activity: execute saves the callback, asks the
 * subclass's initialize for an intent, and starts it for a result, or returns false when there is
 * none. onActivityResult parses the JSON string in the returned "resultado" extra and sends it as
 * success when the result code is RESULT_OK and as error otherwise. Any failure while reading it,
 * including a missing intent or extra, becomes an error object built by createResult.
 */
package com.sydazo.multistop.plugins;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Plugin extends CordovaPlugin {
    /**
     * Callback of the latest call; a newer call replaces it, so only the most recent caller
     * receives a result.
     */
    private CallbackContext callback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        callback = callbackContext;

        Intent intent = initialize(action, args);
        if(intent == null) return false;

        // Request code 1 is used for every subclass and is not checked when the result returns.
        cordova.startActivityForResult(this, intent, 1);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            JSONObject resultado = new JSONObject(intent.getStringExtra("resultado"));

            if (resultCode == Activity.RESULT_OK) {
                success(resultado);
            } else {
                error(resultado);
            }
        } catch (Exception e) {
            error(createResult(false, "Ha ocurrido un error. " + e.getMessage()));
        }
    }

    private void success(JSONObject resultado) {
        if(callback == null) return;
        callback.success(resultado);
    }

    private void error(JSONObject resultado) {
        if(callback == null) return;
        callback.error(resultado);
    }

    protected abstract Intent initialize(String action, JSONArray args);

    private JSONObject createResult(boolean satisfactorio, String descripcion) {
        return createResult(satisfactorio, descripcion, null);
    }

    /**
     * The result object holds "satisfactorio" and "descripcion", plus "datos" only when it is not
     * null.
     */
    private JSONObject createResult(boolean satisfactorio, String descripcion, JSONObject datos) {
        JSONObject resultado = new JSONObject();
        try {
            resultado.put("satisfactorio", satisfactorio);
            resultado.put("descripcion", descripcion);
            if(datos != null) resultado.put("datos", datos);
        } catch (Exception e) {}
        return resultado;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
