// Stand-in for the Datalogic scanner SDK (a device that these machines lack).
package com.datalogic.decode;

/**
 * One code read by the scanner.
 */
public class DecodeResult {
    private final String text;
    private final BarcodeID barcodeID;

    DecodeResult(String text, BarcodeID barcodeID) {
        this.text = text;
        this.barcodeID = barcodeID;
    }

    public String getText() {
        return text;
    }

    public BarcodeID getBarcodeID() {
        return barcodeID;
    }
}
