package com.telvifen.cubism.view.context.actionManager

import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger

/**
 * Offers actions to the action manager: the bindings it answers ([shortcuts]) and, for an input
 * that fits one of them, the action to run ([createAction]). A provider that declines returns
 * null or a refusal ([reject]) that tells why.
 *
 * The providers name these two members in several ways; each name below
 * falls back on the next, so a provider overrides whichever it likes.
 */
interface ActionProvider<T : ActionContext> {
    /**
     * Each member falls back on the next and the chain ends in an empty list. The manager reads
     * shortcuts, so of two members a provider overrides, the one higher in this chain is used.
     */
    val shortcuts: List<ActionDefinition> get() = triggers
    val triggers: List<ActionDefinition> get() = actions
    val actions: List<ActionDefinition> get() = toolModes
    val toolModes: List<ActionDefinition> get() = definitions()
    fun definitions(): List<ActionDefinition> = actionDefinitions()
    fun actionDefinitions(): List<ActionDefinition> = getDescriptors()
    fun getDescriptors(): List<ActionDefinition> = actionDefs()
    fun actionDefs(): List<ActionDefinition> = emptyList()

    /**
     * The action for [context], which fits [definition]; [fromShortcut] is true when the action
     * would start now (a press or a wheel turn) and false when the manager only asks which action
     * the cursor should show.
     */
    fun createAction(context: T, definition: ActionDefinition, fromShortcut: Boolean): AbstractActionOption? =
        createOption(context, definition, fromShortcut)

    /**
     * As with the bindings, each name falls back on the next and the chain ends in null.
     */
    fun createOption(context: T, definition: ActionDefinition, fromShortcut: Boolean): AbstractActionOption? =
        createHandler(context, definition, fromShortcut)

    fun createHandler(context: T, definition: ActionDefinition, fromShortcut: Boolean): AbstractActionOption? = null

    /** A refusal: no action for this input, with the reason (logged in developer mode). */
    fun reject(reason: String): AbstractActionOption? = Refusal(reason)

    fun rejection(reason: String) = reject(reason)
    fun createFailure(reason: String) = reject(reason)
    fun createErrorAction(reason: String) = reject(reason)
    fun createEmptyAction(reason: String) = reject(reason)
    fun resolveAction(reason: String) = reject(reason)
    fun findAction(reason: String) = reject(reason)

    /** What a provider returns when it declines; the manager never runs it. */
    class Refusal(val reason: String) : AbstractActionOption() {
        init {
            // Disabled so that the manager drops it when it gathers offers; apply throws if it is
            // ever run.
            isEnabled = false
            if (DebugUtil.getDeveloperMode()) AppLogger.info("action refused: $reason")
        }

        override val title: ActionCategory get() = ActionCategory.DEFAULT

        override fun apply(context: ActionContext) = throw IllegalStateException("refused action applied: $reason")

        override fun toString(): String = "refused: $reason"
    }
}
