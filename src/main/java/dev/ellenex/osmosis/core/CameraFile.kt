/*
 * One file on the camera as the app shows it: its path on the camera, its mount, what it is, and
 * the media-server paths of its thumbnail and proxy.
 */
package dev.ellenex.osmosis.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A camera file; [thumbPath] and [proxyPath] are filled in by the session that listed it. */
data class CameraFile(
    val id: String,
    val path: String,
    val storage: Int,
    val resolution: String? = null,
    val fps: String? = null,
    val sizeBytes: Long = 0,
    val durationSec: Int = 0,
    val mtimeEpochSec: Long = 0,
    val starred: Boolean = false,
    val fileIndex: Long = 0,
    val thumbPath: String = "",
    val proxyPath: String? = null,
) {
    val name: String get() = path.substringAfterLast('/')
    val isVideo: Boolean get() = path.endsWith(".MP4", ignoreCase = true)
    /** Local time of [mtimeEpochSec], e.g. "2025-06-01 14:05". */
    val dateTaken: String get() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(mtimeEpochSec * 1000))
}
