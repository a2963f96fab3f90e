/*
 * A media session on the camera's data port: the handshake, the pairing frame, the file list page
 * by page, keep-alive, and the hand-over of the open transport. One lock keeps a request and its
 * reply together while the keep-alive thread also reads; on the way, the camera's 2/0x80 pushes go
 * to onStatus and its frames flagged 0x40 are answered.
 *
 * File list: request 2/0x71 {first u32, count u8} (first counts from the newest file); reply
 * {status, total u32, rows u8} and per row {index u32, size u32, duration u16, mtime u32, flags u8
 * (bit 0 starred)}, all little-endian.
 */
package dev.ellenex.osmosis.camera

import dev.ellenex.osmosis.core.CameraFile
import dev.ellenex.osmosis.core.CameraStatus
import dev.ellenex.osmosis.core.MediaSession
import dev.ellenex.osmosis.dcf.DcfAddressing
import dev.ellenex.osmosis.dcf.DcfRecord
import dev.ellenex.osmosis.duml.DjiMessage
import dev.ellenex.osmosis.duml.OsmoCommands
import dev.ellenex.osmosis.net.DumlTransport
import java.io.IOException

/**
 * Opens its own [DumlTransport] on [port] unless [transport] is given. When [isDefaultOut], the
 * session takes the camera's status pushes (2/9 event mask 1) and so is where they go by default.
 */
class CameraSession(
    private val log: (String) -> Unit,
    private val port: Int,
    private val isDefaultOut: Boolean,
    transport: DumlTransport?,
) : MediaSession {
    override var onStatus: ((CameraStatus) -> Unit)? = null
    override var onFetchProgress: ((Int) -> Unit)? = null
    /** A whole DUML frame (OsmoCommands.setPairingPin) sent at the handshake. */
    var pairingFrame: ByteArray? = null
    @Volatile override var handshakeOk = false
        private set
    override val moreAvailable: Boolean get() = listed < total
    private var tx: DumlTransport? = transport
    private val lock = Any()
    private var listed = 0
    private var total = 0
    @Volatile private var keepAlive: Thread? = null

    @Throws(IOException::class)
    override fun fetchFileList(ip: String): List<CameraFile> {
        val t = tx ?: open(ip) ?: return emptyList()
        if (!handshakeOk && !pair(t)) return emptyList()
        listed = 0; total = 0
        return page(t)
    }

    @Throws(InterruptedException::class)
    override fun fetchNextPage(): List<CameraFile> {
        val t = tx
        return if (t == null || !moreAvailable) emptyList() else page(t)
    }

    /** Sends the 0/0x88 keep-alive each second and takes the camera's frames in between. */
    override fun startKeepAlive() {
        val t = tx ?: return
        if (keepAlive != null) return
        keepAlive = Thread({
            var sent = 0L
            try {
                while (keepAlive === Thread.currentThread()) {
                    synchronized(lock) {
                        if (System.currentTimeMillis() - sent >= 1000) {
                            t.sendDuml(0, 0x88, KEEP_ALIVE, 8, 1); sent = System.currentTimeMillis()
                        }
                        receive(t, 100)
                    }
                    Thread.sleep(20)
                }
            } catch (e: Exception) {
                if (keepAlive === Thread.currentThread()) log("9004: ${e.message}")
            }
        }, "camera-keepalive").apply { isDaemon = true; start() }
    }

    /** Stops keep-alive and hands the open transport on; this session no longer uses it. */
    @Throws(IOException::class)
    fun detachTransport(): DumlTransport {
        stopKeepAlive()
        val t = tx ?: throw IOException("9004 session not open")
        tx = null
        return t
    }

    override fun close() {
        stopKeepAlive()
        tx?.close(); tx = null
    }

    private fun stopKeepAlive() {
        val thread = keepAlive ?: return
        keepAlive = null
        thread.join(1000)
    }

    /** An own transport: opened, the handshake with its base sequence and version 1, then in step. */
    private fun open(ip: String): DumlTransport? {
        val t = DumlTransport(log, port)
        t.open(ip)
        if (t.handshake(byteArrayOf(t.baseSeq.toByte(), (t.baseSeq ushr 8).toByte(), 1), 12) == null) {
            t.close(); log("9004: handshake unanswered"); return null
        }
        t.syncSeqToPeerChannel()
        tx = t
        return t
    }

    /** The pairing frame, answered {0, 1} when accepted; then the pushes when default out. */
    private fun pair(t: DumlTransport): Boolean {
        val frame = DjiMessage.fromBytes(pairingFrame ?: return false)
        val answer = request(t, frame.cmdSet, frame.cmdId, frame.payload, frame.receiver, frame.flags)
        handshakeOk = answer != null && answer.size >= 2 && answer[0].toInt() == 0 && answer[1].toInt() == 1
        if (!handshakeOk) { log("9004: pairing refused"); return false }
        if (isDefaultOut) request(t, 2, 9, ByteArray(11).also { it[10] = 1 }, 1)
        return true
    }

    private fun page(t: DumlTransport): List<CameraFile> {
        val ask = ByteArray(5)
        for (i in 0..3) ask[i] = (listed ushr (8 * i)).toByte()
        ask[4] = PAGE.toByte()
        val reply = request(t, 2, 0x71, ask, 1)
        if (reply == null || reply.size < 6 || reply[0].toInt() != 0) { log("9004: file list unanswered"); return emptyList() }
        val rows = minOf(reply[5].toInt() and 0xff, (reply.size - 6) / 15)
        val files = (0 until rows).map { row ->
            val at = 6 + row * 15
            DcfRecord(
                fileIndex = le(reply, at, 4), sizeBytes = le(reply, at + 4, 4), durationSec = le(reply, at + 8, 2).toInt(),
                mtimeEpoch = le(reply, at + 10, 4), starred = reply[at + 14].toInt() and 1 != 0,
            ).toCameraFile().let { f ->
                f.copy(thumbPath = DcfAddressing.thumbnail(f), proxyPath = if (f.isVideo) DcfAddressing.previewChain(f).first() else null)
            }
        }
        total = le(reply, 1, 4).toInt()
        listed += files.size
        if (files.isEmpty()) total = listed
        onFetchProgress?.invoke(listed)
        return files
    }

    /** Sends a request and waits up to 3 s for its reply (same set and id, flags 0x80). */
    private fun request(t: DumlTransport, set: Int, id: Int, payload: ByteArray, receiver: Int, flags: Int = 0x40): ByteArray? =
        synchronized(lock) {
            t.sendDuml(set, id, payload, receiver and 0x1f, receiver ushr 5, flags)
            val until = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < until)
                receive(t, 100).firstOrNull { it.cmdSet == set && it.cmdId == id && it.flags and 0x80 != 0 }?.let { return it.payload }
            null
        }

    /** Frames of the DUML datagrams received within [ms]; pushes and flagged frames handled here. */
    private fun receive(t: DumlTransport, ms: Int): List<DjiMessage> {
        val packets = t.recvAll(ms)
        if (packets.isEmpty()) return emptyList()
        val frames = packets.filter { it[6].toInt() != 2 }.flatMap { DjiMessage.scan(it) }
        t.sendAck()
        for (m in frames) {
            if (m.cmdSet == 2 && m.cmdId == 0x80 && m.payload.size >= 4)
                onStatus?.invoke(CameraStatus(m.payload[0].toInt() and 0x80 != 0, m.payload[3].toInt() and 0x40 != 0))
            if (m.flags == 0x40) t.reply(m, if (m.cmdSet == 0 && m.cmdId == 0x81) OsmoCommands.APP_DEVICE_INFO else byteArrayOf(0))
        }
        return frames
    }

    private fun le(bytes: ByteArray, at: Int, size: Int): Long =
        (0 until size).fold(0L) { value, i -> value or ((bytes[at + i].toLong() and 0xff) shl (8 * i)) }

    private companion object {
        const val PAGE = 3
        /** 0/0x88 body: kind 1, the app's keep-alive. */
        val KEEP_ALIVE = byteArrayOf(1)
    }
}
