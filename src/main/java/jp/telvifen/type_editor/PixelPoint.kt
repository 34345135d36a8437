/*
 * Subclasses java.awt.Point with only origin and integer-coordinate constructors.
 */
package jp.telvifen.type_editor

import java.awt.Point

/**
 * 画像上の画素の位置。java.awt.Point なので値で比較でき、distance も持つ。
 */
class PixelPoint : Point
{
    constructor() : super()

    constructor(x: Int, y: Int) : super(x, y)
}
