/*
 * Picks a mount index for a file from bit 30 of its handle.
 */
package dev.ellenex.osmosis.core

/** Storage grouping by semantic field, never by model name. */
object StorageRules {

    /** Handle bit 30 marks the internal volume. */
    const val INTERNAL_BIT: Long = 0x40000000L

    /**
     * Guesses which mount a file belongs to: 0 when the camera has a single SD
     * storage; otherwise 1 when [INTERNAL_BIT] is set in [handle] (or in
     * [cmdHandle] when [handle] is 0), else 0. Null when neither handle is known.
     */
    fun mountGuess(singleSdStorage: Boolean, handle: Long, cmdHandle: Long): Int? {
        if (singleSdStorage) return 0
        // A zero handle counts as unknown, so cmdHandle is used instead, and if both are zero the
        // result is null.
        val fileId = if (handle != 0L) handle else cmdHandle
        if (fileId == 0L) return null
        // For example, 0x40000005 has bit 30 set and maps to 1, while 0x00000005 maps to 0.
        return if (fileId and INTERNAL_BIT != 0L) 1
        else 0
    }
}
