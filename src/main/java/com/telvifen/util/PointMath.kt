package com.telvifen.util

import java.awt.Point

/*
 * [Point]のための演算
 */
object PointMath {

    val instance get() = this

    /**
     * [value]から[other]を引きます
     *
     * @param value 左辺の値
     * @param other 減算する値
     */
    @JvmStatic
    fun subtract(value: Point, other: Point): Point =
            Point(value.x - other.x, value.y - other.y)

    /**
     * [value]と[other]を加えます
     *
     * @param value 左辺の値
     * @param other 加算する値
     */
    @JvmStatic
    fun add(value: Point, other: Point): Point =
            Point(value.x + other.x, value.y + other.y)
}
