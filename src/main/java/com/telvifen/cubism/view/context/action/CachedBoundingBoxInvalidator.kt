package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import jp.lanlanex.ui.event.UiEvent

/**
 * Used as a UI event handler that ignores the event and marks the current selector's cached
 * bounding box dirty; the context must be an ActionContext2 or the cast throws.
 */
internal class CachedBoundingBoxInvalidator(private val actionContext: ActionContext) : (UiEvent) -> Unit {
    override fun invoke(event: UiEvent) {
        (actionContext as ActionContext2).currentSelector().cachedBoundingBox.setDirty()
    }
}
