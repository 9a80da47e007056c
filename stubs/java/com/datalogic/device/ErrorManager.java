// Stand-in for the Datalogic scanner SDK (a device that these machines lack).
package com.datalogic.device;

public class ErrorManager {
    /**
     * Whether the SDK throws on errors. The stand-in has no errors to report, so nothing changes.
     */
    public static void enableExceptions(boolean enable) {
    }
}
