/*
 * Holds up to 256 sent packets in send order; an acknowledgement clears everything through its
 * sequence, and due() returns every pending packet at most once per 300 ms.
 */
package dev.ellenex.osmosis.net

/** Retransmission for app-to-camera messages. */
class ReliableOutbox {
    private data class Sent(val sequence: Int, val packet: ByteArray, val at: Long)

    private val pending = ArrayList<Sent>()
    private var resentAt = 0L

    fun clear() { pending.clear(); resentAt = 0 }

    fun track(sequence: Int, packet: ByteArray, now: Long) {
        pending.add(Sent(sequence, packet, now))
        if (pending.size > 256) pending.removeAt(0)
    }

    fun acknowledge(sequence: Int) {
        val index = pending.indexOfFirst { it.sequence == sequence }
        // Acknowledgement is cumulative: acking 5 while 3, 4, 5, 6 are pending clears 3 to 5 and
        // keeps 6.
        if (index >= 0) pending.subList(0, index + 1).clear()
    }

    fun due(now: Long): List<ByteArray> {
        if (pending.isEmpty() || now - pending.first().at < 300 || now - resentAt < 300) return emptyList()
        resentAt = now
        return pending.map { it.packet }
    }
}
