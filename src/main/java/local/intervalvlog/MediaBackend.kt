/*
 * Lists the camera's media files as string rows over a paired data session. open fetches the first
 * page, checks the handshake and starts keep-alive; next appends later pages to the same cursor.
 */
package local.intervalvlog

import dev.ellenex.osmosis.camera.CameraSession
import dev.ellenex.osmosis.core.CameraFile
import dev.ellenex.osmosis.duml.OsmoCommands
import dev.ellenex.osmosis.net.DumlTransport
import java.io.IOException
import java.util.function.Consumer

/**
 * Drives the camera's Wi-Fi data session through [CameraSession] on TCP 9004 with the
 * pairing-PIN handshake. Keeps the file cursor so paging can fetch subsequent pages.
 *
 * The pairing PIN is `setPairingPin("osmo", identity)`.
 */
internal class MediaBackend(
    log: Consumer<String>,
    identity: String,
    transport: DumlTransport?,
) {
    private val session = CameraSession({ log.accept(it) }, 9004, /* isDefaultOut = */ true, transport).apply {
        // The pairing PIN uses the fixed username "osmo" together with our identity.
        pairingFrame = OsmoCommands.setPairingPin("osmo", identity = identity)
    }
    /**
     * Holds every file fetched so far; it stays empty until open runs.
     */
    private var files: List<CameraFile> = emptyList()

    @Throws(IOException::class)
    fun open(ip: String): Array<Array<String>> {
        files = session.fetchFileList(ip)
        // The list is assigned before this check, so a failed handshake still replaces files but
        // throws.
        if (!session.handshakeOk) throw IOException("相机 Wi-Fi 数据会话未建立")
        session.startKeepAlive() // keep the data session from going idle
        return rows(files)
    }

    /** Fetches the camera's next page (appended to the cursor). */
    @Throws(InterruptedException::class)
    fun next(): Array<Array<String>> {
        val more = session.fetchNextPage()
        // Only the new page becomes rows; 50 files then 20 more leaves 70 in files and returns 20
        // rows.
        files = files + more
        return rows(more)
    }

    fun hasMore() = session.moreAvailable

    private fun rows(items: List<CameraFile>): Array<Array<String>> =
        items.map {
            // Nine columns in fixed order; a null resolution or proxy path becomes an empty
            // string.
            arrayOf(
                it.name, it.path, it.thumbPath, it.storage.toString(), it.isVideo.toString(),
                it.durationSec.toString(), it.resolution ?: "", it.dateTaken,
                it.proxyPath ?: "",
            )
        }.toTypedArray()

    /** Hands over the live DUML transport. */
    fun detachTransport(): DumlTransport = session.detachTransport()

    fun close() = session.close()
}
