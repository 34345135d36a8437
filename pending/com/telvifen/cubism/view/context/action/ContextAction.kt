package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.view.context.actionManager.ActionProvider

/**
 * A group of view actions: the action providers it adds to the action manager (the categories
 * ContextActionA..F sort the groups).
 */
interface ContextAction {
    fun providers(): List<ActionProvider<*>>
}
