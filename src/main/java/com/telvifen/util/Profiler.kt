package com.telvifen.util

import com.telvifen.util.log.AppLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * 処理時間の計測。start/begin で計測を始め、end/stop/finish で経過時間がしきい値以上ならログに出す。
 * 出力は [AppLogger.debug] なので開発者モードでのみ表示される。
 */
object Profiler {
    val instance get() = this

    /**
     * Keyed by name, so starting a name again before ending it overwrites the earlier start.
     */
    private val startTimes = ConcurrentHashMap<String, Long>()

    /** 前回の [log] / [mark] の時刻 */
    @Volatile
    private var lastLogTime = System.nanoTime()

    fun start(name: String) {
        startTimes[name] = System.nanoTime()
    }

    fun begin(name: String) = start(name)

    /**
     * Ends the measurement [name] and logs it when it took at least [thresholdMillis]; one that
     * took [slowMillis] or more is marked slow.
     */
    fun end(name: String, thresholdMillis: Long, slowMillis: Long = Long.MAX_VALUE) {
        // Ending a name that was never started or was already ended does nothing.
        val started = startTimes.remove(name) ?: return
        // Truncated to whole milliseconds: 1.9 ms reports 1.
        val millis = (System.nanoTime() - started) / 1_000_000
        if (millis >= thresholdMillis) {
            AppLogger.debug("[Profiler] $name : $millis ms" + if (millis >= slowMillis) " (slow)" else "")
        }
    }

    /**
     * stop and finish never mark a measurement slow.
     */
    fun stop(name: String, thresholdMillis: Long) = end(name, thresholdMillis)

    fun finish(name: String, thresholdMillis: Long) = end(name, thresholdMillis)

    /** [message] と前回の記録からの経過時間を、しきい値以上ならログに出す */
    fun log(message: String, thresholdMillis: Long = 0L) {
        val now = System.nanoTime()
        val millis = (now - lastLogTime) / 1_000_000
        // Updated even when nothing is logged, so each call measures from the previous call, not
        // from the previous log line.
        lastLogTime = now
        if (millis >= thresholdMillis) {
            AppLogger.debug("[Profiler] $message : $millis ms since last mark")
        }
    }

    fun mark(name: String) = log(name)
}
