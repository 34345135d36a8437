/*
 * Runs mesh generation jobs one at a time, in submission order, on a single daemon thread. Each
 * key has at most one waiting job, so a newer job with the same key takes the place of one that
 * has not started yet. A job that throws is logged, and the thread goes on to later jobs.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator

import com.telvifen.util.log.AppLogger
import java.util.concurrent.Executors

/**
 * メッシュの自動生成の仕事を、ひとつの作業スレッドで順に行う。同じ名前の仕事がまだ待っていれば、
 * [Task.replace] の仕事はそれと入れ替わる（調整中に次々と来る更新は最後のものだけ行う）。
 */
object ArtMeshItem {
    class Task(val key: String, val replace: Boolean, val work: () -> Unit)

    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "mesh generator").apply { isDaemon = true } }

    /** 待っている仕事（名前ごとに最新のもの） */
    private val pending = HashMap<String, Task>()

    fun submit(task: Task) {
        synchronized(pending) {
            // The map keeps only the newest task for each key, so an earlier waiting task with the
            // same key never runs. A replacing task queues no run of its own, because the run
            // already queued will take it from the map.
            val waiting = pending.containsKey(task.key)
            pending[task.key] = task
            if (waiting && task.replace) return
        }
        executor.execute {
            // A run that finds its key already taken by an earlier run does nothing. This happens
            // when a non-replacing task queued a second run for the same key.
            val current = synchronized(pending) { pending.remove(task.key) } ?: return@execute
            try {
                current.work()
            } catch (e: Exception) {
                AppLogger.error("mesh generation failed : ${task.key} : ${e.message}")
            }
        }
    }
}
