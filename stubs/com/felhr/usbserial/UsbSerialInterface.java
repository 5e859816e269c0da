/*
 * Stand-in for the USB-serial library's interface, which Maven Central does not serve: the read
 * callback and the line settings that CutleryCardSerialManager uses. The values are those of the
 * USB CDC line coding.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int PARITY_NONE = 0;
    int STOP_BITS_1 = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
