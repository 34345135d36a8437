/*
 * Keeps the started motions as entries in a list. startMotion schedules a fade-out on every
 * existing entry, then appends a new entry and returns its serial number. updateParam lets each
 * entry's motion update the template, then drops entries that finished or have no motion.
 * isAllFinished reports whether no unfinished entry remains. Serial numbers come from a counter
 * shared by all entries.
 */
package com.telvifen.cubism.doc.modeling.ui.template.motion

import com.telvifen.cubism.doc.modeling.ui.template.ModelTemplate
import jp.telvifen.n.Logger2
import jp.telvifen.n.UtSystem

/**
 * 開始されたモーションをキューで管理する。
 */
class MotionQueueManager {

    /**
     * キュー内の1つのモーションの再生状態。
     */
    class MotionEntry {
        /**
         * Entries whose motion is null are removed by updateParam and isAllFinished.
         */
        var nextMotion: MotionSyncPresetDialog? = null
        private var valid = true

        val isValid
            get() = valid

        var isFinished = false

        var startTime: Long = -1
        var endTime: Long = -1

        /**
         * A value of -1 means no fade-out is scheduled.
         */
        var fadeOutStartTime: Long = -1

        val serialNumber: Int
            get() = _mSerialNumber

        /**
         * Each new entry takes the next value of the shared counter, so numbers keep rising across
         * all managers.
         */
        private val _mSerialNumber = sCount++

        /**
         * @param duration_ms フェード開始遅延時間
         */
        fun scheduleFadeOut(duration_ms: Long) {
            // Only an earlier time replaces the scheduled one. Example: at now 10000 with duration
            // 500, t is 10500. A fade already set for 10300 stays, while one set for 11000 becomes
            // 10500.
            val t = duration_ms + UtSystem.currentTimeMillis()
            if (fadeOutStartTime < 0 || t < fadeOutStartTime) {
                fadeOutStartTime = t
            }
        }

        companion object {
            private var sCount = 0
        }
    }

    // 現在開始されているモーション
    private var _mEntries = ArrayList<MotionEntry>()

    private var debug = false


    /**
     * @return モーション識別番号。モーションの終了判定に使用する。 -1は無効値
     */
    fun startMotion(motion: MotionSyncPresetDialog?, now: Boolean): Int {
        // Size is read before the add, so the new entry does not fade itself, and the debug log
        // shows the old count.
        val size = _mEntries.size
        for (i in 0 until size) {
            val motionEntry = _mEntries[i]
            // Throws if an existing entry has a null motion.
            val next = motionEntry.nextMotion!!
            motionEntry.scheduleFadeOut(next.fadeOutDuration)
            if (debug) {
                Logger2.log("MotionQueueManager[size:%2d]->startMotion() / start fade out (m%d)\n", size, motionEntry.serialNumber)
            }
        }
        // A null motion still fades out all existing entries and then returns -1.
        if (motion == null) {
            return -1
        }
        val newEntry = MotionEntry()

        newEntry.nextMotion = motion
        _mEntries.add(newEntry)
        if (debug) {
            Logger2.log("MotionQueueManager[size:%2d]->startMotion() / new motion (m%d)\n", size, newEntry.serialNumber)
        }

        return newEntry.serialNumber
    }


    fun isAllFinished(): Boolean {
        // Entries without a motion that come before the first unfinished entry are removed along
        // the way. An empty list gives true.
        var i = _mEntries.iterator()
        while (i.hasNext()) {
            val e = i.next()
            if (e.nextMotion == null) {
                i.remove()
            } else if (!e.isFinished) {
                return false
            }
        }
        return true
    }

    fun updateParam(template: ModelTemplate): Boolean {
        try {
            var updated = false


            val i = _mEntries.iterator()
            while (i.hasNext()) {
                val e = i.next()

                val motion = e.nextMotion
                if (motion == null) {
                    i.remove()
                    continue
                }
                // The motion updates the template and may mark the entry finished.
                motion.updateParam(template, e)
                updated = true

                if (e.isFinished) {
                    if (debug) {
                        Logger2.log("MotionQueueManager[size:%2d]->updateParam() / finish motion (m%d)\n",
                                _mEntries.size - 1, e.serialNumber)
                    }
                    i.remove()
                }
            }
            // True when at least one entry's motion ran.
            return updated
        } catch (me: Exception) {
            me.printStackTrace()
        }
        // After an exception, the remaining entries are skipped and true is returned.
        return true
    }
}
