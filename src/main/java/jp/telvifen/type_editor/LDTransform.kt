/*
 * An AffineTransform with constructors for the identity or another transform's values.
 */
package jp.telvifen.type_editor

import java.awt.geom.AffineTransform

/**
 * 2次元アフィン変換（レイヤーの親への変換など）。
 */
class LDTransform : AffineTransform
{
    /** 恒等変換 */
    constructor() : super()

    constructor(t: AffineTransform) : super(t)
}
