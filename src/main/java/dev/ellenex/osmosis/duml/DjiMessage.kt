/*
 * One DUML frame: 0x55, a 10-bit length (bytes 1-2, marker 0x04 in byte 2's upper bits), a CRC-8
 * of those three bytes, sender, receiver, a little-endian sequence, flags, command set, command id,
 * the payload and a little-endian CRC-16 of everything before it.
 */
package dev.ellenex.osmosis.duml

/** Flags 0x40 ask for a reply, 0x80 mark one. */
class DjiMessage(
    val sender: Int,
    val receiver: Int,
    val sequence: Int,
    val flags: Int,
    val cmdSet: Int,
    val cmdId: Int,
    val payload: ByteArray,
) {
    fun toBytes(): ByteArray {
        val length = 13 + payload.size
        require(length <= 1023) { "DUML frame too large" }
        val out = ByteArray(length)
        out[0] = 0x55; out[1] = length.toByte(); out[2] = ((length ushr 8) or 4).toByte()
        out[3] = crc(out, 3, 0x77, 0x8c).toByte()
        out[4] = sender.toByte(); out[5] = receiver.toByte()
        out[6] = sequence.toByte(); out[7] = (sequence ushr 8).toByte()
        out[8] = flags.toByte(); out[9] = cmdSet.toByte(); out[10] = cmdId.toByte()
        payload.copyInto(out, 11)
        val check = crc(out, length - 2, 0x3692, 0x8408)
        out[length - 2] = check.toByte(); out[length - 1] = (check ushr 8).toByte()
        return out
    }

    companion object {
        /** Reads one whole frame; throws IllegalArgumentException when [bytes] is not exactly one. */
        fun fromBytes(bytes: ByteArray): DjiMessage {
            require(bytes.size >= 13 && bytes[0] == 0x55.toByte()) { "not a DUML frame" }
            val length = u8(bytes, 1) or ((u8(bytes, 2) and 3) shl 8)
            require(length == bytes.size && u8(bytes, 2) and 0xfc == 4) { "bad DUML length" }
            require(u8(bytes, 3) == crc(bytes, 3, 0x77, 0x8c)) { "bad DUML header check" }
            require(u8(bytes, length - 2) or (u8(bytes, length - 1) shl 8) == crc(bytes, length - 2, 0x3692, 0x8408)) { "bad DUML check" }
            return DjiMessage(u8(bytes, 4), u8(bytes, 5), u8(bytes, 6) or (u8(bytes, 7) shl 8), u8(bytes, 8),
                u8(bytes, 9), u8(bytes, 10), bytes.copyOfRange(11, length - 2))
        }

        /** Every valid frame found anywhere in [bytes], in order. */
        fun scan(bytes: ByteArray): List<DjiMessage> {
            val out = ArrayList<DjiMessage>()
            var index = 0
            while (index + 13 <= bytes.size) {
                val length = if (bytes[index] == 0x55.toByte()) u8(bytes, index + 1) or ((u8(bytes, index + 2) and 3) shl 8) else 0
                val message = if (length >= 13 && index + length <= bytes.size)
                    runCatching { fromBytes(bytes.copyOfRange(index, index + length)) }.getOrNull() else null
                if (message != null) { out.add(message); index += length } else index++
            }
            return out
        }

        /** Reflected CRC over the first [length] bytes. */
        fun crc(data: ByteArray, length: Int, initial: Int, polynomial: Int): Int {
            var crc = initial
            for (i in 0 until length) {
                crc = crc xor u8(data, i)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor polynomial else crc ushr 1 }
            }
            return crc
        }

        private fun u8(bytes: ByteArray, index: Int) = bytes[index].toInt() and 0xff
    }
}
