/*
 * Stands in for the action camera's Wi-Fi side, on 127.0.0.1: the data session on UDP 9004 (the
 * datagrams of dev.ellenex.osmosis.net.DumlTransport: handshake, acknowledgements, DUML replies,
 * status pushes and live H.265 pictures), TCP 7001 that takes the pairing frame, and the media
 * server on HTTP port 80 with the camera's files. Everything it answers comes from a StandInCamera.
 */
package local.intervalvlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.ellenex.osmosis.net.DumlTransport;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StandInCameraNetwork {
    static final int SYN = 0, DATA = 1, VIDEO = 2, ACK = 3, CHUNK = 1200;
    static final Pattern MEDIA = Pattern.compile("/media/(\\d+)/(\\d+)"),
            DCF = Pattern.compile("/DCIM/(\\d{3})MEDIA/CAM_(\\d{4})\\.(JPG|MP4)");
    final StandInCamera camera;
    final InetAddress loopback = InetAddress.getLoopbackAddress();
    /** Hosts whose pairing frame came on TCP 7001 with an identity that the camera approved. */
    final Set<InetAddress> pairedHosts = ConcurrentHashMap.newKeySet();
    final Map<String, byte[]> media = new ConcurrentHashMap<>();
    final Random random = new Random();
    DatagramSocket udp;
    ServerSocket pairing;
    HttpServer http;
    volatile boolean running;
    Session session;
    final List<Thread> threads = new ArrayList<>();

    /** The one app session on 9004; only the UDP thread touches it. */
    static final class Session {
        final SocketAddress peer;
        int appSeq, camSeq, videoSeq, dumlSeq, pictures;
        boolean paired, identified, pushes, video;
        long heard, pushedAt, pictureAt;

        Session(SocketAddress peer, int appSeq, int camSeq) {
            this.peer = peer;
            this.appSeq = appSeq;
            this.camSeq = camSeq;
            videoSeq = camSeq;
        }
    }

    public StandInCameraNetwork(StandInCamera camera) { this.camera = camera; }

    public void start() throws IOException {
        running = true;
        udp = new DatagramSocket(new InetSocketAddress(loopback, 9004));
        udp.setSoTimeout(20);
        pairing = new ServerSocket();
        pairing.setReuseAddress(true);
        pairing.bind(new InetSocketAddress(loopback, 7001));
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", this::serve);
        http.start();
        threads.add(thread(this::sessions, "standin-9004"));
        threads.add(thread(this::pairings, "standin-7001"));
    }

    /** Closes the ports and waits for their threads, so that the next stand-in can bind them. */
    public void close() {
        running = false;
        if (udp != null) udp.close();
        try { if (pairing != null) pairing.close(); } catch (IOException ignored) {}
        if (http != null) http.stop(0);
        for (Thread thread : threads) try { thread.join(3000); } catch (InterruptedException ignored) {}
        threads.clear();
    }

    static Thread thread(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // ---- UDP 9004 ----

    void sessions() {
        byte[] buffer = new byte[65535];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    udp.receive(packet);
                    datagram(packet.getSocketAddress(), Arrays.copyOf(buffer, packet.getLength()));
                } catch (SocketTimeoutException ignored) {}
                long now = System.currentTimeMillis();
                Session s = session;
                if (s == null) continue;
                // No datagram for 5 s: the app is gone.
                if (now - s.heard > 5000) { session = null; continue; }
                if (s.pushes && now - s.pushedAt >= 500) {
                    s.pushedAt = now;
                    boolean recording = camera.recording(), playback = camera.playback();
                    send(s, DATA, s.camSeq = next(s.camSeq), Duml.frame(1, 2, s.dumlSeq++ & 0xffff, 0, 2, 0x80,
                            new byte[]{(byte) (recording ? 0x80 : 0), 0, 0, (byte) (playback ? 0x40 : 0)}));
                }
                if (s.video && s.identified && paired(s) && !camera.playback() && now - s.pictureAt >= 100) {
                    s.pictureAt = now;
                    picture(s);
                }
            } catch (IOException e) {
                if (running) System.err.println("StandInCameraNetwork 9004: " + e);
            }
        }
    }

    void datagram(SocketAddress from, byte[] d) throws IOException {
        if (d.length < 8) return;
        int type = d[6];
        byte[] body = Arrays.copyOfRange(d, 8, d.length);
        if (type == SYN) {
            // Body: the app's base sequence and protocol version 1.
            if (body.length < 3 || body[2] != 1) return;
            int appSeq = Protocol.u16(body, 0);
            Session s = new Session(from, appSeq, random.nextInt(0x2000) * 8);
            s.heard = System.currentTimeMillis();
            session = s;
            byte[] answer = new byte[4];
            Protocol.put(answer, 0, s.camSeq, 2);
            Protocol.put(answer, 2, appSeq, 2);
            send(s, SYN, s.camSeq, answer);
            // Who is there: the app answers 0/0x81 with its identity body.
            send(s, DATA, s.camSeq = next(s.camSeq), Duml.frame(1, 2, s.dumlSeq++ & 0xffff, 0x40, 0, 0x81, new byte[0]));
            return;
        }
        Session s = session;
        if (s == null || !s.peer.equals(from)) return;
        s.heard = System.currentTimeMillis();
        if (type != DATA) return;
        // In order only; a repeat or a gap is just acknowledged, and the app sends it again.
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        if (Protocol.u16(d, 4) == next(s.appSeq)) {
            s.appSeq = Protocol.u16(d, 4);
            new Duml().accept(body, m -> {
                byte[] reply = frame(s, m);
                if (reply != null) replies.write(reply, 0, reply.length);
            });
        }
        if (replies.size() > 0) send(s, DATA, s.camSeq = next(s.camSeq), replies.toByteArray());
        else send(s, ACK, s.camSeq, new byte[0]);
    }

    /** One DUML frame from the app; the reply frame when it asks for one (flags 0x40). */
    byte[] frame(Session s, Duml.Message m) {
        if (m.set == 0 && m.id == 0x81 && m.payload.length > 3
                && new String(m.payload, 1, 3, StandardCharsets.US_ASCII).equals("APP")) s.identified = true;
        if ((m.flags & 0x40) == 0 || (m.flags & 0x80) != 0) return null;
        byte[] result;
        if (m.set == 7 && m.id == 0x45) {
            result = pairingCheck(m.payload);
            s.paired |= result.length > 1 && result[1] == 1;
        } else if (m.set == 0 && (m.id == 0x81 || m.id == 0x88 || m.id == 0x4F)) result = new byte[]{0};
        else if (!paired(s)) result = new byte[]{1};
        else if (m.set == 2 && m.id == 9 && m.payload.length > 10) {
            s.pushes = (m.payload[10] & 1) != 0;
            result = new byte[]{0};
        } else if (m.set == 9 && m.id == 0xA8) {
            s.video = true;
            result = new byte[]{0};
        } else if (m.set == 2 && m.id == 0x71 && m.payload.length >= 5) result = list(m.payload);
        else if (m.set == 2 && m.receiver == 1) result = camera.parameter(m.id, m.payload);
        else result = new byte[]{1};
        return Duml.frame(m.receiver, m.sender, m.sequence, 0x80, m.set, m.id, result);
    }

    boolean paired(Session s) {
        return s.paired || (s.peer instanceof InetSocketAddress
                && pairedHosts.contains(((InetSocketAddress) s.peer).getAddress()));
    }

    /**
     * 7/0x45 body: packed identity, packed user. {0, 1} when the identity was approved on the
     * camera's Bluetooth side, {0, 6} when not, {1} when the body is malformed.
     */
    byte[] pairingCheck(byte[] p) {
        int identity = p.length > 0 ? p[0] & 255 : -1;
        if (identity <= 0 || identity + 2 > p.length || (p[identity + 1] & 255) == 0
                || identity + 2 + (p[identity + 1] & 255) != p.length) return new byte[]{1};
        String id = new String(p, 1, identity, StandardCharsets.UTF_8);
        synchronized (camera) { return new byte[]{0, (byte) (camera.controllers.contains(id) ? 1 : 6)}; }
    }

    /** 2/0x71 {first u32, count u8}: newest first, {0, total u32, n, n rows of 15 bytes}. */
    byte[] list(byte[] p) {
        List<StandInCamera.MediaFile> files = camera.files();
        Collections.reverse(files);
        int first = (int) Math.min(Protocol.u32(p, 0), files.size());
        int n = Math.min(Math.min(p[4] & 255, 60), files.size() - first);
        byte[] out = new byte[6 + 15 * n];
        Protocol.put(out, 1, files.size(), 4);
        out[5] = (byte) n;
        for (int i = 0; i < n; i++) {
            StandInCamera.MediaFile f = files.get(first + i);
            int at = 6 + 15 * i;
            Protocol.put(out, at, f.index, 4);
            Protocol.put(out, at + 4, Math.min(f.size, 0xFFFFFFFFL), 4);
            Protocol.put(out, at + 8, f.video ? Math.max(1, f.durationSec) : 0, 2);
            Protocol.put(out, at + 10, f.mtimeEpoch, 4);
        }
        return out;
    }

    /** One picture (12-byte header, then an H.265 access unit) in video datagrams of CHUNK bytes. */
    void picture(Session s) throws IOException {
        byte[] unit = accessUnit(s.pictures % 10 == 0, s.pictures);
        byte[] picture = new byte[12 + unit.length];
        picture[2] = 1;
        picture[3] = (byte) 0xFF;
        Protocol.put(picture, 4, unit.length, 4);
        picture[8] = 12;
        picture[9] = (byte) (s.pictures % 10 == 0 ? 1 : 0);
        System.arraycopy(unit, 0, picture, 12, unit.length);
        for (int offset = 0; offset < picture.length; offset += CHUNK) {
            byte[] body = new byte[12 + Math.min(CHUNK, picture.length - offset)];
            Protocol.put(body, 0, s.pictures, 4);
            Protocol.put(body, 4, offset, 4);
            Protocol.put(body, 8, picture.length, 4);
            System.arraycopy(picture, offset, body, 12, body.length - 12);
            send(s, VIDEO, s.videoSeq = next(s.videoSeq), body);
        }
        s.pictures++;
    }

    /** Annex-B: VPS, SPS, PPS and an IDR slice for a key picture, else one trailing slice. */
    static byte[] accessUnit(boolean key, int number) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (key) {
            nal(out, 0x40, "0c01ffff016000000300b0000003000003005dac09");
            nal(out, 0x42, "0101600000030090000003000003005da00280802d165959a4932bc04040000003004000000642");
            nal(out, 0x44, "c172b46240");
        }
        Random filler = new Random(number);
        byte[] slice = new byte[key ? 6000 : 1800];
        // The slice body is seeded filler rather than coded picture data, unlike a camera's live
        // stream; each byte is 1 to 255, so the filler never holds a zero byte and never forms a
        // 00 00 01 start code inside the unit.
        for (int i = 0; i < slice.length; i++) slice[i] = (byte) (1 + filler.nextInt(255));
        slice[0] = (byte) 0xAF; // first_slice_segment_in_pic_flag and the start of the slice header
        out.write(new byte[]{0, 0, 0, 1, (byte) (key ? 0x26 : 0x02), 1}, 0, 6);
        out.write(slice, 0, slice.length);
        return out.toByteArray();
    }

    static void nal(ByteArrayOutputStream out, int header, String hex) {
        out.write(new byte[]{0, 0, 0, 1, (byte) header, 1}, 0, 6);
        out.writeBytes(DumlTransport.Companion.hex(hex));
    }

    static int next(int sequence) { return (sequence + 8) & 0xffff; }

    /** Header: length, acknowledgement (the app's last in-order sequence), sequence, type, 0. */
    void send(Session s, int type, int sequence, byte[] body) throws IOException {
        byte[] d = new byte[8 + body.length];
        Protocol.put(d, 0, d.length, 2);
        Protocol.put(d, 2, s.appSeq, 2);
        Protocol.put(d, 4, sequence, 2);
        d[6] = (byte) type;
        System.arraycopy(body, 0, d, 8, body.length);
        udp.send(new DatagramPacket(d, d.length, s.peer));
    }

    // ---- TCP 7001 ----

    void pairings() {
        while (running) {
            try (Socket socket = pairing.accept()) {
                socket.setSoTimeout(2000);
                InputStream in = socket.getInputStream();
                Duml parser = new Duml();
                List<Duml.Message> frames = new ArrayList<>();
                byte[] buffer = new byte[512];
                for (int count; frames.isEmpty() && (count = in.read(buffer)) > 0; )
                    parser.accept(Arrays.copyOf(buffer, count), frames::add);
                for (Duml.Message m : frames) {
                    if (m.set != 7 || m.id != 0x45) continue;
                    byte[] result = pairingCheck(m.payload);
                    if (result.length > 1 && result[1] == 1) pairedHosts.add(socket.getInetAddress());
                    OutputStream out = socket.getOutputStream();
                    out.write(Duml.frame(m.receiver, m.sender, m.sequence, 0x80, m.set, m.id, result));
                    out.flush();
                }
            } catch (IOException e) {
                if (running && !(e instanceof SocketTimeoutException)) System.err.println("StandInCameraNetwork 7001: " + e);
            }
        }
    }

    // ---- HTTP media server ----

    /** "/<storage><remote>": remote is a DCF path, "/media/<index>/<type>", or either behind "exif:". */
    void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher path = Pattern.compile("/(\\d+)(?:exif:)?(/.*)").matcher(exchange.getRequestURI().getPath());
            byte[] body = null;
            boolean video = false;
            if (path.matches()) {
                int storage = Integer.parseInt(path.group(1));
                Matcher dcf = DCF.matcher(path.group(2)), typed = MEDIA.matcher(path.group(2));
                long index = -1;
                int type = -1;
                if (dcf.matches()) {
                    index = (Long.parseLong(dcf.group(1)) - 100) * 10000 + Long.parseLong(dcf.group(2));
                    type = 0;
                } else if (typed.matches()) {
                    index = Long.parseLong(typed.group(1));
                    type = Integer.parseInt(typed.group(2));
                }
                for (StandInCamera.MediaFile f : camera.files()) {
                    if (f.index != index || storage != ((f.index & 0x40000000L) != 0 ? 1 : 0)) continue;
                    if (dcf.matches() && dcf.group(3).equals("MP4") != f.video) break;
                    body = rendition(f, type);
                    video = body != null && f.video && (type == 0 || type == 18);
                }
            }
            if (body == null) { exchange.sendResponseHeaders(404, -1); return; }
            exchange.getResponseHeaders().set("Content-Type", video ? "video/mp4" : "image/jpeg");
            // Sending a video plays it back on the camera for that time.
            if (video) camera.playback(true);
            try {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } finally {
                if (video) camera.playback(false);
            }
        }
    }

    /** Type 0 the original, 1 a video's thumbnail, 2 a photo's preview, 18 a video's proxy. */
    byte[] rendition(StandInCamera.MediaFile f, int type) {
        if (type != 0 && type != (f.video ? 1 : 2) && !(f.video && type == 18)) return null;
        return media.computeIfAbsent(f.index + "/" + type, key -> {
            Color colour = Color.getHSBColor((f.index * 0.17f) % 1f, 0.6f, 0.85f);
            if (f.video) return type == 1 ? jpeg(colour, 160, 120) : mp4(f, type == 18);
            if (type == 2) return jpeg(colour, 320, 240);
            return withExifThumbnail(jpeg(colour, 640, 480), jpeg(colour, 160, 120));
        });
    }

    static byte[] jpeg(Color colour, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor(colour.darker());
        g.fillRect(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(image, "jpg", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    /** An APP1 Exif segment right after SOI: TIFF, an empty IFD0 and IFD1 naming the thumbnail. */
    static byte[] withExifThumbnail(byte[] jpeg, byte[] thumbnail) {
        byte[] tiff = new byte[56 + thumbnail.length];
        tiff[0] = 'I'; tiff[1] = 'I'; tiff[2] = 42;
        Protocol.put(tiff, 4, 8, 4);   // IFD0 at 8: no entries, IFD1 at 14
        Protocol.put(tiff, 10, 14, 4);
        Protocol.put(tiff, 14, 3, 2);
        int[][] entries = {{0x0103, 3, 6}, {0x0201, 4, 56}, {0x0202, 4, thumbnail.length}};
        for (int i = 0; i < 3; i++) {
            int at = 16 + 12 * i;
            Protocol.put(tiff, at, entries[i][0], 2);
            Protocol.put(tiff, at + 2, entries[i][1], 2);
            Protocol.put(tiff, at + 4, 1, 4);
            Protocol.put(tiff, at + 8, entries[i][2], 4);
        }
        System.arraycopy(thumbnail, 0, tiff, 56, thumbnail.length);
        byte[] exif = "Exif\0\0".getBytes(StandardCharsets.US_ASCII);
        int length = 2 + exif.length + tiff.length;
        return Duml.join(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1,
                (byte) (length >> 8), (byte) length}, exif, tiff, Arrays.copyOfRange(jpeg, 2, jpeg.length));
    }

    /** ftyp, then mdat with the clip's first pictures (fewer for the proxy). */
    static byte[] mp4(StandInCamera.MediaFile f, boolean proxy) {
        ByteArrayOutputStream units = new ByteArrayOutputStream();
        for (int i = 0; i < (proxy ? 2 : 5); i++) {
            byte[] unit = accessUnit(i == 0, (int) f.index * 100 + i);
            units.write(unit, 0, unit.length);
        }
        byte[] ftyp = box("ftyp", Duml.join("isom".getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 2, 0},
                "isomiso2mp41".getBytes(StandardCharsets.US_ASCII)));
        // The file holds only ftyp and mdat with the access units back to back, and no moov box,
        // so unlike a clip recorded by a camera it carries no track or sample tables.
        return Duml.join(ftyp, box("mdat", units.toByteArray()));
    }

    static byte[] box(String type, byte[] body) {
        byte[] head = new byte[8];
        int size = 8 + body.length;
        head[0] = (byte) (size >>> 24); head[1] = (byte) (size >>> 16); head[2] = (byte) (size >>> 8); head[3] = (byte) size;
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, head, 4, 4);
        return Duml.join(head, body);
    }
}
