/*
 * Holds a filter instance's values by value id, either stored directly or as deferred producers,
 * plus a cache that is not serialized. Writes must sit between beginUpdate and endUpdate.
 * beginUpdate raises a nesting depth and records the start time, and each setter throws
 * IllegalStateException unless that depth is at least one. endUpdate lowers the depth and, when
 * told the data changed, copies the recorded start time into lastUpdateTime.
 */
package com.telvifen.graphics.filter.filterInstance

import app.text.Messages
import com.telvifen.graphics.filter.FilterEnv
import com.telvifen.graphics.filter.FilterValue
import com.telvifen.graphics.filter.id.FilterValueId
import com.telvifen.serialize.DontSerialize
import com.telvifen.util.log.AppLogger

/**
 * [FilterInstance]が値を統一的に扱うためのクラス
 * 主な機能としては値の保存やキャッシュ機能
 */
internal open class FilterValueStore() {

    /**
     * 最後に[endUpdate]においてデータが正常に更新(書き換え)された時間
     */
    var lastUpdateTime = 0L
        private set

    /**
     * 値をここに格納する
     */
    val values = HashMap<FilterValueId, Any?>()

    /**
     * 値をここに格納する
     *
     * この変数に必要な処理が実行されたときのみ
     * 値を割り当てる.
     * 不必要な場合は値は割り当てられない
     */
    val lazyValues = HashMap<FilterValueId, () -> Any?>()

    /**
     * Used only in trace logs and check messages; stays null when the store is built with the
     * no-argument constructor.
     */
    private var instance: FilterInstance? = null

    /**
     * 値をキャッシュする
     */
    @DontSerialize
    val volatileCacheValue = HashMap<Any, Any?>()

    /**
     * [beginUpdate]からカウントアップされる
     * [endUpdate]でカウントダウンされる
     */
    private var updatingDepth = 0

    /**
     * [beginUpdate]が実行された時間を記録する
     * [endUpdate]で[lastUpdateTime]に記録される
     */
    private var beginTime = 0L

    constructor(instance: FilterInstance) : this() {
        this.instance = instance
    }

    fun beginUpdate(env: FilterEnv) {
        updatingDepth++

        beginTime = System.currentTimeMillis()

        if (env.isTrace) {
            AppLogger.instance.info("begin update [$instance] : updatingFlag : $updatingDepth")
        }
    }

    /**
     * Must pair with beginUpdate; an unmatched call drives updatingDepth below zero.
     */
    fun endUpdate(env: FilterEnv, isUpdated:Boolean) {
        updatingDepth--

        if (env.isTrace) {
            AppLogger.instance.info("end update [$instance] : updatingFlag : $updatingDepth")
        }

        if (isUpdated) {
            // Uses the begin time, not the end time: begin at 1000 ms and end at 1200 ms with
            // isUpdated true gives 1000.
            lastUpdateTime = beginTime
        }
    }

    /**
     * 値を格納する
     * これは[beginUpdate]と[endUpdate]の間でのみ実行する
     */
    fun <T> setValue(value: FilterValue<T>, o: T) {
        check(updatingDepth >= 1) {
            Messages.instance.translate("[${value.id}] $instance / " + "beginUpdate()が呼ばれていない状態で " + "結果がセットされようとしています")
        }
        // A repeated id replaces the earlier value.
        values[value.id] = o
    }

    /**
     * 値を格納する
     * これは[beginUpdate]と[endUpdate]の間でのみ実行する
     */
    fun setValue(id: FilterValueId, o: Any?) {
        check(updatingDepth >= 1) {
            Messages.instance.translate("[${id}] $instance / " + "beginUpdate()が呼ばれていない状態で " + "結果がセットされようとしています")
        }
        values[id] = o
    }

    fun <T> setLazyValue(value: FilterValue<T>, function: () -> Any?) {
        check(updatingDepth >= 1) {
            Messages.instance.translate("[${value.id}] $instance / " + "beginUpdate()が呼ばれていない状態で " + "結果がセットされようとしています")
        }

        // Goes only into lazyValues; any entry for the same id in values is left in place.
        lazyValues[value.id] = function
    }
}
