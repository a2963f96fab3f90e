/*
 * The DUML bodies and frames that the app sends on the camera's Wi-Fi side.
 */
package dev.ellenex.osmosis.duml

object OsmoCommands {
    /** The app's 0/0x81 identity body: "APP" at bytes 1-3, 2 at 41 and 50, 8 at 51. */
    val APP_DEVICE_INFO: ByteArray = ByteArray(62).apply {
        this[1] = 'A'.code.toByte(); this[2] = 'P'.code.toByte(); this[3] = 'P'.code.toByte()
        this[41] = 2; this[50] = 2; this[51] = 8
    }

    /** The 7/7/0x45 pairing frame from the app (2): the length-prefixed [identity], then [user]. */
    fun setPairingPin(user: String, identity: String): ByteArray =
        DjiMessage(2, 7, 0, 0x40, 7, 0x45, packed(identity) + packed(user)).toBytes()

    private fun packed(value: String): ByteArray {
        val raw = value.toByteArray(Charsets.UTF_8)
        require(raw.size <= 255)
        return byteArrayOf(raw.size.toByte()) + raw
    }
}
