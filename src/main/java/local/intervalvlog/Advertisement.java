/*
 * Builds a seven-byte wake payload from a colon-separated address and recognizes a device by its
 * normalized advertised name or by one record in raw advertisement bytes.
 */
package local.intervalvlog;

import java.util.Locale;

/** Action 4 BLE magic wake detector. */
final class Advertisement {
  static byte[] wakePayload(String macAddress) {
    byte[] d = new byte[7];
    d[0] = 0x50;
    String[] p = macAddress.split(":");
    // Octets go in reverse order: the last address octet lands in d[1] and the first in d[6].
    for (int i = 0; i < 6; i++) d[i + 1] = (byte) Integer.parseInt(p[5 - i], 16);
    return d;
  }

  static boolean matches(String name, byte[] data) {
    if (name != null) {
      String n = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
      if (n.contains("osmoaction4") || n.equals("gintmrsaction4")) return true;
    }
    for (int o = 0; data != null && o < data.length; ) {
      int l = data[o] & 0xff;
      // A zero length or a record running past the array ends the scan, so truncated data yields
      // false instead of an index error.
      if (l == 0 || o + l >= data.length) break;
      if (l >= 6
          && (data[o + 1] & 0xff) == 0xff
          && (data[o + 2] & 0xff) == 0xaa
          && (data[o + 3] & 0xff) == 0x08
          && (data[o + 6] & 0xff) == 0xfa) return true;
      o += l + 1;
    }
    return false;
  }
}
