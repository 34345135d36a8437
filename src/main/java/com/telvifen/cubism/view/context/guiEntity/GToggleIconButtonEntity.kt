/*
 * Image button that is always a toggle and can be locked so clicks leave its selection unchanged.
 */
package com.telvifen.cubism.view.context.guiEntity

import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CFont

/**
 * 押すたびに選択・非選択が切り替わる画像のボタン。locked のときは切り替わらない。
 */
class GToggleIconButtonEntity(
    name: String,
    font: CFont? = null,
    rect: GRectF? = null,
    enabled: Boolean = true,
    locked: Boolean = false,
    icon: GIconSet? = null,
    sortingLayer: SortingLayer = SortingLayer.Gui
) : GIconButtonEntity(name, font, rect, enabled, true, icon, sortingLayer) {

    init {
        // Runs after the parent init, which has already set the selection from enabled.
        setLock(locked)
    }

    /**
     * 押されたときの処理。引数はマウスのイベント、このボタン、押した後の選択状態。
     */
    fun setOnAction(action: (ActionContext, GToggleIconButtonEntity, Boolean) -> Unit) {
        // isButtonSelected is read when the action runs, after the click flipped it, so the action
        // gets the new state. This replaces any earlier onAction.
        onAction = { event, _ -> action(event, this, isButtonSelected) }
    }
}
