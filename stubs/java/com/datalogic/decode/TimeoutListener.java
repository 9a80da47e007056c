// Stand-in for the Datalogic scanner SDK (a device that these machines lack).
package com.datalogic.decode;

public interface TimeoutListener {
    void onScanTimeout();
}
