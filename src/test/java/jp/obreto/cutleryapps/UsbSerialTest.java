/*
 * Runs AppActivity under Robolectric with USB devices added to the shadow UsbManager and tests
 * CutleryCardSerialManager's USB side. The tests cover the port list, the permission request and
 * its broadcast, the attach and detach broadcasts, and a serial connection: its line settings, its
 * writes, and reads that come out one complete line per call. Calls into the native side are
 * observed as log lines under the NATIVE tag, and the line coding through the LineCodingRecorder
 * shadow.
 */
package jp.obreto.cutleryapps;

import static jp.obreto.cutleryapps.Await.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSerialTest.LineCodingRecorder.class)
public class UsbSerialTest {
    /**
     * The log tag under which every call into the native side is recorded.
     */
    private static final String NATIVE = "CutleryCardSerialNative";

    /** Robolectric's USB connection, which also keeps the last CDC line coding set on it. */
    @Implements(UsbDeviceConnection.class)
    public static class LineCodingRecorder extends ShadowUsbDeviceConnection {
        /**
         * Static because the shadow instance is not reachable from the test; it keeps only the
         * last line coding sent.
         */
        static byte[] lineCoding;

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index,
                                      byte[] buffer, int length, int timeout) {
            // 0x20 is the CDC SET_LINE_CODING request; other requests, such as setting the control
            // line state, are only acknowledged.
            if (request == 0x20) {
                // Copied because the caller's line-coding array is reused and changed by each
                // later setter.
                lineCoding = Arrays.copyOf(buffer, length);
            }
            // Returning the full length reports every control transfer as complete.
            return length;
        }
    }

    private AppActivity activity;
    private UsbManager usbManager;

    @Before
    public void startApp() {
        // A new activity per test, so its USB receiver and the managers' contexts are in place.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        usbManager = activity.getSystemService(UsbManager.class);
    }

    /** A CDC serial board: one data interface with a bulk IN and a bulk OUT endpoint. */
    private static UsbDevice board(String name) {
        // Bulk IN at 0x81 (direction bit set) and bulk OUT at 0x02 on one interface, the pair the
        // serial device looks for.
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[] {data});
        return new UsbDevice.Builder(name, 0x2341, 0x0043, 0, 0, 0, "maker", "board", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    private void broadcast(String action) {
        activity.sendBroadcast(new Intent(action));
        // sendBroadcast delivers on the main looper, so idling it runs the receivers before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void portListIsTcpThenEachUsbDevice() {
        shadowOf(usbManager).addOrUpdateUsbDevice(board("/dev/bus/usb/001/002"), false);
        shadowOf(usbManager).addOrUpdateUsbDevice(board("/dev/bus/usb/001/003"), false);

        String[] ports = CutleryCardSerialManager.getSerial();
        // Entry 0 is always the TCP port, then one entry per USB device; the device names are
        // compared as a set, so their order does not matter.
        assertEquals(3, ports.length);
        assertEquals("MixJuice(TCP)", ports[0]);
        assertEquals(new HashSet<>(Arrays.asList("/dev/bus/usb/001/002", "/dev/bus/usb/001/003")),
                new HashSet<>(Arrays.asList(ports[1], ports[2])));
    }

    @Test
    public void permissionIsRequestedAndOnlyAGrantReachesNative() {
        UsbDevice device = board("/dev/bus/usb/001/002");
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        // Fills the port list that indexes refer to: index 1 is the first USB device, since 0 is
        // TCP.
        CutleryCardSerialManager.getSerial();

        // Without permission this returns false; 7 is the call type that is later passed on to
        // didArrowUsbPermission.
        assertFalse(CutleryCardSerialManager.checkSerialPermission(1, 7));
        broadcast("com.android.example.USB_PERMISSION");
        // A permission broadcast while the device is still not granted must reach nothing on the
        // native side.
        assertEquals(Arrays.asList(), logged(NATIVE));

        usbManager.grantPermission(device);
        broadcast("com.android.example.USB_PERMISSION");
        // Once granted, the same broadcast passes the call type 7 to native exactly once.
        assertEquals(Arrays.asList("didArrowUsbPermission(7)"), logged(NATIVE));
        assertTrue(CutleryCardSerialManager.checkSerialPermission(1, 7));
    }

    @Test
    public void attachAndDetachReachNative() {
        // Attach and detach each give one native call, in the order of the broadcasts.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertEquals(Arrays.asList("didAttachUsb()", "didDetachUsb()"), logged(NATIVE));
    }

    @Test
    public void serialPortSendsReceivesLinesAndEnds() throws Exception {
        // true adds the device with permission already granted, so the connection can open.
        shadowOf(usbManager).addOrUpdateUsbDevice(board("/dev/bus/usb/001/002"), true);
        CutleryCardSerialManager.getSerial();
        // Index 0 is the TCP entry and is refused as a serial port.
        assertFalse(CutleryCardSerialManager.startSerialConnect(0));
        assertTrue(CutleryCardSerialManager.startSerialConnect(1));
        // 115200 baud (little-endian), 1 stop bit, no parity, 8 data bits
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8}, LineCodingRecorder.lineCoding);
        ShadowUsbDeviceConnection connection = shadowOf(CutleryCardSerialManager.getInstance().sendconn);

        assertTrue(CutleryCardSerialManager.sendSerial("GO\n"));
        assertTrue(CutleryCardSerialManager.sendSerialByte((byte) '!'));
        byte[] sent = new byte[4];
        // readFully blocks until all 4 bytes are out, which shows that the string and then the
        // byte were written in order.
        new DataInputStream(connection.getOutgoingDataStream()).readFully(sent);
        assertEquals("GO\n!", new String(sent, StandardCharsets.UTF_8));

        assertEquals("", CutleryCardSerialManager.receiveUsbSerialData());
        // Each byte is logged (tag CAPPS) as its callback starts, so once C is logged the
        // callbacks of "OK\nAB" are done; the line OK waits for the game.
        connection.writeIncomingData("OK\nABC".getBytes(StandardCharsets.UTF_8));
        Await.until(() -> logged("CAPPS").size() == 6);
        // One call returns at most one complete line; ABC has no newline yet, so it stays buffered
        // and the next call gives an empty string.
        assertEquals("OK\n", CutleryCardSerialManager.receiveUsbSerialData());
        assertEquals("", CutleryCardSerialManager.receiveUsbSerialData());

        // The newline completes ABC, which then comes out as ABC\n.
        connection.writeIncomingData("\n".getBytes(StandardCharsets.UTF_8));
        StringBuilder received = new StringBuilder();
        Await.until(() -> received.append(CutleryCardSerialManager.receiveUsbSerialData()).toString().equals("ABC\n"));

        CutleryCardSerialManager.endSerialConnect();
        // After the end, both send calls return false.
        assertFalse(CutleryCardSerialManager.sendSerial("GO\n"));
        assertFalse(CutleryCardSerialManager.sendSerialByte((byte) '!'));
    }
}
