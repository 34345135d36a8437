/*
 * Maps button states to images and names the resting state the button returns to, once for
 * unselected and once for selected.
 */
package com.telvifen.cubism.view.context.guiEntity

import com.telvifen.cubism.view.context.guiEntity.AGSimpleIconButtonEntity.ButtonState
import com.telvifen.graphics.CWritableImage

/**
 * ボタンの状態ごとの画像。状態の画像がなければ近い状態の画像を使う。
 */
interface GIconSet {
    /** 状態 state で表示する画像 */
    fun getImage(state: ButtonState): CWritableImage?

    /** 選択されていないときの通常の状態 */
    fun getNormalState(): ButtonState = ButtonState.NORMAL

    /**
     * Delegates to getNormalState, so overriding that one method changes both.
     */
    fun normalState(): ButtonState = getNormalState()

    /** 選択されているときの通常の状態 */
    fun getSelectedState(): ButtonState = ButtonState.SELECTED
}
