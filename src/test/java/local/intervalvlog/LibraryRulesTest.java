package local.intervalvlog;

import static org.junit.Assert.*;

import dev.ellenex.osmosis.camera.CameraSession;
import dev.ellenex.osmosis.core.CameraFile;
import dev.ellenex.osmosis.duml.DjiMessage;
import dev.ellenex.osmosis.duml.OsmoCommands;
import dev.ellenex.osmosis.net.DumlTransport;
import dev.ellenex.osmosis.net.ReliableOutbox;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Triple;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** dev.ellenex.osmosis: DUML frames in datagrams, retransmission, and file-list paging (in Robolectric: the camera stand-in reads SystemClock). */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    @Test public void djiMessageAgreesWithDumlFrame() {
        byte[] f = Duml.frame(2, 0x28, 0x1234, 0x40, 2, 0x71, new byte[]{0, 0, 0, 0, 3});
        DjiMessage m = DjiMessage.Companion.fromBytes(f);
        assertEquals(Arrays.asList(2, 0x28, 0x1234, 0x40, 2, 0x71), Arrays.asList(m.getSender(), m.getReceiver(), m.getSequence(), m.getFlags(), m.getCmdSet(), m.getCmdId()));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 3}, m.getPayload());
        // The round trip must give back the identical frame, and both a trailing extra byte and a
        // corrupted byte make fromBytes throw.
        assertArrayEquals(f, m.toBytes());
        // setPairingPin("osmo", "me") equals a frame with sequence 0 whose payload packs "me"
        // first and then "osmo": the opposite of the argument order.
        assertArrayEquals(Duml.frame(2, 7, 0, 0x40, 7, 0x45, Duml.join(Duml.packed("me"), Duml.packed("osmo"))), OsmoCommands.INSTANCE.setPairingPin("osmo", "me"));
        assertThrows(IllegalArgumentException.class, () -> DjiMessage.Companion.fromBytes(Arrays.copyOf(f, f.length + 1)));
        byte[] bad = f.clone(); bad[12] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> DjiMessage.Companion.fromBytes(bad));
    }

    @Test public void scanFramesFindsFramesAnywhereInADatagram() {
        byte[] a = Duml.frame(1, 2, 5, 0, 2, 0x80, new byte[]{(byte) 0x80, 0, 0, 0x40});
        byte[] b = Duml.frame(1, 2, 6, 0x80, 2, 0x71, new byte[]{0});
        byte[] broken = b.clone(); broken[broken.length - 1] ^= 1;
        byte[] header = {0, 0, 0x55, 0x0d, 4, 0, 1, 0};
        // The datagram holds an 8-byte prefix, frame a, a cut-off start (0x55, 7), a copy of b
        // with its last byte flipped, the intact b and a lone 0x55. Each result is (command set,
        // command id, payload).
        List<Triple<Integer, Integer, byte[]>> found = DumlTransport.Companion.scanFrames(Duml.join(header, a, new byte[]{0x55, 7}, broken, b, new byte[]{0x55}));
        // Only a and the intact b survive; the cut-off start, the damaged copy and the trailing
        // byte are skipped.
        assertEquals(2, found.size());
        assertEquals(Arrays.asList(2, 0x80, 2, 0x71), Arrays.asList(found.get(0).getFirst(), found.get(0).getSecond(), found.get(1).getFirst(), found.get(1).getSecond()));
        assertArrayEquals(new byte[]{(byte) 0x80, 0, 0, 0x40}, found.get(0).getThird());
    }

    @Test public void outboxAcknowledgesUpToASequenceAndResendsEvery300ms() {
        ReliableOutbox box = new ReliableOutbox();
        // Entries are (sequence, bytes, send time). acknowledge(16) clears sequences 8 and 16, and
        // the later acknowledge(40) still leaves 24 pending, as due(1400) shows.
        box.track(8, new byte[]{1}, 1000); box.track(16, new byte[]{2}, 1000); box.track(24, new byte[]{3}, 1100);
        box.acknowledge(16);
        box.acknowledge(40);
        // 24 was tracked at 1100, so it falls due at 1400, not at 1399, and then again 300 ms
        // later at 1700, not at 1699. 8 and 16 would have been due at 1300, but being acknowledged
        // they never return.
        assertTrue(box.due(1399).isEmpty());
        List<byte[]> due = box.due(1400);
        assertEquals(1, due.size());
        assertArrayEquals(new byte[]{3}, due.get(0));
        assertTrue(box.due(1699).isEmpty());
        assertEquals(1, box.due(1700).size());
        box.acknowledge(24);
        assertTrue(box.due(5000).isEmpty());
    }

    @Test public void transportSendsUnacknowledgedDatagramsAgain() throws Exception {
        // The loopback socket plays the camera. Its 2-second timeout bounds the wait for the first
        // two datagrams.
        try (DatagramSocket camera = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            camera.setSoTimeout(2000);
            DumlTransport t = new DumlTransport(m -> kotlin.Unit.INSTANCE, camera.getLocalPort());
            t.open("127.0.0.1");
            t.sendDuml(2, 0x71, new byte[5], 1, 0, 0x40);
            long sent = System.currentTimeMillis();
            t.sendDuml(2, 0x71, new byte[5], 1, 0, 0x40);
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            // Datagram layout as asserted: a u16 total length at 0, a u16 sequence at 4, byte 6 =
            // 1 for data, and the DUML frame from offset 8. The second send's sequence is the
            // first plus 8, wrapped to 16 bits.
            byte[] first = receive(camera, p), second = receive(camera, p);
            assertEquals(1, first[6]);
            assertEquals(first.length, Protocol.u16(first, 0));
            assertEquals((Protocol.u16(first, 4) + 8) & 0xffff, Protocol.u16(second, 4));
            assertEquals(0x71, DjiMessage.Companion.fromBytes(Arrays.copyOfRange(first, 8, first.length)).getCmdId());
            // The camera acknowledges the first; only the second comes again, 300 ms apart.
            byte[] ack = new byte[8]; ack[0] = 8; ack[2] = first[4]; ack[3] = first[5]; ack[6] = 3;
            camera.send(new DatagramPacket(ack, 8, p.getSocketAddress()));
            // A 5 ms timeout turns receive into a poll. Each pass, recvAll(20) lets the transport
            // take in the ack and send whatever is due.
            camera.setSoTimeout(5);
            List<Long> resent = new ArrayList<>();
            while (resent.size() < 2 && System.currentTimeMillis() - sent < 3000) {
                t.recvAll(20);
                try { assertArrayEquals(second, receive(camera, p)); resent.add(System.currentTimeMillis() - sent); } catch (SocketTimeoutException e) {}
            }
            // The first resend comes at least 300 ms after sending and the next one at least 290
            // ms later, which leaves a small margin for timing jitter.
            assertTrue(resent.toString(), resent.size() == 2 && resent.get(0) >= 300 && resent.get(1) - resent.get(0) >= 290);
            t.close();
        }
    }

    static byte[] receive(DatagramSocket socket, DatagramPacket p) throws Exception {
        socket.receive(p);
        // p's buffer is reused for every receive, so only the bytes actually received are copied
        // out.
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    @Test public void sessionPagesThroughTheFileList() throws Exception {
        StandInCamera camera = new StandInCamera();
        camera.controllers.add("phone-1");
        StandInCameraNetwork network = new StandInCameraNetwork(camera);
        network.start();
        try {
            CameraSession session = new CameraSession(m -> kotlin.Unit.INSTANCE, 9004, false, null);
            session.setPairingFrame(OsmoCommands.INSTANCE.setPairingPin("osmo", "phone-1"));
            List<CameraFile> files = new ArrayList<>(session.fetchFileList("127.0.0.1"));
            assertTrue(session.getHandshakeOk());
            assertEquals(3, files.size());
            // The first page holds 3 files and reports more; the second page finishes the list,
            // and asking again returns nothing.
            assertTrue(session.getMoreAvailable());
            files.addAll(session.fetchNextPage());
            assertFalse(session.getMoreAvailable());
            assertTrue(session.fetchNextPage().isEmpty());
            List<StandInCamera.MediaFile> expected = camera.files();
            assertEquals(expected.size(), files.size());
            for (int i = 0; i < files.size(); i++) assertEquals(expected.get(expected.size() - 1 - i).index, files.get(i).getFileIndex());
            session.close();
        } finally { network.close(); }
    }
}
