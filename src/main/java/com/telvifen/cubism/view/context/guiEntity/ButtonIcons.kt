/*
 * Complete image set for toggle buttons, mapping each state to its own image or to the nearest
 * given one, with every chain ending at normal.
 */
package com.telvifen.cubism.view.context.guiEntity

import com.telvifen.cubism.view.context.guiEntity.AGSimpleIconButtonEntity.ButtonState
import com.telvifen.graphics.CWritableImage

/**
 * 選択（トグル）のあるボタンの画像一式。
 *
 * ないものは、ロールオーバー・押下は通常の画像、選択中の各状態は選択の画像（それもなければ通常）、
 * 無効は通常の画像で代わる。
 */
class ButtonIcons(
    val normal: CWritableImage?,
    val disabled: CWritableImage? = null,
    val rollover: CWritableImage? = null,
    val pressed: CWritableImage? = null,
    val selected: CWritableImage? = null,
    val selectedRollover: CWritableImage? = null,
    val selectedDisabled: CWritableImage? = null
) : GIconSet {

    override fun getImage(state: ButtonState): CWritableImage? = when (state) {
        ButtonState.NORMAL -> normal
        ButtonState.DISABLED -> disabled ?: normal
        ButtonState.ROLLOVER -> rollover ?: normal
        // A missing pressed image falls back to rollover before normal.
        ButtonState.PRESSED -> pressed ?: rollover ?: normal
        ButtonState.SELECTED -> selected ?: normal
        // With only normal and rollover given, SELECTEDROLLOVER returns rollover.
        ButtonState.SELECTEDROLLOVER -> selectedRollover ?: selected ?: rollover ?: normal
        // The disabled image is preferred over the selected one, so a selected but disabled button
        // looks disabled.
        ButtonState.SELECTEDDISABLED -> selectedDisabled ?: disabled ?: selected ?: normal
    }
}
