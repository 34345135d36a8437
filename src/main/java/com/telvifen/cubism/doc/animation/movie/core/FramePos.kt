/*
 * Wraps one mutable frame position; toString prints the bare number.
 */
package com.telvifen.cubism.doc.animation.movie.core

/**
 * Cubism3になりフレーム番号の方法がかわってしまったのでそこを吸収するクラス
 */
@Deprecated("Use frame pos(Int) directly for cubism 3")

class FramePos(var framePos: Int = 0){

    override fun toString(): String = "" + framePos
}
