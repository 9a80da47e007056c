package com.sydazo.multistop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the app as it starts, and calls plugins the way Cordova's bridge does.
 */
public class App {

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static CordovaPlugin plugin(MainActivity activity, String feature) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin(feature);
    }

    /** Calls a plugin's action as the bridge does and returns what it answers. */
    public static Callback call(MainActivity activity, String feature, String action, Object... args) throws Exception {
        Callback callback = new Callback();
        plugin(activity, feature).execute(action, new JSONArray(args), callback);
        return callback;
    }

    /** Builds the activity that the plugin started for a result, so that a test can drive it. */
    public static <T extends android.app.Activity> ActivityController<T> startedForResult(MainActivity main, Class<T> type) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands a finished activity's result back to MainActivity, as Android does. */
    public static void returnResult(MainActivity main, android.app.Activity finished) {
        shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    public static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(android.view.View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A CallbackContext that keeps what the plugin sends. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public Callback() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /** Waits on a real clock for the n-th answer, letting the main looper run meanwhile. */
        public PluginResult await(int n, long seconds) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
            while (results.size() < n && System.nanoTime() < end) {
                idle();
                Thread.sleep(20);
            }
            if (results.size() < n) throw new AssertionError("no answer " + n + " within " + seconds + " s");
            return results.get(n - 1);
        }

        public PluginResult last() throws InterruptedException {
            return await(Math.max(1, results.size()), 10);
        }
    }
}
