/*
 * Images for a button with no selection: the selected states fold onto the plain normal, disabled
 * and rollover images.
 */
package com.telvifen.cubism.view.context.guiEntity

import com.telvifen.cubism.view.context.guiEntity.AGSimpleIconButtonEntity.ButtonState
import com.telvifen.graphics.CWritableImage

/**
 * 選択のないボタンの画像（通常・無効・ロールオーバー・押下）。
 */
class IconButtonImages(
    val normal: CWritableImage?,
    val disabled: CWritableImage? = null,
    val rollover: CWritableImage? = null,
    val pressed: CWritableImage? = null
) : GIconSet {

    override fun getImage(state: ButtonState): CWritableImage? = when (state) {
        // A selected but disabled state uses the same image as a plain disabled one.
        ButtonState.DISABLED, ButtonState.SELECTEDDISABLED -> disabled ?: normal
        ButtonState.ROLLOVER, ButtonState.SELECTEDROLLOVER -> rollover ?: normal
        ButtonState.PRESSED -> pressed ?: rollover ?: normal
        else -> normal
    }

    /**
     * The selected resting state becomes NORMAL, so even a selected button rests with the plain
     * image.
     */
    override fun getSelectedState(): ButtonState = ButtonState.NORMAL
}
