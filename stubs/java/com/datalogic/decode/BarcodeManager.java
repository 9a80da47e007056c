// Stand-in for the Datalogic scanner SDK (a device that these machines lack).
package com.datalogic.decode;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's scanner. startDecode(ms) reads for that long: a code that is in front of the
 * scanner then (see present) goes to the read listeners, otherwise the timeout listeners are
 * called when the time is up. Listeners are called on the main thread.
 */
public class BarcodeManager {
    /** The manager whose read is running, if any. */
    private static BarcodeManager reading = null;
    /** A code in front of the scanner that no read has taken yet. */
    private static DecodeResult presented = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ReadListener> readListeners = new ArrayList<>();
    private final List<TimeoutListener> timeoutListeners = new ArrayList<>();

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopDecode();
            for (TimeoutListener listener : new ArrayList<>(timeoutListeners)) listener.onScanTimeout();
        }
    };

    /**
     * Puts a code in front of the scanner: a running read takes it, or else the next one. This
     * stands for the device's hardware; the app does not call it.
     */
    public static void present(String text, BarcodeID barcodeID) {
        presented = new DecodeResult(text, barcodeID);
        if (reading != null) reading.read();
    }

    public void addReadListener(ReadListener listener) {
        readListeners.add(listener);
    }

    public void removeReadListener(ReadListener listener) {
        readListeners.remove(listener);
    }

    public void addTimeoutListener(TimeoutListener listener) {
        timeoutListeners.add(listener);
    }

    public void removeTimeoutListener(TimeoutListener listener) {
        timeoutListeners.remove(listener);
    }

    public void startDecode(int timeoutMillis) {
        stopDecode();
        reading = this;
        handler.postDelayed(timeout, timeoutMillis);
        if (presented != null) read();
    }

    public void stopDecode() {
        handler.removeCallbacks(timeout);
        if (reading == this) reading = null;
    }

    private void read() {
        final DecodeResult result = presented;
        presented = null;
        stopDecode();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ReadListener listener : new ArrayList<>(readListeners)) listener.onRead(result);
            }
        });
    }
}
