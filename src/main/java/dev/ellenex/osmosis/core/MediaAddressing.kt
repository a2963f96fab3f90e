/*
 * Maps a camera file to the media-server paths of its thumbnail, previews and original.
 */
package dev.ellenex.osmosis.core

interface MediaAddressing {
    fun thumbnail(f: CameraFile): String
    /** Scaled previews first, the original last. */
    fun previewChain(f: CameraFile): List<String>
    fun original(f: CameraFile): String
}
