/*
 * Asks the util plugin for the location with fine location already granted, then feeds
 * Robolectric's location manager one reading. It checks that every field of that reading reaches
 * the callback's JSON under its own key. A second reading must add no result, so the request
 * answers only once.
 */
package com.sydazo.multistop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.sydazo.multistop.App;
import com.sydazo.multistop.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void firstFixAnswersOnce() throws Exception {
        MainActivity main = App.start();
        // The permission is granted before the call, so the request is made with the permission
        // already held.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);

        App.Callback callback = App.call(main, "UtilPlugin", "getLocation");
        // Idling runs the main looper, so the plugin's location request is in place before any
        // reading is simulated.
        App.idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-12.0464);
        fix.setLongitude(-77.0428);
        fix.setAccuracy(5f);
        fix.setTime(1700000000000L);
        fix.setSpeed(1.5f);
        fix.setMock(true);
        shadowOf(locations).simulateLocation(fix);
        App.idle();

        PluginResult result = callback.last();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject answer = new JSONObject(result.getMessage());
        assertEquals(-12.0464, answer.getDouble("latitud"), 1e-9);
        assertEquals(-77.0428, answer.getDouble("longitud"), 1e-9);
        assertEquals(5.0, answer.getDouble("precision"), 1e-6);
        assertEquals(1700000000000L, answer.getLong("tiempo"));
        assertEquals(1.5, answer.getDouble("velocidad"), 1e-6);
        assertTrue(answer.getBoolean("esSimulada"));

        // The copy with a changed latitude is a distinct reading, so a plugin that kept listening
        // would add a second result.
        Location later = new Location(fix);
        later.setLatitude(0);
        shadowOf(locations).simulateLocation(later);
        App.idle();
        assertEquals(1, callback.results.size());
    }
}
