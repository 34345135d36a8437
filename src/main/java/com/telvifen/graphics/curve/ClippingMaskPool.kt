/*
 * Reads a list as a ring: with five items, get(-1) returns the last item and get(5) returns the
 * first.
 */
package com.telvifen.graphics.curve

/**
 * 点列を輪として扱う。添字は点の数で折り返すので、開始位置から一周ぶん続けて読める。
 */
class ClippingMaskPool<T>(private val items: List<T>) {

    val size: Int
        get() = items.size

    /** 折り返した添字（負の値も 0..size-1 に入る） */
    fun wrapIndex(i: Int): Int = if (items.isEmpty()) 0 else ((i % items.size) + items.size) % items.size

    operator fun get(i: Int): T = items[wrapIndex(i)]
}
