/*
 * Encodes and decodes framed packets. frame builds a packet with a one-byte header CRC and a
 * two-byte trailing CRC, and accept reassembles such packets from arbitrary chunks into Message
 * objects. The instance buffer carries an incomplete tail between accept calls, so one instance
 * should serve one byte stream. packed, join, statusString and appInfo build or read payload
 * bodies.
 */
package local.intervalvlog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

final class Duml {
  byte[] buffer = new byte[0];

  /**
   * A bitwise reflected CRC over the first length bytes. Each byte is XORed into the low bits,
   * then the value shifts right eight times, XORing the polynomial whenever a one bit falls out.
   */
  static int crc(byte[] data, int length, int initial, int polynomial) {
    int crc = initial;
    for (int offset = 0; offset < length; offset++) {
      crc ^= data[offset] & 0xff;
      for (int bit = 0; bit < 8; bit++) {
        boolean lsb = (crc & 1) != 0;
        crc >>>= 1;
        if (lsb) crc ^= polynomial;
      }
    }
    return crc;
  }

  static byte[] frame(
      int sender, int receiver, int sequence, int commandType, int cmdSet, int id, byte[] payload) {
    // The length covers 11 header bytes plus 2 CRC bytes; for example, a 4-byte payload gives 17.
    // It is split between byte 1 and the low two bits of byte 2, whose upper bits hold 0x04.
    int length = 13 + payload.length;
    if (length > 1023) throw new IllegalArgumentException("DUML frame too large");
    byte[] output = new byte[length];
    output[0] = 0x55;
    output[1] = (byte) length;
    output[2] = (byte) ((length >>> 8) | 0x04);
    output[3] = (byte) crc(output, 3, 0x77, 0x8c);
    output[4] = (byte) sender;
    output[5] = (byte) receiver;
    Protocol.put(output, 6, sequence, 2);
    output[8] = (byte) commandType;
    output[9] = (byte) cmdSet;
    output[10] = (byte) id;
    System.arraycopy(payload, 0, output, 11, payload.length);
    Protocol.put(output, length - 2, crc(output, length - 2, 0x3692, 0x8408), 2);
    return output;
  }

  synchronized void accept(byte[] chunk, Consumer<Message> callback) {
    if (chunk.length > 8192) return;
    byte[] data = Arrays.copyOf(buffer, buffer.length + chunk.length);
    System.arraycopy(chunk, 0, data, buffer.length, chunk.length);
    int offset = 0;
    // The scan steps forward one byte at a time past anything that lacks a start byte, a plausible
    // length, the 0x04 marker bits and a matching header CRC. A frame cut off by the end of the
    // data stops the scan so its bytes are kept for the next chunk.
    while (offset + 4 <= data.length) {
      if (data[offset] != 0x55) { offset++; continue; }
      int length = (data[offset + 1] & 0xff) | ((data[offset + 2] & 3) << 8);
      if (length < 13 || length > 1023 || (data[offset + 2] & 0xfc) != 4) {
        offset++; continue;
      }
      if ((data[offset + 3] & 0xff) != crc(Arrays.copyOfRange(data, offset, offset + 3), 3, 0x77, 0x8c)) {
        offset++; continue;
      }
      if (offset + length > data.length) break;
      byte[] packet = Arrays.copyOfRange(data, offset, offset + length);
      if (Protocol.u16(packet, packet.length - 2) != crc(packet, packet.length - 2, 0x3692, 0x8408)) {
        offset++; continue;
      }
      callback.accept(new Message(packet));
      offset += length;
    }
    buffer = Arrays.copyOfRange(data, offset, data.length);
    // A leftover longer than 2048 bytes is discarded entirely, bounding buffer growth.
    if (buffer.length > 2048) buffer = new byte[0];
  }

  static byte[] packed(String value) {
    byte[] raw = value.getBytes(StandardCharsets.UTF_8);
    if (raw.length > 255) throw new IllegalArgumentException();
    byte[] output = new byte[raw.length + 1];
    output[0] = (byte) raw.length;
    System.arraycopy(raw, 0, output, 1, raw.length);
    return output;
  }

  static byte[] join(byte[]... parts) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    for (byte[] part : parts) output.write(part, 0, part.length);
    return output.toByteArray();
  }

  static String statusString(byte[] value) {
    // A reply must be a zero status byte, a length byte and that many UTF-8 bytes; any other shape
    // yields null.
    if (value.length < 2 || value[0] != 0 || (value[1] & 0xff) > value.length - 2) return null;
    return new String(value, 2, value[1] & 0xff, StandardCharsets.UTF_8);
  }

  static byte[] appInfo() {
    byte[] body = new byte[62];
    body[1] = 'A';
    body[2] = 'P';
    body[3] = 'P';
    body[41] = 2;
    body[50] = 2;
    body[51] = 8;
    return body;
  }

  static final class Message {
    final int sender;
    final int receiver;
    final int sequence;
    final int flags;
    final int set;
    final int id;
    final byte[] payload;

    Message(byte[] packet) {
      sender = packet[4] & 0xff;
      receiver = packet[5] & 0xff;
      sequence = Protocol.u16(packet, 6);
      flags = packet[8] & 0xff;
      set = packet[9] & 0xff;
      id = packet[10] & 0xff;
      payload = Arrays.copyOfRange(packet, 11, packet.length - 2);
    }
  }
}
