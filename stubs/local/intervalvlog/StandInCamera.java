/*
 * Stands in for the action camera that the app drives, on its Bluetooth LE side: the peripheral
 * behind service fff0 (the app writes fff5, the camera notifies fff4) that answers CameraService's
 * 0xAA Protocol frames and MimoLink's 0x55 DUML frames, shows up in a scan and wakes on the wake
 * advertisement. It also holds the camera's state (mode, recording, photo, sleep, battery, free
 * space, parameters, files, Wi-Fi name and password), which StandInCameraNetwork serves over
 * Wi-Fi. Every reply is derived from that state and the request; all access is synchronized.
 */
package local.intervalvlog;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class StandInCamera {
    static final long CAPACITY = 64L << 30, VIDEO_BYTES_PER_SECOND = 12_500_000L, PHOTO_BYTES = 4_000_000L;
    static final String VERSION = "StandIn 01.00.0000";
    public final String address = "C0:FF:EE:00:00:04";
    public final String name = "StandIn Camera";
    final String wifiName = "StandIn-0004", wifiPassword = "standin-0004";
    final List<Link> links = new ArrayList<>();
    final List<MediaFile> files = new ArrayList<>();
    /** Parameter values by their read id; a write id is its read id minus one. */
    final Map<Integer, byte[]> values = new HashMap<>();
    /** Identities approved on the auxiliary link (pairing 7/7/0x45). */
    final Set<String> controllers = new HashSet<>();
    int mode = 1, eis = 1, battery = 80, heat = 0, fov = 0;
    boolean recording, photo, sleeping, playback;
    long recordingSince, lastPush = Long.MIN_VALUE / 2;

    public StandInCamera() {
        values.put(25, new byte[]{10, 3, 0, 0, 0}); // resolution 1080P 16:9, 30 fps
        values.put(31, new byte[]{1, 0}); // automatic exposure
        values.put(43, new byte[]{3}); // ISO 100
        byte[] shutter = new byte[7];
        shutter[0] = 1;
        Protocol.put(shutter, 1, 0x8000 | 60, 2); // 1/60 s
        values.put(41, shutter);
        values.put(45, new byte[]{0, 56, 0, 0, 0}); // automatic white balance
        values.put(47, new byte[]{16}); // 0 EV
        long now = System.currentTimeMillis() / 1000;
        addFile(false, 0, now - 7200);
        addFile(true, 12, now - 5400);
        addFile(false, 0, now - 3600);
        addFile(true, 8, now - 1800);
    }

    public static final class MediaFile {
        public final long index;
        public final boolean video;
        public final int durationSec;
        public final long mtimeEpoch;
        public final long size;

        MediaFile(long index, boolean video, int durationSec, long mtimeEpoch, long size) {
            this.index = index;
            this.video = video;
            this.durationSec = durationSec;
            this.mtimeEpoch = mtimeEpoch;
            this.size = size;
        }
    }

    /** Flags, the maker's manufacturer record (ff aa 08 .. .. fa) and the complete local name. */
    public byte[] scanRecord() {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        return Duml.join(new byte[]{2, 1, 6, 6, (byte) 0xff, (byte) 0xaa, 8, 0, 0, (byte) 0xfa,
                (byte) (text.length + 1), 9}, text);
    }

    /** A GATT link opened; notify (a value on fff4) is called with this camera's lock held. */
    public synchronized Link open(Consumer<byte[]> notify) {
        Link link = new Link(notify);
        links.add(link);
        return link;
    }

    public String ssid() { return wifiName; }

    public String password() { return wifiPassword; }

    public synchronized boolean recording() { return recording; }

    public synchronized boolean playback() { return playback; }

    /** Set by the Wi-Fi side while it plays a file back; reported in the 2/0x80 push. */
    public synchronized void playback(boolean on) {
        if (playback != on) { playback = on; broadcast(); }
    }

    public synchronized List<MediaFile> files() { return new ArrayList<>(files); }

    /** A photo in progress is written at the next tick; status is pushed each second and on change. */
    public synchronized void tick() {
        boolean changed = photo;
        if (photo) { photo = false; addFile(false, 0, System.currentTimeMillis() / 1000); }
        if (changed || SystemClock.elapsedRealtime() - lastPush >= 1000) broadcast();
    }

    public synchronized void advertisement(byte[] manufacturerData) {
        if (sleeping && Arrays.equals(manufacturerData, Advertisement.wakePayload(address))) {
            sleeping = false;
            broadcast();
        }
    }

    /**
     * DUML 1/2 parameters. Reads return status 0 and the stored value; writes (read id minus one)
     * of the stored value's length replace it. 142 is keyed: read {0,1,9,0} answers
     * {0, 0,1,9,0, 1, fov}, write {1,1,9,0,1,fov}. Anything else gets status 1.
     */
    public synchronized byte[] parameter(int id, byte[] payload) {
        if (id == 142) {
            if (Arrays.equals(payload, new byte[]{0, 1, 9, 0}))
                return Duml.join(new byte[]{0}, payload, new byte[]{1, (byte) fov});
            if (payload.length == 6 && Arrays.equals(Arrays.copyOf(payload, 5), new byte[]{1, 1, 9, 0, 1})) {
                fov = payload[5] & 255;
                return new byte[]{0};
            }
            return new byte[]{1};
        }
        byte[] value = values.get(id);
        if (value != null) return Duml.join(new byte[]{0}, value);
        value = values.get(id + 1);
        if (value == null || payload.length != value.length) return new byte[]{1};
        values.put(id + 1, payload.clone());
        if (id == 24) broadcast(); // resolution and frame rate are part of the status push
        return new byte[]{0};
    }

    void addFile(boolean video, int seconds, long epoch) {
        long index = files.isEmpty() ? 1 : files.get(files.size() - 1).index + 1;
        files.add(new MediaFile(index, video, seconds, epoch, video ? seconds * VIDEO_BYTES_PER_SECOND : PHOTO_BYTES));
    }

    long freeBytes() {
        long used = recording ? (SystemClock.elapsedRealtime() - recordingSince) / 1000 * VIDEO_BYTES_PER_SECOND : 0;
        for (MediaFile file : files) used += file.size;
        return Math.max(0, CAPACITY - used);
    }

    /** The 0x1d/2 push at the offsets CameraService.receive reads. */
    byte[] status() {
        byte[] p = new byte[38], format = values.get(25);
        p[0] = (byte) mode;
        p[1] = (byte) (recording || photo ? 3 : 0);
        p[2] = format[0];
        p[3] = format[1];
        p[4] = (byte) eis;
        Protocol.put(p, 15, freeBytes() >> 20, 4);
        Protocol.put(p, 23, freeBytes() / VIDEO_BYTES_PER_SECOND, 4);
        p[28] = (byte) (sleeping ? 3 : 0);
        p[30] = (byte) heat;
        p[37] = (byte) battery;
        return p;
    }

    void broadcast() {
        lastPush = SystemClock.elapsedRealtime();
        for (Link link : new ArrayList<>(links)) link.push();
    }

    /** 0x1d/3: action 0 starts a clip (mode 1) or takes a photo (mode 5), 1 stops a clip. */
    int record(int action) {
        if (sleeping || photo) return 1;
        if (action == 1) {
            if (recording) {
                recording = false;
                addFile(true, (int) Math.max(1, (SystemClock.elapsedRealtime() - recordingSince) / 1000),
                        System.currentTimeMillis() / 1000);
            }
            return 0;
        }
        if (action != 0 || recording || (mode != 1 && mode != 5)) return 1;
        if (mode == 5) photo = true;
        else { recording = true; recordingSince = SystemClock.elapsedRealtime(); }
        return 0;
    }

    int changeMode(int value) {
        if (sleeping || recording || photo || (value != 1 && value != 5)) return 1;
        mode = value;
        return 0;
    }

    int sleep() {
        if (sleeping || recording || photo) return 1;
        sleeping = true;
        return 0;
    }

    /** One GATT connection: reassembles its own writes and notifies only on itself. */
    public final class Link {
        final Consumer<byte[]> notify;
        final Protocol frames = new Protocol();
        final Duml duml = new Duml();
        boolean subscribed, armed, closed;
        int sequence = 1;

        Link(Consumer<byte[]> notify) { this.notify = notify; }

        public void write(byte[] chunk) {
            synchronized (StandInCamera.this) {
                if (closed) return;
                frames.receive(chunk, this::command);
                duml.accept(chunk, this::message);
            }
        }

        public void close() {
            synchronized (StandInCamera.this) {
                closed = true;
                links.remove(this);
            }
        }

        int next() { return sequence++ & 0xffff; }

        void push() {
            if (subscribed) notify.accept(Protocol.frame(0, next(), 0x1d, 2, status()));
            if (armed) notify.accept(Duml.frame(1, 2, next(), 0, 2, 0x80,
                    new byte[]{(byte) (recording ? 0x80 : 0), 0, 0, (byte) (playback ? 0x40 : 0)}));
        }

        void reply(int sequence, int set, int id, int result) {
            notify.accept(Protocol.frame(0x20, sequence, set, id, new byte[]{(byte) result}));
        }

        /** CameraService's 0xAA requests; its 0x20-flagged answers (to the pairing request) need nothing. */
        void command(byte[] frame) {
            if ((frame[3] & 0x20) != 0) return;
            int set = frame[12] & 255, id = frame[13] & 255, sequence = Protocol.u16(frame, 8);
            byte[] p = Arrays.copyOfRange(frame, 14, frame.length - 4);
            if (set == 0 && id == 25 && p.length >= 4) {
                byte[] accepted = Arrays.copyOf(Arrays.copyOf(p, 4), 9); // the request's id, status 0 at [4]
                notify.accept(Protocol.frame(0x20, sequence, 0, 25, accepted));
                byte[] request = new byte[33];
                Protocol.put(request, 0, 0xFF33L, 4);
                request[4] = 6;
                String[] octets = address.split(":");
                for (int i = 0; i < 6; i++) request[5 + i] = (byte) Integer.parseInt(octets[i], 16);
                request[26] = 2; // bytes 27-28 stay 0: accepted on the camera
                notify.accept(Protocol.frame(2, next(), 0, 25, request));
            } else if (set == 0 && id == 0) {
                notify.accept(Protocol.frame(0x20, sequence, 0, 0, VERSION.getBytes(StandardCharsets.UTF_8)));
            } else if (set == 0x1d && id == 5) {
                subscribed = true;
                reply(sequence, set, id, 0);
                push();
            } else {
                int result = set == 0x1d && id == 3 && p.length >= 5 ? record(p[4])
                        : set == 0x1d && id == 4 && p.length >= 5 ? changeMode(p[4])
                        : set == 0 && id == 26 ? sleep() : 1;
                reply(sequence, set, id, result);
                if (result == 0) broadcast();
            }
        }

        /** MimoLink's DUML requests (flagged 0x40), each answered with flags 0x80. */
        void message(Duml.Message m) {
            if ((m.flags & 0x40) == 0) return;
            byte[] result = {1};
            boolean approve = false;
            if (m.set == 0 && m.id == 0x2b) { armed = true; result = new byte[]{0}; }
            else if (m.set == 7 && m.id == 0x45 && m.payload.length > 0
                    && (m.payload[0] & 255) < m.payload.length) {
                String identity = new String(m.payload, 1, m.payload[0] & 255, StandardCharsets.UTF_8);
                approve = controllers.add(identity); // a new identity is approved by a later push
                result = new byte[]{0, (byte) (approve ? 0 : 1)};
            } else if (m.set == 7 && (m.id == 7 || m.id == 14)) {
                result = Duml.join(new byte[]{0}, Duml.packed(m.id == 7 ? wifiName : wifiPassword));
            } else if (m.set == 2 && m.receiver == 1) result = parameter(m.id, m.payload);
            else if (m.set == 0x53 && m.id == 0x10) result = new byte[]{0};
            notify.accept(Duml.frame(m.receiver, m.sender, m.sequence, 0x80, m.set, m.id, result));
            if (approve) notify.accept(Duml.frame(m.receiver, m.sender, next(), 0, 7, 0x46, new byte[]{1}));
        }
    }
}
