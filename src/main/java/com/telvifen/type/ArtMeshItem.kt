package com.telvifen.type

import java.awt.geom.AffineTransform

/**
 * レイヤーの変換を CAffine にする。
 */
object ArtMeshItem
{
    // Returns the object itself, so every caller gets the same single instance.
    val instance get() = this

    /** t と同じ変換の新しい CAffine */
    fun toAffine(t: AffineTransform): CAffine = CAffine(t)
}
