package com.telvifen.cubism

/**
 * エディタが作るオブジェクトの ID の元になる名前 (the model makes each one unique).
 */
object CubismIds {
    /**
     * Changing this changes only the base of the ids of art paths made afterwards.
     */
    fun artPathIdName(): String = "ArtPath"
}
