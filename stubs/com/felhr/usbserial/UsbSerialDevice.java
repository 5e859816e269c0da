/*
 * Stand-in for the USB-serial library's device, which Maven Central does not serve: a USB CDC
 * serial port on a device's bulk IN and OUT endpoints. Line settings go out as CDC control
 * requests, writes as bulk transfers, and reads come from a thread that waits on a UsbRequest
 * for one byte at a time.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_DTR_RTS = 0x03;
    private static final int TIMEOUT_MS = 1000;

    private final UsbDeviceConnection connection;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    // dwDTERate (little-endian), bCharFormat, bParityType, bDataBits: 9600 8N1 until set
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0, 0, STOP_BITS_1, PARITY_NONE, DATA_BITS_8};
    private UsbRequest request;
    private volatile boolean reading;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface,
                            UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.dataInterface = dataInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /** Returns null when no interface of the device has both a bulk IN and a bulk OUT endpoint. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint endpoint = intf.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new UsbSerialDevice(connection, intf, in, out);
            }
        }
        return null;
    }

    /** The caller closes the device after a failed open too. */
    public boolean open() {
        request = new UsbRequest();
        return connection.claimInterface(dataInterface, true) && request.initialize(connection, inEndpoint);
    }

    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++) {
            lineCoding[i] = (byte) (baudRate >> (8 * i));
        }
        sendLineCoding();
    }

    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) stopBits;
        sendLineCoding();
    }

    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        sendLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        sendLineCoding();
    }

    /** Without flow control DTR and RTS are simply held on. */
    public void setFlowControl(int flowControl) {
        connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, CONTROL_DTR_RTS,
                dataInterface.getId(), null, 0, TIMEOUT_MS);
    }

    private void sendLineCoding() {
        connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0,
                dataInterface.getId(), lineCoding, lineCoding.length, TIMEOUT_MS);
    }

    /** Hands each byte that arrives on the IN endpoint to the callback, from a reader thread. */
    public void read(final UsbReadCallback callback) {
        reading = true;
        new Thread("UsbSerialDevice reader") {
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(1);
                while (reading) {
                    buffer.clear();
                    if (!request.queue(buffer) || connection.requestWait() != request) {
                        return;
                    }
                    if (reading && buffer.position() > 0) {
                        byte[] data = new byte[buffer.position()];
                        buffer.flip();
                        buffer.get(data);
                        callback.onReceivedData(data);
                    }
                }
            }
        }.start();
    }

    public void write(byte[] data) {
        connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT_MS);
    }

    public void close() {
        reading = false;
        request.close();
        connection.releaseInterface(dataInterface);
    }
}
