/*
 * The camera's data session over UDP. Every datagram starts with an 8-byte header: its length
 * (bytes 0-1), the last data sequence received from the peer (2-3, the acknowledgement), its own
 * sequence (4-5, stepping by 8 per channel), its type (6: 0 handshake, 1 DUML, 2 video, 3
 * acknowledgement only) and 0. Video datagrams add 12 bytes (picture number, offset, picture size)
 * before their data at byte 20. The app opens with a handshake whose body starts with its base
 * sequence; the camera answers with its own base sequence and that one echoed. DUML datagrams of
 * the app are kept in a ReliableOutbox and sent again until the camera acknowledges them.
 */
package dev.ellenex.osmosis.net

import dev.ellenex.osmosis.core.FileLog
import dev.ellenex.osmosis.duml.DjiMessage
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlin.random.Random

class DumlTransport(private val log: (String) -> Unit, private val port: Int) {
    /** The app's first sequence, sent in the handshake. */
    val baseSeq: Int = Random.nextInt(0x2000) * 8
    private var socket: DatagramSocket? = null
    private var peer: InetSocketAddress? = null
    private val outbox = ReliableOutbox()
    private val buffer = ByteArray(65535)
    private var nextSeq = (baseSeq + 8) and 0xffff
    private var dumlSeq = baseSeq
    @Volatile private var peerSeq = 0
    @Volatile private var peerAck = baseSeq

    @Throws(IOException::class)
    fun open(ip: String) {
        peer = InetSocketAddress(InetAddress.getByName(ip), port)
        socket = DatagramSocket()
    }

    /** Sends [syn] up to [n] times, 250 ms apart; the camera's answer body, or null when unanswered. */
    fun handshake(syn: ByteArray, n: Int): ByteArray? {
        repeat(n) {
            try { send(datagram(TYPE_SYN, baseSeq, syn)) } catch (e: IOException) { log("9004: ${e.message}") }
            val until = System.currentTimeMillis() + 250
            while (true) {
                val packet = receive((until - System.currentTimeMillis()).toInt()) ?: break
                if (packet[6].toInt() == TYPE_SYN && packet.size >= 12 && u16(packet, 10) == baseSeq) {
                    peerSeq = u16(packet, 4); peerAck = u16(packet, 2)
                    return packet.copyOfRange(8, packet.size)
                }
            }
        }
        return null
    }

    /**
     * Waits up to [ms] for a DUML or video datagram, then takes what else has arrived. Takes the
     * acknowledgements in passing and sends again what is still unacknowledged.
     */
    fun recvAll(ms: Int): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        val until = System.currentTimeMillis() + ms
        while (out.size < 256) {
            val packet = receive(if (out.isEmpty()) (until - System.currentTimeMillis()).toInt() else 1) ?: break
            synchronized(outbox) { outbox.acknowledge(u16(packet, 2)) }
            peerAck = u16(packet, 2)
            when (packet[6].toInt()) {
                TYPE_DUML -> { peerSeq = u16(packet, 4); out.add(packet) }
                TYPE_VIDEO -> out.add(packet)
            }
        }
        resend()
        return out
    }

    /** Acknowledges the last DUML datagram received. */
    @Synchronized
    fun sendAck() = send(datagram(TYPE_ACK, (nextSeq - 8) and 0xffff, ByteArray(0)))

    /** Continues after the last sequence that the camera acknowledged; call before sending DUML. */
    @Synchronized
    fun syncSeqToPeerChannel() {
        synchronized(outbox) { outbox.clear() }
        nextSeq = (peerAck + 8) and 0xffff
    }

    /** Sends one frame from the app (2) to receiver [receiverType] | [receiverIndex] << 5. */
    @Synchronized
    fun sendDuml(set: Int, id: Int, payload: ByteArray, receiverType: Int, receiverIndex: Int, flags: Int = 0x40) {
        val frame = DjiMessage(2, receiverType or (receiverIndex shl 5), dumlSeq, flags, set, id, payload)
        dumlSeq = (dumlSeq + 1) and 0xffff
        sendData(frame.toBytes())
    }

    /** Answers [message] with [payload]: the same sequence, set and id, flags 0x80. */
    @Synchronized
    fun reply(message: DjiMessage, payload: ByteArray) = sendData(DjiMessage(message.receiver, message.sender,
        message.sequence, 0x80, message.cmdSet, message.cmdId, payload).toBytes())

    fun close() { socket?.close() }

    private fun sendData(frame: ByteArray) {
        val sequence = nextSeq
        nextSeq = (nextSeq + 8) and 0xffff
        val packet = datagram(TYPE_DUML, sequence, frame)
        synchronized(outbox) { outbox.track(sequence, packet, System.currentTimeMillis()) }
        send(packet)
    }

    private fun resend() {
        val due = synchronized(outbox) { outbox.due(System.currentTimeMillis()) }
        if (due.isNotEmpty() && FileLog.isOn()) log("9004: ${due.size} datagrams sent again")
        due.forEach(::send)
    }

    private fun datagram(type: Int, sequence: Int, body: ByteArray): ByteArray {
        val out = ByteArray(8 + body.size)
        put16(out, 0, out.size); put16(out, 2, peerSeq); put16(out, 4, sequence); out[6] = type.toByte()
        body.copyInto(out, 8)
        return out
    }

    private fun send(packet: ByteArray) {
        val socket = socket ?: throw IOException("9004 session not open")
        if (FileLog.isOn()) log("9004 > ${packet.joinToString("") { "%02x".format(it) }}")
        socket.send(DatagramPacket(packet, packet.size, peer))
    }

    /** The next datagram from the camera with a whole header, or null after [ms]. */
    private fun receive(ms: Int): ByteArray? {
        val socket = socket ?: throw IOException("9004 session not open")
        val until = System.currentTimeMillis() + ms
        while (true) {
            val left = until - System.currentTimeMillis()
            if (left <= 0) return null
            socket.soTimeout = left.toInt()
            val packet = DatagramPacket(buffer, buffer.size)
            try { socket.receive(packet) } catch (e: SocketTimeoutException) { return null }
            if (packet.socketAddress == peer && packet.length >= 8) return buffer.copyOf(packet.length)
        }
    }

    companion object {
        private const val TYPE_SYN = 0
        private const val TYPE_DUML = 1
        private const val TYPE_VIDEO = 2
        private const val TYPE_ACK = 3

        /** "0a 0B" -> {10, 11}; spaces are ignored. */
        fun hex(text: String): ByteArray = text.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        /** (set, id, payload) of every DUML frame in [packet]. */
        fun scanFrames(packet: ByteArray): List<Triple<Int, Int, ByteArray>> =
            DjiMessage.scan(packet).map { Triple(it.cmdSet, it.cmdId, it.payload) }

        private fun u16(bytes: ByteArray, index: Int) = (bytes[index].toInt() and 0xff) or ((bytes[index + 1].toInt() and 0xff) shl 8)
        private fun put16(bytes: ByteArray, index: Int, value: Int) { bytes[index] = value.toByte(); bytes[index + 1] = (value ushr 8).toByte() }
    }
}
