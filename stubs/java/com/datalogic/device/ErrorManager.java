// Stand-in for the Datalogic scanner SDK (a device that these machines lack).
package com.datalogic.device;

public class ErrorManager {
    private static boolean exceptions = false;

    /**
     * Whether the SDK throws on errors. The stand-in has no errors to report.
     */
    public static void enableExceptions(boolean enable) {
        exceptions = enable;
    }
}
