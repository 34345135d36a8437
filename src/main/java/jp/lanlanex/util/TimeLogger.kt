package jp.lanlanex.util

import java.util.concurrent.ConcurrentHashMap

/**
 * Measures named spans of time; in debug mode each finished span is printed with its length.
 */
object TimeLogger {
    val instance get() = this

    private val startTimes = ConcurrentHashMap<String, Long>()

    @JvmStatic
    fun start(name: String) {
        // Starting a name again restarts its span. nanoTime is used because it measures elapsed
        // time, not clock time.
        startTimes[name] = System.nanoTime()
    }

    /** Ends the span begun by [start] under the same name and returns its length in milliseconds (-1 if it was not started). */
    @JvmStatic
    fun stop(name: String): Long {
        // The start is removed, so stopping the same span a second time returns -1.
        val began = startTimes.remove(name) ?: return -1
        // Integer division cuts off the rest: 1,999,999 ns gives 1 ms.
        val millis = (System.nanoTime() - began) / 1_000_000
        if (DebugFlags.isDebug()) println("$name : $millis ms\t\t\t\t\t@@TimeLogger")
        return millis
    }

    @JvmStatic
    fun end(name: String): Long = stop(name)
}
