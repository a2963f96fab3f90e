/*
 * The media server's path of one rendition of a file.
 */
package dev.ellenex.osmosis.dcf

object DcfUrls {
    /** Type 0 the original, 1 a video's thumbnail, 2 and 18 the scaled previews of a photo and a video. */
    fun of(index: Long, type: Int): String = "/media/$index/$type"
}
