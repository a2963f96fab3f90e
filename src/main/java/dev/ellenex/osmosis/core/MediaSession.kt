/*
 * Defines what a connected camera session offers: status and progress callbacks, a paged file
 * browser, and lifecycle calls. Browsing is stateful because fetchNextPage continues past the last
 * batch, so fetchFileList comes first. Optional features default to an "unsupported" result (an
 * empty list, the lead alone, false, or null), so an implementation overrides only what its
 * protocol offers.
 */
package dev.ellenex.osmosis.core

import java.io.IOException

/**
 * The live result of a connect: everything a feature needs from an
 * open session: state callbacks, the file browser, and lifecycle.
 */
interface MediaSession {
    /**
     * Both callbacks are nullable vars, so a feature can attach or drop a listener on a live
     * session.
     */
    var onStatus: ((CameraStatus) -> Unit)?
    var onFetchProgress: ((Int) -> Unit)?
    /** True once the pairing handshake was accepted. */
    val handshakeOk: Boolean
    /** True when [fetchNextPage] can still return rows. */
    val moreAvailable: Boolean
    /**
     * Starts a fresh listing, and its rows set the position that later fetchNextPage calls
     * continue from.
     */
    @Throws(IOException::class)
    fun fetchFileList(ip: String): List<CameraFile>
    /** Fetches the next browse page beyond the last [fetchFileList]/[fetchNextPage]
     *  batch and returns only the newly added rows (empty = end of listing). */
    @Throws(InterruptedException::class)
    fun fetchNextPage(): List<CameraFile>
    fun startKeepAlive()
    fun close()

    /** Highlight timestamps for one handle. Empty = nothing known (also the
     *  default for sources with no such surface). */
    @Throws(InterruptedException::class)
    fun getHighlights(handle: Long): List<Int> = emptyList()

    /** Expands one browse handle into its whole burst set. By default the lead
     *  is returned as a single-file group. */
    @Throws(InterruptedException::class)
    fun expandBurstGroup(lead: CameraFile): List<CameraFile> = listOf(lead)

    /** Mark/unmark a file as favorite. False = this protocol has no such surface
     *  (default) or the call failed. */
    @Throws(IOException::class, InterruptedException::class)
    fun setFavorite(handle: Long, on: Boolean): Boolean = false

    /** Delete files by handle. Returns the count actually deleted, or null =
     *  unsupported (default). */
    @Throws(IOException::class, InterruptedException::class)
    fun deleteFiles(handles: List<Long>): Int? = null
}
