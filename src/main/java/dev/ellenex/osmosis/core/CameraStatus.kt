/*
 * The camera state that its 2/0x80 push carries.
 */
package dev.ellenex.osmosis.core

/** Recording: push byte 0 bit 0x80; playback: byte 3 bit 0x40. */
data class CameraStatus(val recording: Boolean, val playback: Boolean)
