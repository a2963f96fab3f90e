/*
 * Runs a DUML session over a DumlTransport, either opened here on port 9004 or borrowed, and
 * drives it from one background thread. open() sets up the channel, sends app initialisation
 * messages and starts loop(). The loop sends periodic acks, keep-alives and pings, and dispatches
 * command() queries one at a time. It also reassembles video packets into whole pictures for the
 * pictures consumer, and parses frames to answer camera requests, track recording state and
 * complete the pending query. Any exit from the loop completes every waiting query with null.
 */
package local.intervalvlog

import dev.ellenex.osmosis.duml.DjiMessage
import dev.ellenex.osmosis.duml.OsmoCommands
import dev.ellenex.osmosis.net.DumlTransport
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Consumer

/**
 * Observation/live-view channel on port 9004.
 */
internal class LiveBackend(
    private val log: Consumer<String>,
    private val pictures: Consumer<ByteArray>,
    private val identity: String,
    // When a transport is shared, it is used as is instead of opening a new one on 9004.
    private val sharedTransport: DumlTransport?,
    private val captureMode: Int,
) {
    /**
     * A new transport is created only when none is shared, and open() handshakes only in that
     * case.
     */
    private val tx = sharedTransport ?: DumlTransport({ log.accept(it) }, 9004)
    private val queries = ConcurrentLinkedQueue<Query>()
    private var thread: Thread? = null
    @Volatile private var active = false
    private val seenCommands = HashSet<Int>()
    private var picture = ByteArrayOutputStream()
    /**
     * Video reassembly and query state, used only by the loop thread; expected is the current
     * picture's size in bytes, 0 while none is being assembled.
     */
    private var lastVideoSequence = -1
    private var expected = 0
    private var pending: Query? = null
    private var pendingAt = 0L
    @Volatile var picturesReceived = 0
        private set
    @Volatile var recordingState = -1
        private set

    /**
     * Throws IOException if the handshake gets no answer, or if a shared transport still reports
     * playback after 12 s.
     */
    @Throws(IOException::class)
    fun open(ip: String) {
        if (sharedTransport == null) {
            tx.open(ip)
            // The pairing write over TCP 7001 is best effort, since runCatching swallows connect
            // or write failures.
            runCatching { Socket().use { it.connect(InetSocketAddress(ip, 7001), 1500)
                it.getOutputStream().write(OsmoCommands.setPairingPin("osmo", identity = identity)); it.getOutputStream().flush(); Thread.sleep(300) } }
            // Overwrites the first two bytes with baseSeq little-endian, e.g. 0x1234 gives 34 12
            // 01.
            val syn = DumlTransport.hex("000001")
            syn[0] = (tx.baseSeq and 0xff).toByte()
            syn[1] = (tx.baseSeq ushr 8).toByte()
            tx.handshake(syn, 12) ?: run { tx.close(); throw IOException("实时画面数据会话未应答") }
            // Establish the peer channel before the app sends anything.
            repeat(5) { tx.recvAll(400); tx.sendAck() }
            tx.syncSeqToPeerChannel()
        } else {
            // Wait until the camera reports that it has left playback.
            val deadline = System.currentTimeMillis() + 12_000
            var inPlayback = true
            while (inPlayback && System.currentTimeMillis() < deadline) {
                for (packet in tx.recvAll(200)) DumlTransport.scanFrames(packet).forEach { f ->
                    if (f.first == 2 && f.second == 0x80 && f.third.size >= 4)
                        inPlayback = (f.third[3].toInt() and 0x40) != 0
                }
                tx.sendAck()
            }
            log.accept("")
            if (inPlayback) throw IOException("请在相机上退出回放，再刷新画面")
        }

        // App initialisation after the channel is established.
        tx.sendDuml(0, 0x81, OsmoCommands.APP_DEVICE_INFO, 8, 2, 4)
        val appState = ByteArray(38) + ByteArray(8) + ByteArray(11)
        tx.sendDuml(0, 0x81, appState, 1, 0)
        val events = ByteArray(11); events[10] = 3; tx.sendDuml(2, 9, events, 1, 0)
        tx.sendDuml(9, 0xA8, byteArrayOf(), 1, 2)
        active = true
        thread = Thread(this::loop, "").also { it.start() }
        log.accept("画面数据通道已打开，等待相机视频")
    }

    /**
     * Blocks up to 4500 ms, time spent queued included, and returns null on timeout, when the loop
     * drops the query after 3200 ms, or on shutdown.
     */
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
    fun command(receiver: Int, set: Int, id: Int, payload: ByteArray): ByteArray? {
        if (!active) throw IOException("观察通道未连接")
        val query = Query(receiver, set, id, payload)
        queries.add(query)
        return try { query.reply.get(4500, TimeUnit.MILLISECONDS) } catch (e: TimeoutException) { null }
    }

    private fun loop() {
        try {
            var lastAck = 0L
            var lastKeepAlive = 0L
            var lastPing = 0L
            var pingCount = 0
            while (active) {
                val now = System.currentTimeMillis()
                // Keep the channel alive.
                if (now - lastAck >= 25) { tx.sendAck(); lastAck = now }
                if (now - lastKeepAlive >= 1000) {
                    tx.sendDuml(0, 0x81, OsmoCommands.APP_DEVICE_INFO, 8, 2, 4)
                    tx.sendDuml(0, 0x82, byteArrayOf(0), 8, 2, 4)
                    tx.sendDuml(0, 0x88, DumlTransport.hex("01"), 8, 1)
                    lastKeepAlive = now
                }
                if (now - lastPing >= 200) {
                    // The third byte steps every second ping: pingCount 0, 1, 2, 3 sends 0, 0, 1,
                    // 1.
                    tx.sendDuml(0, 0x4F, byteArrayOf(1, 0, (pingCount++ / 2).toByte(), 0, 0,
                        0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()), 8, 2)
                    lastPing = now
                }
                // The receiver packs two fields, e.g. 0x48 is sent as 8 (low five bits) and 2
                // (bits above).
                if (pending == null) queries.poll()?.let { pending = it; pendingAt = now; tx.sendDuml(it.set, it.id, it.payload, it.receiver and 0x1f, it.receiver ushr 5) }
                // An unanswered query is dropped 3200 ms after sending so queued ones are not
                // blocked.
                if (pending != null && now - pendingAt > 3200) { pending!!.reply.complete(null); pending = null }
                for (packet in tx.recvAll(25)) {
                    // Video packets are also scanned for frames.
                    if (packet.size > 20 && packet[6].toInt() and 0xff == 2) video(packet)
                    parse(packet)
                }
            }
        } catch (e: Exception) { if (active) log.accept("画面通道中断：${e.message}") } finally { releaseWaiters() }
    }

    /**
     * Runs only from the loop's finally; clearing active makes later command() calls fail at once.
     */
    private fun releaseWaiters() {
        active = false
        pending?.reply?.complete(null)
        while (true) {
            val query = queries.poll() ?: break
            query.reply.complete(null)
        }
    }

    private fun parse(packet: ByteArray) {
        var index = 0
        while (index + 13 <= packet.size) {
            if (packet[index].toInt() and 0xff != 0x55) { index++; continue }
            // The length has ten bits, e.g. 55 1A 04 gives 0x1A or ((0x04 and 3) shl 8) = 26;
            // frames outside 13..255 or past the packet end are skipped byte by byte.
            val length = (packet[index + 1].toInt() and 0xff) or ((packet[index + 2].toInt() and 3) shl 8)
            if (length in 13..255 && index + length <= packet.size) {
                val message = runCatching { DjiMessage.fromBytes(packet.copyOfRange(index, index + length)) }.getOrNull()
                if (message != null) {
                    val key = (message.cmdSet shl 16) or (message.cmdId shl 8) or message.flags
                    if (seenCommands.size < 30 && seenCommands.add(key))
                        log.accept("观察应答 %02X/%02X flags=%02X len=%d".format(message.cmdSet, message.cmdId, message.flags, message.payload.size))
                    if (message.cmdSet == 2 && message.cmdId == 0x80 && message.payload.isNotEmpty()) {
                        // Track the recording state reported by the camera.
                        recordingState = if ((message.payload[0].toInt() and 0x80) != 0) 1 else 0
                    }
                    // Frames with flags 0x40 get a fixed reply at once; only other frames can
                    // complete the pending query, matched by set and id alone.
                    if (message.flags == 0x40) tx.reply(message, when {
                        message.cmdSet == 0 && message.cmdId == 0x81 -> OsmoCommands.APP_DEVICE_INFO
                        message.cmdSet == 0 && message.cmdId == 0x88 -> if (message.payload.firstOrNull() == 0x19.toByte()) byteArrayOf() else byteArrayOf(0)
                        else -> byteArrayOf(0)
                    })
                    else pending?.let { if (message.cmdSet == it.set && message.cmdId == it.id) { it.reply.complete(message.payload); pending = null } }
                    index += length
                } else index++
            } else index++
        }
    }

    private fun video(packet: ByteArray) {
        // Little-endian sequence from bytes 4 and 5; the payload starts at byte 20.
        val sequence = (packet[4].toInt() and 0xff) or ((packet[5].toInt() and 0xff) shl 8)
        var data = packet.copyOfRange(20, packet.size)
        // A payload starting 00 00 01 FF begins a picture: bytes 4 to 7 give its little-endian
        // size, and the low seven bits of byte 8 give the header length to strip.
        if (data.size >= 12 && data[0].toInt() == 0 && data[1].toInt() == 0 && data[2].toInt() == 1 && data[3].toInt() == -1) {
            val imageSize = (data[4].toInt() and 255) or ((data[5].toInt() and 255) shl 8) or ((data[6].toInt() and 255) shl 16) or ((data[7].toInt() and 255) shl 24)
            val headerLength = data[8].toInt() and 127
            picture.reset()
            // A size outside 1..2,000,000 or a header length outside 12..32 leaves expected at 0,
            // so packets are dropped until the next header.
            expected = if (imageSize in 1..2_000_000 && headerLength in 12..32 && data.size >= headerLength) imageSize else 0
            if (expected > 0) data = data.copyOfRange(headerLength, data.size)
        } else if (lastVideoSequence >= 0 && sequence != ((lastVideoSequence + 8) and 0xffff)) {
            expected = 0; picture.reset()
        }
        lastVideoSequence = sequence
        if (expected <= 0) return
        // Clamps the write to what is still missing, e.g. expected 1000, 900 held and 300 arriving
        // writes 100.
        picture.write(data, 0, minOf(data.size, expected - picture.size()))
        if (picture.size() == expected) {
            picturesReceived++; pictures.accept(picture.toByteArray()); picture.reset(); expected = 0
        }
    }

    /**
     * Stops the loop and returns the open transport; if the thread is still alive after 1500 ms,
     * the transport is closed and IOException is thrown.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun detachTransport(): DumlTransport {
        active = false
        thread?.join(1500)
        if (thread?.isAlive == true) {
            tx.close()
            throw IOException("画面通道尚未退出，请重新连接")
        }
        thread = null
        return tx
    }
    /**
     * Closes the transport even if the loop has not yet exited, then waits up to 1000 ms for the
     * thread.
     */
    fun close() { active = false; tx.close(); thread?.join(1000); thread = null }
    private class Query(val receiver: Int, val set: Int, val id: Int, val payload: ByteArray) { val reply = CompletableFuture<ByteArray?>() }
}
