// Stand-in for the Datalogic scanner SDK (a device that these machines lack).
package com.datalogic.decode.configuration;

import com.datalogic.decode.BarcodeManager;

/**
 * The scanner's on-screen notification setting: enable is changed, then store writes it to the
 * scanner. The stand-in has no screen of its own, so storing changes nothing that shows.
 */
public class DisplayNotification {

    public static class BooleanProperty {
        boolean value = true;

        public void set(boolean value) {
            this.value = value;
        }
    }

    public final BooleanProperty enable = new BooleanProperty();

    public DisplayNotification(BarcodeManager manager) {
    }

    public void store(BarcodeManager manager, boolean permanent) {
    }
}
