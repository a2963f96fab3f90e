/*
 * Derives a file's mount and DCF path from its index.
 */
package dev.ellenex.osmosis.dcf

import dev.ellenex.osmosis.core.StorageRules

object DcfIndex {
    /** Mount of [fileIndex]: 1 when its internal bit is set, else 0. */
    fun storage(fileIndex: Long): Int = StorageRules.mountGuess(false, fileIndex, 0) ?: 0

    /** Folder 100 + number / 10000, file number % 10000: index 1 is "/DCIM/100MEDIA/CAM_0001.JPG". */
    fun path(fileIndex: Long, ext: String): String {
        val number = fileIndex and (StorageRules.INTERNAL_BIT - 1)
        return "/DCIM/%03dMEDIA/CAM_%04d.%s".format(100 + number / 10000, number % 10000, ext)
    }
}
