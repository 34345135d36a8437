/*
 * Keeps one process-wide count that any thread can raise and read through AtomicLong.
 */
package com.telvifen.stats

import java.util.concurrent.atomic.AtomicLong

/**
 * モデル更新でインスタンスを作り直した回数
 */
object UpdateCounter {
    private val counter = AtomicLong()

    val count: Long
        get() = counter.get()

    fun increment() {
        counter.incrementAndGet()
    }
}
