/*
 * Holds one index entry and converts it to the core CameraFile, deriving the storage and path from
 * the file index through DcfIndex.
 */
package dev.ellenex.osmosis.dcf

import dev.ellenex.osmosis.core.CameraFile

/** One file entry in the DCF index. */
data class DcfRecord(
    val fileIndex: Long,
    val sizeBytes: Long,
    val durationSec: Int,
    val mtimeEpoch: Long,
    val starred: Boolean = false,
    val resolution: String? = null,
    val fps: Int = 0,
) {
    val storage: Int get() = DcfIndex.storage(fileIndex)

    /**
     * A positive duration picks the MP4 extension, otherwise JPG; the name serves as both id and
     * path, and fps 30 becomes "30fps" while 0 gives null.
     */
    fun toCameraFile(): CameraFile {
        val name = DcfIndex.path(fileIndex, if (durationSec > 0) "MP4" else "JPG")
        return CameraFile(
            id = name, path = name, storage = storage,
            resolution = resolution, fps = if (fps > 0) "${fps}fps" else null,
            sizeBytes = sizeBytes, durationSec = durationSec,
            mtimeEpochSec = mtimeEpoch, starred = starred, fileIndex = fileIndex,
        )
    }
}
