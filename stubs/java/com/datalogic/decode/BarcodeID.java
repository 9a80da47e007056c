// Stand-in for the Datalogic scanner SDK (a device that these machines lack).
package com.datalogic.decode;

/**
 * The symbology of a code read.
 */
public enum BarcodeID {
    CODE39, CODE128, EAN8, EAN13, UPCA, UPCE, QRCODE, DATAMATRIX, PDF417
}
