package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

/**
 * マウスの座標示す用のクラス
 * @property mouseCurrentPositionX マウスの現在のX座標
 * @property mouseCurrentPositionY マウスの現在のY座標
 */
data class CombinedMouseState(
    val mouseCurrentPositionX : Int?,
    val mouseCurrentPositionY : Int?
)
