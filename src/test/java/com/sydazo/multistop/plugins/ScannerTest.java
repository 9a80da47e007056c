/*
 * Exercises the util plugin's invoke action with two barcode readers. One is a scanner app reached
 * by a scan intent, whose result the test delivers by hand. The other is the Datalogic screen,
 * which is given a code through BarcodeManager.present while the main looper's clock is advanced.
 * Each answer is read as JSON from the callback's last result. The tests cover read codes, failure
 * and cancel texts, a timeout, unknown features, and opening the app store page when the scan
 * intent cannot be resolved.
 */
package com.sydazo.multistop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.datalogic.decode.BarcodeID;
import com.datalogic.decode.BarcodeManager;
import com.sydazo.multistop.App;
import com.sydazo.multistop.MainActivity;
import com.sydazo.multistop.R;
import com.sydazo.multistop.plugins.scanner.DatalogicActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    static JSONObject answer(App.Callback callback) throws Exception {
        return new JSONObject(callback.last().getMessage());
    }

    /**
     * Captures the intent the plugin started for a result and answers it with the given result
     * code and data, as the scanner app would.
     */
    static App.Callback scanWithApp(MainActivity main, int resultCode, Intent data) throws Exception {
        App.Callback callback = App.call(main, "UtilPlugin", "invoke", "dolphinBlackBarcodeScanner");
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, resultCode, data);
        return callback;
    }

    /**
     * Optionally presents a code and optionally taps cancel, then advances the main looper's clock
     * by waitMillis so delayed work in the screen comes due. The screen must have finished by
     * then, and its result is passed back to main.
     */
    static App.Callback scanWithDatalogic(MainActivity main, String presented, boolean cancel, long waitMillis) throws Exception {
        App.Callback callback = App.call(main, "UtilPlugin", "invoke", "datalogicAxistBarcodeScanner");
        DatalogicActivity scanner = App.startedForResult(main, DatalogicActivity.class).get();
        if (presented != null) BarcodeManager.present(presented, BarcodeID.EAN13);
        if (cancel) scanner.findViewById(R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        assertTrue(scanner.isFinishing());
        App.returnResult(main, scanner);
        return callback;
    }

    @Test
    public void scannerAppCodeComesBack() throws Exception {
        MainActivity main = App.start();
        JSONObject read = answer(scanWithApp(main, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7501234567890")));
        assertTrue(read.getBoolean("satisfactorio"));
        assertEquals("Código leído correctamente", read.getString("descripcion"));
        assertEquals("7501234567890", read.getString("datos"));

        // A result code that is neither OK nor cancelled still yields the code from barcode_data
        // and its numeric format from barcode_format.
        read = answer(scanWithApp(main, -9999, new Intent().putExtra("barcode_data", "ABC-1").putExtra("barcode_format", 7)));
        assertEquals("ABC-1", read.getString("datos"));
        assertEquals(7, read.getInt("formato"));
    }

    @Test
    public void datalogicCodeComesBack() throws Exception {
        MainActivity main = App.start();
        // The spaces and newline around the code are trimmed, and the format comes back by its
        // name.
        JSONObject read = answer(scanWithDatalogic(main, " 7501234567890 \n", false, 600));
        assertTrue(read.getBoolean("satisfactorio"));
        assertEquals("7501234567890", read.getString("datos"));
        assertEquals("EAN13", read.getString("formato"));
    }

    @Test
    public void failuresCancelsAndUnknownFeatures() throws Exception {
        MainActivity main = App.start();
        // Result code -1000 with no data gives the could-not-read text, while a cancelled result
        // gives the no-reader-found text.
        assertEquals("No se pudo leer el código de barras", answer(scanWithApp(main, -1000, null)).getString("descripcion"));
        assertEquals("No se ha localizado el lector de códigos de barras",
                answer(scanWithApp(main, Activity.RESULT_CANCELED, null)).getString("descripcion"));

        // Cancel is tapped before any code arrives, with no time advanced.
        JSONObject cancelled = answer(scanWithDatalogic(main, null, true, 0));
        assertFalse(cancelled.getBoolean("satisfactorio"));
        assertEquals("Se ha cancelado la lectura", cancelled.getString("descripcion"));
        // When no code arrives within 10.6 seconds, the read ends with the same text the cancel
        // button gives.
        assertEquals("Se ha cancelado la lectura", answer(scanWithDatalogic(main, null, false, 10_600)).getString("descripcion"));

        assertEquals("No se ha especificado una característica válida",
                answer(App.call(main, "UtilPlugin", "invoke")).getString("descripcion"));
        JSONObject unknown = answer(App.call(main, "UtilPlugin", "invoke", "lector"));
        assertFalse(unknown.getBoolean("satisfactorio"));
        assertEquals("La característica 'lector' no es soportada por esta versión", unknown.getString("descripcion"));

        // With activity checking on, an intent that nothing resolves cannot start. Only the store
        // details intent is registered here, so the plugin must open the store page for the
        // scanner app instead of the scan screen.
        shadowOf(main.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        App.call(main, "UtilPlugin", "invoke", "dolphinBlackBarcodeScanner");
        assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
    }
}
