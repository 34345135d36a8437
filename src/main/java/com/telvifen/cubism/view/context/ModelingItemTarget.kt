package com.telvifen.cubism.view.context

/**
 * Takes a list of modeling items chosen in the viewer and applies them, at most [count] of them.
 */
interface ModelingItemTarget {
    /**
     * [count] caps how many of [items] are applied, so it can be below items.size.
     */
    fun applyItems(items: List<CEViewContext_ModelingView.ModelingItem>, count: Int)
}
