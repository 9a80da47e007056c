package com.sydazo.multistop.plugins.printescpos;

import com.sydazo.multistop.plugins.printexpcl.ExpclActivity;

/**
 * ExpclActivity's screen and flow for an ESC/POS printer: the printer is initialised (ESC @)
 * before the text.
 */
public class EscPosActivity extends ExpclActivity {
    private static final byte[] INITIALIZE = { 0x1B, 0x40 };

    @Override
    protected byte[] toPrinterBytes(String printMsg) {
        byte[] text = super.toPrinterBytes(printMsg);
        byte[] bytes = new byte[INITIALIZE.length + text.length];
        System.arraycopy(INITIALIZE, 0, bytes, 0, INITIALIZE.length);
        System.arraycopy(text, 0, bytes, INITIALIZE.length, text.length);
        return bytes;
    }
}
