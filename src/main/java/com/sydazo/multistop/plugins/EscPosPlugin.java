/*
 * Hands text from the web layer to EscPosActivity: the "print" action passes its first argument as
 * the "textToPrint" extra and starts the activity without waiting for a result.
 */
package com.sydazo.multistop.plugins;

import android.app.Activity;
import android.content.Intent;

import com.sydazo.multistop.plugins.printescpos.EscPosActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class EscPosPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The callback is never answered; a missing first argument makes getString throw
        // JSONException out of execute.
        if(action.equals("print")) {
            print(args.getString(0));
            return true;
        }
        return false;
    }

    private void print(String text) throws JSONException {
        Activity activity = cordova.getActivity();
        Intent intent = new Intent(activity, EscPosActivity.class);
        intent.putExtra("textToPrint", text);
        activity.startActivity(intent);
    }

}
