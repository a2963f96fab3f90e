/*
 * Builds and parses little-endian binary frames: a 0xaa start byte, a 10-bit total length in bytes
 * 1–2, type at 3, sequence at 8–9, a 16-bit crc of bytes 0–9 at 10–11, feature and action at 12–13, the
 * value from 14, and a 32-bit crc of everything before the last four bytes. frame writes this
 * layout, valid checks it, and receive reassembles frames from arbitrary chunks by keeping
 * unconsumed bytes in pending between calls.
 */
package local.intervalvlog;

import java.util.Arrays;
import java.util.function.Consumer;

public final class Protocol {
    private byte[] pending = new byte[0];

    public static int u16(byte[] bytes, int offset) {
        // Little-endian: the first byte is the low half.
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }

    public static long u32(byte[] bytes, int offset) {
        // The cast to long keeps a high bit 31 from turning the result negative.
        return u16(bytes, offset) | (long) u16(bytes, offset + 2) << 16;
    }

    public static void put(byte[] bytes, int offset, long value, int width) {
        // Writes the lowest byte first; any bits above width bytes are dropped.
        for (int index = 0; index < width; index++) bytes[offset + index] = (byte) (value >>> index * 8);
    }

    static long crc(byte[] bytes, int end, boolean wide) {
        // Bitwise right-shifting crc in which both widths share one start value; the result is
        // masked to 16 or 32 bits.
        long polynomial = wide ? 0xedb88320L : 0xa001L;
        long crc = 0x3aa3L;
        for (int index = 0; index < end; index++) {
            crc ^= bytes[index] & 0xff;
            for (int bit = 0; bit < 8; bit++) crc = (crc >>> 1) ^ (((crc & 1) != 0) ? polynomial : 0);
        }
        return crc & (wide ? 0xffffffffL : 0xffffL);
    }

    public static byte[] frame(int type, int sequence, int feature, int action, byte[] value) {
        // 14 header bytes plus the 4-byte trailer, e.g. a 5-byte value gives 23; 1023 is the
        // largest size the 10-bit length field holds.
        int size = value.length + 18;
        if (size > 1023) throw new IllegalArgumentException("frame too long");
        byte[] bytes = new byte[size];
        bytes[0] = (byte) 0xaa;
        put(bytes, 1, size, 2);
        bytes[3] = (byte) type;
        put(bytes, 8, sequence, 2);
        // Bytes 4–7 stay zero, and the header crc is written only once bytes 0–9 are final because
        // it covers them.
        put(bytes, 10, crc(bytes, 10, false), 2);
        bytes[12] = (byte) feature;
        bytes[13] = (byte) action;
        System.arraycopy(value, 0, bytes, 14, value.length);
        put(bytes, size - 4, crc(bytes, size - 4, true), 4);
        return bytes;
    }

    public static boolean valid(byte[] bytes) {
        return bytes.length >= 18
                && (bytes[0] & 0xff) == 0xaa
                && (u16(bytes, 1) & 0x3ff) == bytes.length
                && u16(bytes, 10) == crc(bytes, 10, false)
                && u32(bytes, bytes.length - 4) == crc(bytes, bytes.length - 4, true);
    }

    public void reset() {
        pending = new byte[0];
    }

    public void receive(byte[] chunk, Consumer<byte[]> output) {
        // On overflow both the buffered bytes and this chunk are discarded, and parsing resyncs on
        // a later start byte.
        if (pending.length + chunk.length > 8192) {
            reset();
            return;
        }
        int oldLength = pending.length;
        pending = Arrays.copyOf(pending, oldLength + chunk.length);
        System.arraycopy(chunk, 0, pending, oldLength, chunk.length);
        int offset = 0;
        // Three bytes are the minimum needed to read the length field.
        while (pending.length - offset >= 3) {
            if ((pending[offset] & 0xff) != 0xaa) {
                offset++;
                continue;
            }
            int length = u16(pending, offset + 1) & 0x3ff;
            // A length below the frame minimum marks this 0xaa as noise, so the scan slides one
            // byte.
            if (length < 18) {
                offset++;
                continue;
            }
            if (pending.length - offset < 12) break;
            byte[] header = Arrays.copyOfRange(pending, offset, offset + 12);
            // The header crc rejects a false start byte early, instead of waiting for a bogus
            // length of data.
            if (u16(header, 10) != crc(header, 10, false)) {
                offset++;
                continue;
            }
            // An incomplete frame stops the scan and is kept from offset for the next chunk.
            if (pending.length - offset < length) break;
            byte[] frame = Arrays.copyOfRange(pending, offset, offset + length);
            if (valid(frame)) {
                output.accept(frame);
                offset += length;
            } else {
                // A bad trailing crc slides the scan one byte rather than skipping the claimed
                // length.
                offset++;
            }
        }
        pending = Arrays.copyOfRange(pending, offset, pending.length);
    }
}
