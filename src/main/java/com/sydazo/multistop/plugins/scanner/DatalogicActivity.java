/*
 * Activity that runs one Datalogic barcode scan and returns the result to its caller. onResume
 * creates a BarcodeManager, turns off the display notification and registers this activity as read
 * and timeout listener, then starts a 10-second decode half a second later. A read returns
 * RESULT_OK with the symbology name and the trimmed text. A timeout finishes with no result set,
 * and the cancel button or onPause sets RESULT_CANCELED. In the cancel path, decoding is stopped,
 * the listeners are removed and the notification is re-enabled.
 */
package com.sydazo.multistop.plugins.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeResult;
import com.datalogic.decode.ReadListener;
import com.datalogic.decode.TimeoutListener;
import com.datalogic.decode.configuration.DisplayNotification;
import com.datalogic.device.ErrorManager;
import com.sydazo.multistop.R;

public class DatalogicActivity extends Activity implements ReadListener, TimeoutListener {

    /**
     * Keys of the extras in the result Intent that onRead returns.
     */
    public static String RESULT_BARCODE_TYPE = "type";
    public static String RESULT_BARCODE_DATA = "data";

    private BarcodeManager mBarcodeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity);

        findViewById(R.id.cancel_button)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        cancel();
                    }
                });

        // Makes the Datalogic SDK report failures as exceptions, which the try/catch blocks below
        // handle.
        ErrorManager.enableExceptions(true);
    }

    @Override
    public void onBackPressed() {
        // The back button is ignored; scanning ends through cancel, a read or a timeout
    }

    @Override
    protected void onPause() {
        super.onPause();
        // finish() also leads here, so the scanner is released after a read or a timeout too.
        cancel();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // A new scanner is created on each resume and released on each pause, so it is held only
        // while the activity is in front.
        initializeScanner();
    }

    /********************************************/
    /** Barcode Listener Implementation        **/
    /********************************************/
    @Override
    public void onRead(DecodeResult decodeResult) {
        Intent extra = new Intent();
        // name() gives the enum constant of the symbology. The text is trimmed of surrounding
        // whitespace.
        extra.putExtra(RESULT_BARCODE_TYPE, decodeResult.getBarcodeID().name());
        extra.putExtra(RESULT_BARCODE_DATA, decodeResult.getText().trim());

        // The result must be set before finish() for the caller to receive it.
        setResult(Activity.RESULT_OK, extra);
        exit();
    }

    @Override
    public void onScanTimeout() {
        // No result is set here, so the caller gets the default RESULT_CANCELED with no data.
        exit();
    }

    private void cancel(){
        setResult(Activity.RESULT_CANCELED);
        releaseScanner();
        exit();
    }

    /********************************************/
    /** Scanner Handling                       **/
    /********************************************/
    private void releaseScanner() {
        try {
            // Listeners are removed after decoding stops, so no late read arrives. The manager is
            // nulled last, because the delayed start checks it. An exception skips all remaining
            // steps.
            mBarcodeManager.stopDecode();
            unregisterListeners();

            DisplayNotification disp = new DisplayNotification(mBarcodeManager);
            disp.enable.set(true);
            disp.store(mBarcodeManager, false);

            mBarcodeManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeScanner(){
        try {
            // Without a manager no later step can work, so the activity ends at once.
            mBarcodeManager = new BarcodeManager();
        } catch (Exception e) {
            e.printStackTrace();
            exit();
            return;
        }

        // Disable the display notification while scanning
        DisplayNotification disp = new DisplayNotification(mBarcodeManager);
        disp.enable.set(false);
        try {
            // A failure to store the setting is only logged, and scanning goes ahead.
            disp.store(mBarcodeManager, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        registerListeners();

        // Start decoding after a short delay, without pressing the hardware trigger
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The scanner may already have been released in the meantime
                if (mBarcodeManager != null) {
                    // Decoding runs for at most 10000 ms. When it expires, onScanTimeout is
                    // called. A scanner that cannot start ends the scan.
                    try {
                        mBarcodeManager.startDecode(10 * 1000); // 10 seconds
                    } catch (Exception e) {
                        e.printStackTrace();
                        exit();
                    }
                }
            }
        }, 500);
    }

    private void registerListeners(){
        try {
            // A registration failure finishes the activity.
            mBarcodeManager.addReadListener(this);
            mBarcodeManager.addTimeoutListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            exit();
        }
    }

    private void unregisterListeners(){
        try {
            mBarcodeManager.removeReadListener(this);
            mBarcodeManager.removeTimeoutListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            exit();
        }
    }

    /*******************************************/
    /** Activity Handling                     **/
    /*******************************************/

    private void exit(){
        finish();
    }

}
