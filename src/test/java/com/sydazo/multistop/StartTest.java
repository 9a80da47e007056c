/*
 * Starts MainActivity through its full Robolectric setup cycle. It then checks that Cordova's
 * plugin manager resolves each of the eight feature names to an instance of the class of the same
 * name. A feature missing from the configuration would make App.plugin return something that fails
 * its instanceof check.
 */
package com.sydazo.multistop;

import static org.junit.Assert.assertTrue;

import com.sydazo.multistop.plugins.CameraPlugin;
import com.sydazo.multistop.plugins.EscPosPlugin;
import com.sydazo.multistop.plugins.ExpclPlugin;
import com.sydazo.multistop.plugins.ListPlugin;
import com.sydazo.multistop.plugins.MessagingPlugin;
import com.sydazo.multistop.plugins.NotificationPlugin;
import com.sydazo.multistop.plugins.TsplPlugin;
import com.sydazo.multistop.plugins.UtilPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithAllEightPlugins() throws Exception {
        // setup runs create, start and resume, so the web view and its plugin manager exist before
        // the lookups below.
        MainActivity main = App.start();
        assertTrue(App.plugin(main, "CameraPlugin") instanceof CameraPlugin);
        assertTrue(App.plugin(main, "ListPlugin") instanceof ListPlugin);
        assertTrue(App.plugin(main, "NotificationPlugin") instanceof NotificationPlugin);
        assertTrue(App.plugin(main, "MessagingPlugin") instanceof MessagingPlugin);
        assertTrue(App.plugin(main, "UtilPlugin") instanceof UtilPlugin);
        assertTrue(App.plugin(main, "EscPosPlugin") instanceof EscPosPlugin);
        assertTrue(App.plugin(main, "ExpclPlugin") instanceof ExpclPlugin);
        assertTrue(App.plugin(main, "TsplPlugin") instanceof TsplPlugin);
    }
}
