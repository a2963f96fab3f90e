/*
 * Maps a CameraFile to the URLs for its thumbnail, preview and original, each built by DcfUrls
 * from the file index and a numeric type code.
 */
package dev.ellenex.osmosis.dcf

import dev.ellenex.osmosis.core.CameraFile
import dev.ellenex.osmosis.core.MediaAddressing

object DcfAddressing : MediaAddressing {
    // Videos use their own thumbnail type; photos use the EXIF thumbnail embedded in the original.
    override fun thumbnail(f: CameraFile): String =
        if (f.isVideo) DcfUrls.of(f.fileIndex, 1) else "exif:${DcfUrls.of(f.fileIndex, 0)}"

    /**
     * The chain always ends with the same type-0 URL that original returns, so the last entry is
     * never a scaled variant.
     */
    override fun previewChain(f: CameraFile): List<String> = listOf(
        // Scaled preview first; the type differs for videos and photos.
        DcfUrls.of(f.fileIndex, if (f.isVideo) 18 else 2),
        original(f),                                         // last-ditch: full-res file itself
    )

    override fun original(f: CameraFile): String = DcfUrls.of(f.fileIndex, 0)
}
