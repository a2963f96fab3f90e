/*
 * Gives callers a single check to guard debug-log work.
 */
package dev.ellenex.osmosis.core

/**
 * Debug-log hook. Always off here, so `if (FileLog.isOn()) {...}` branches never run.
 */
object FileLog {
    fun isOn(): Boolean = false
}
