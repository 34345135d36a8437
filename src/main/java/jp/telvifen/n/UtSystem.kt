/*
 * Returns the current system time in milliseconds from System.currentTimeMillis.
 */
package jp.telvifen.n

/**
 * システム時刻
 */
object UtSystem {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
