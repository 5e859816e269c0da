/*
 * Tests the TCP and UDP calls of CutleryCardSerialManager against peers on port 20001 of the
 * loopback address. The TCP test checks that connecting fails with no listener and then succeeds,
 * that single bytes arrive unchanged, that received text is gathered until complete and that
 * sending fails after the connection ends. The UDP test checks that binding fails while another
 * socket holds the port, that one byte goes out as one datagram, and that sending fails after the
 * end.
 */
package jp.obreto.cutleryapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The board is a local peer: surefire sets cutleryapps.board.ip to 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void tcpConnectsSendsReceivesAndEnds() throws Exception {
        // Nothing listens on 20001 yet, so the connection is refused and the call returns false.
        assertFalse(CutleryCardSerialManager.startTCPConnect());

        try (ServerSocket listener = new ServerSocket(20001, 1, InetAddress.getByName("127.0.0.1"))) {
            assertTrue(CutleryCardSerialManager.startTCPConnect());
            Socket board = listener.accept();
            // A second start while already connected still reports true.
            assertTrue(CutleryCardSerialManager.startTCPConnect());

            // With nothing received, the result is an empty string, not null.
            assertEquals("", CutleryCardSerialManager.receiveTCPData());
            assertTrue(CutleryCardSerialManager.sendTCPByte((byte) 'A'));
            assertEquals('A', board.getInputStream().read());
            // 0xC8 is above 127, which checks that the byte is passed through unchanged; read()
            // gives it unsigned as 200, not -56.
            assertTrue(CutleryCardSerialManager.sendTCPByte((byte) 0xC8));
            assertEquals(0xC8, board.getInputStream().read());

            OutputStream toGame = board.getOutputStream();
            toGame.write("READY".getBytes(StandardCharsets.UTF_8));
            toGame.flush();
            StringBuilder received = new StringBuilder();
            // Data may arrive split across several calls, so the pieces are appended until they
            // spell READY, or Await.until fails after five seconds.
            Await.until(() -> received.append(CutleryCardSerialManager.receiveTCPData()).toString().equals("READY"));

            CutleryCardSerialManager.endTCPConnect();
            assertFalse(CutleryCardSerialManager.sendTCPByte((byte) 'A'));
            board.close();
        }
    }

    @Test
    public void udpBindsSendsOneDatagramAndEnds() throws Exception {
        // While this socket holds port 20001 the manager cannot bind it; try-with-resources
        // releases the port before the next start.
        try (DatagramSocket other = new DatagramSocket(20001)) {
            assertFalse(CutleryCardSerialManager.startUDPConnect());
        }
        assertTrue(CutleryCardSerialManager.startUDPConnect());
        assertTrue(CutleryCardSerialManager.sendUDPByte((byte) 'U'));

        // At 127.0.0.1 the datagram comes back to the manager's own socket on port 20001.
        DatagramSocket own = CutleryCardSerialManager.getInstance().m_udpSock;
        // Without a timeout, a lost datagram would block receive forever instead of failing the
        // test.
        own.setSoTimeout(5000);
        DatagramPacket packet = new DatagramPacket(new byte[8], 8);
        own.receive(packet);
        // An 8-byte buffer holding only 1 byte shows that one sendUDPByte call sends exactly one
        // byte.
        assertEquals(1, packet.getLength());
        assertEquals('U', packet.getData()[0]);
        assertTrue(packet.getAddress().isLoopbackAddress());

        CutleryCardSerialManager.endUDPConnect();
        assertFalse(CutleryCardSerialManager.sendUDPByte((byte) 'U'));
    }
}
