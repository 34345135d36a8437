package com.telvifen.cubism

/**
 * エディタが作るオブジェクトの ID の元になる名前 (the model makes each one unique).
 */
object CubismIds {
    val instance get() = this

    fun artPathIdName(): String = "ArtPath"
}
