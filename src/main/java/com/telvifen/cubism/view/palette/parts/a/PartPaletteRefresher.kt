/*
 * A UI event listener that ignores the event and refreshes the given palette's part palette and
 * then its inspector.
 */
package com.telvifen.cubism.view.palette.parts.a

import com.telvifen.cubism.view.palette.parts.PartsPalette
import jp.lanlanex.ui.event.UiEvent

/**
 * Undo/Redo時に実行されるリスナー
 * -> パーツパレットとインスペクタの更新を行う
 */
internal class PartPaletteRefresher(private val palette: PartsPalette):(UiEvent) -> Unit {
    override fun invoke(occurredEvent: UiEvent) {
        this.palette.pack.updatePartPalette()
        palette.pack.updateManager.updateInspector()
    }
}
