package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ShortcutMatcher
import com.telvifen.ui.event.CInputEvent

/**
 * One input binding of an action provider: the category of the action, the shortcut that
 * triggers it ("Ctrl+(Shift)+MouseLeft": parts in brackets may be held or not), and the tool it
 * is limited to.
 *
 * @param mode the tool mode or tool group the binding works in (null: every tool); a string
 *  instead is a key the action reads back with [modeKey] and limits nothing
 * @param option what the binding does beside the plain action (for brushes: "resize", "rotate",
 *  "hardness")
 */
class ActionDefinition(
    @get:JvmName("categoryValue")
    val category: ActionCategory,
    val shortcut: String,
    val mode: Any? = null,
    val option: String? = null,
) {
    /**
     * The matcher is built once per binding from shortcut, and every matches call reuses it.
     */
    private val matcher = ShortcutMatcher(shortcut)

    /**
     * The property getter is renamed categoryValue on the JVM, so this function can have the name
     * getCategory without a signature clash.
     */
    fun getCategory(): ActionCategory = category

    /** The mode given as a string key, or null when the mode is a tool (or none). */
    fun modeKey(): String? = mode as? String

    /** Whether the binding works with the given current tool mode and tool group. */
    fun isForTool(toolMode: Any?, toolGroup: Any?): Boolean =
        mode == null || mode is String || mode == toolMode || mode == toolGroup

    /**
     * Whether [event] fits the shortcut; with [ignoreButton] the mouse button is taken to be the
     * left one (to hand a move to the action a left press would start, and show its cursor).
     */
    fun matches(event: CInputEvent, ignoreButton: Boolean = false): Boolean =
        matcher.matches(event, ignoreButton)

    /**
     * Mode and option are added only when set, as " @<mode>" and " (<option>)".
     */
    override fun toString(): String = "$category [$shortcut]" + (mode?.let { " @$it" } ?: "") + (option?.let { " ($it)" } ?: "")
}
