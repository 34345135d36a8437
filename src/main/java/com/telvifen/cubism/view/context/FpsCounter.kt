/*
 * Measures frame rate. Each tick or recordFrame call on the drawing thread adds the gap since the
 * previous frame. Once start runs, a one-thread scheduler turns the gaps gathered each second into
 * a Record of count, mean and variance in seconds. Only the scheduler thread touches the bounded
 * record deque, and readers get an immutable copy through the atomic snapshot.
 */
package com.telvifen.cubism.view.context

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.pow

/** FPS  */
class FpsCounter(
  val capacity: Int = 60
) {
    fun getRecords(): List<Record> {
      return snapshot.get()
    }

    private val scheduler = ScheduledThreadPoolExecutor(1)

    private var sampleTask: ScheduledFuture<*>? = null


    /** tick nano  */
    private var lastNanos: Long = -1L

    /** interval (nanos) */
    private val intervals = ArrayList<Long>()


    /** Record  */
    private val records = ArrayDeque<Record>()

    private val snapshot = AtomicReference<List<Record>>(emptyList())

    /**
     * A cancelled future reports done, so after stop this is false and start can schedule again.
     */
    val isSampling: Boolean get() = sampleTask?.let { !it.isDone } ?: false


    /** FPS  */
    fun start() {
      if (isSampling) {
        return
      }

      // every 1000ms
      sampleTask = scheduler.scheduleAtFixedRate(
          { invokeTask { computeRecord() } }, 1000, 1000, TimeUnit.MILLISECONDS
      )
    }

    /** FPS  */
    fun stop() {
      sampleTask?.cancel(false)
    }

    /** FPS  */
    fun tick() {
      recordFrame(System.nanoTime())
    }

    /** Record  */
    fun recordFrame(nanos: Long) {
      // The first frame only sets the baseline, because lastNanos starts at -1.
      if (lastNanos > 0) {
        // duration
        val interval = nanos - lastNanos
        synchronized(intervals) { intervals += interval }
      }
      // last
      lastNanos = nanos
    }


    /** FPS  */
    private fun computeRecord() {
      // RecordIntervalduration
      val intervals = ArrayList<Long>()
      synchronized(this.intervals) {
        intervals.addAll(this.intervals)
        this.intervals.clear()
      }

      // FPS
      val fps = max(intervals.size, 1)

      // FPS 
      val intervalAvg = intervals.sumByDouble { it.toSeconds() } / fps

      //pow 
      val intervalDsp =
          intervals.sumByDouble { (it.toSeconds() - intervalAvg).pow(2) } / fps

      // fps  record 
      val record = Record(fps, intervalAvg, intervalDsp)
      records += record
      while (records.size > capacity) {
        records.removeFirst()
      }

      // snapshot
      snapshot.set(records.toList())
    }

    /** nanos -> seconds (double)  */
    private fun Long.toSeconds(): Double {
      return this.toDouble() / 1_000_000_000
    }

  data class Record(
      val fps: Int,
      val intervalAvg: Double,
      val intervalDsp: Double
  )

  private companion object {
    private fun FpsCounter.invokeTask(task: () -> Unit) = task()
  }
}
