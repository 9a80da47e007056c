/*
 * Shows custom alert, confirm and options dialogs for the web layer and answers each call with an
 * integer: alert gives 1, confirm gives 1 for OK and 0 for cancel, and options gives the 1-based
 * index of the tapped option. execute stores the call's callback and dispatches on the action.
 * Each dialog method copies that callback into a final local before posting its work to the UI
 * thread, so a later call cannot redirect the answer. Unknown actions and an empty options list
 * answer 0 at once without showing anything.
 */
package com.sydazo.multistop.plugins;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydazo.multistop.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NotificationPlugin extends CordovaPlugin {
    private static final String ACTION_ALERT = "alert";
    private static final String ACTION_OPTIONS = "options";
    private static final String ACTION_CONFIRM = "confirm";

    /**
     * The latest call's callback. Each dialog keeps the one it was opened for, so a dialog still
     * open from an earlier call replies to that caller.
     */
    private CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;
        if(ACTION_ALERT.equals(action)) {
            // Arguments are read with optString, so missing ones become empty text rather than
            // errors.
            alert(args.optString(0), args.optString(1));
        } else if(ACTION_CONFIRM.equals(action)) {
            confirm(args.optString(0), args.optString(1));
        } else if(ACTION_OPTIONS.equals(action)) {
            options(args.optString(0), args.optString(1), args.optJSONArray(2));
        } else {
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
        }

        return true;
    }

    private void alert(final String message, final String title) {
        final CordovaInterface cordova = this.cordova;
        // Captured now because mCallbackContext may be replaced by another call before the
        // runnable runs.
        final CallbackContext callbackContext = mCallbackContext;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Inflated without a parent; the dialog takes the view through setView below.
                View view = View.inflate(cordova.getActivity(), R.layout.dialog_alert, null);
                ((TextView)view.findViewById(R.id.dialog_alert_title)).setText(title);
                ((TextView)view.findViewById(R.id.dialog_alert_message)).setText(message);
                final View vOk = view.findViewById(R.id.dialog_alert_ok);
                vOk.setClickable(true);
                // Not cancelable, so back presses and outside taps cannot close the dialog without
                // a reply; only the OK view ends it.
                final AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity()).setView(view).setCancelable(false).create();
                // Requested before the dialog is shown; the inflated layout supplies its own title
                // view.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A transparent window leaves only the inflated layout's own background visible.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                vOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
                    }
                });

                dialog.show();
            }
        };
        // Views and dialogs must be created on the UI thread, and Cordova does not call execute on
        // it.
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    private void confirm(final String message, final String title) {
        final CordovaInterface cordova = this.cordova;
        final CallbackContext callbackContext = mCallbackContext;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                View view = View.inflate(cordova.getActivity(), R.layout.dialog_confirm, null);
                ((TextView)view.findViewById(R.id.dialog_confirm_title)).setText(title);
                ((TextView)view.findViewById(R.id.dialog_confirm_message)).setText(message);
                final View vOk = view.findViewById(R.id.dialog_confirm_ok);
                vOk.setClickable(true);
                // Confirm has two exits, each answering once and closing the dialog.
                final View vCancel = view.findViewById(R.id.dialog_confirm_cancel);
                vCancel.setClickable(true);

                final AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity()).setView(view).setCancelable(false).create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                vOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
                    }
                });
                vCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Cancel answers 0, the same value the caller gets when no choice was
                        // made.
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
                    }
                });

                dialog.show();
            }
        };
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    private void options(final String message, final String title, final JSONArray options) {
        // Nothing to choose from, so the caller gets 0 immediately.
        if(options == null || options.length() == 0) {
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
            return;
        }

        final CordovaInterface cordova = this.cordova;
        final CallbackContext callbackContext = mCallbackContext;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                View view = View.inflate(cordova.getActivity(), R.layout.dialog_options, null);
                ((TextView)view.findViewById(R.id.dialog_options_title)).setText(title);
                ((TextView)view.findViewById(R.id.dialog_options_message)).setText(message);

                // Collected so one listener can be attached to every option once the dialog
                // exists.
                List<View> vOpciones = new ArrayList<>();

                ViewGroup group = view.findViewById(R.id.dialog_options_options);
                for(int i=0; i<options.length(); i++) {
                    ViewGroup vOpcion = (ViewGroup) View.inflate(cordova.getActivity(), R.layout.dialog_options_option, null);
                    // Tags are 1-based so that 0 stays free for "no option chosen"
                    vOpcion.setTag(i+1);
                    ((TextView)vOpcion.findViewById(R.id.dialog_options_option_text)).setText(options.optString(i));
                    // Only the last option loses its separator, so dividers appear between options
                    // and not after the final one.
                    if(i==options.length()-1) vOpcion.removeView(vOpcion.findViewById(R.id.dialog_options_option_separator));
                    // Width 0 with weight 1 gives every option an equal share of the group's width
                    // when the group is a horizontal LinearLayout.
                    vOpcion.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    group.addView(vOpcion);
                    vOpciones.add(vOpcion);
                }

                final AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity()).setView(view).setCancelable(false).create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                View.OnClickListener click = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The tag set in the loop is the answer; with three options, tapping the
                        // second returns 2.
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (int)v.getTag()));
                    }
                };
                // One shared listener serves every option because the answer comes from the tapped
                // view's tag.
                for (View v : vOpciones) v.setOnClickListener(click);

                dialog.show();
            }
        };

        this.cordova.getActivity().runOnUiThread(runnable);
    }
}
