package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.view.context.actionManager.ActionProvider

/**
 * A group of view actions: the action providers it adds to the action manager (the categories
 * ContextActionA..F sort the groups). A group overrides [providers], [getProviders] or [actions];
 * each falls back on the next.
 */
interface ContextAction {
    /**
     * Overriding any one of the three is enough. With none overridden the list is empty and the
     * group adds no providers.
     */
    fun providers(): List<ActionProvider<*>> = getProviders()

    fun getProviders(): List<ActionProvider<*>> = actions

    val actions: List<ActionProvider<*>> get() = emptyList()
}
