package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.palette.tool.toolMode.IBrushSetting
import com.telvifen.cursor.CursorSet

/**
 * Base of the brush actions (brush selection, deform brushes). A binding with the option
 * "resize", "rotate" or "hardness" changes the brush itself while dragging; the plain binding
 * paints: [start] on the press, [update] on every drag, [finish] on the release, after which the
 * edit the stroke opened is closed. A stroke that ends any other way is [cancel]led.
 */
abstract class BrushAction(val definition: ActionDefinition) : AbstractActionOption() {
    /**
     * Set only by a press; a drag or release without an earlier press is ignored, and onEnd
     * cancels only while this is set.
     */
    private var active = false

    /** The category of the binding that made the action. */
    abstract val category: ActionCategory

    override val title: ActionCategory get() = category

    /** The tool setting of the brush (size, rotation, hardness ...). */
    abstract val brushSetting: IBrushSetting

    /** A stroke is under way. */
    open val isActive: Boolean get() = active

    /**
     * Calls the base class directly, because getDefaultSetting in this class routes to getCursor
     * and would otherwise loop back here.
     */
    open fun getCursor(context: ActionContext): CursorSet? = super.getDefaultSetting(context)

    override fun getDefaultSetting(context: ActionContext): CursorSet? = getCursor(context)

    /** Begins the stroke (the press). */
    abstract fun start(context: ActionContext2)

    /** Continues the stroke (each drag). */
    open fun update(context: ActionContext2) {
        // By default every drag starts the stroke again from the current context.
        start(context)
    }

    /** Ends the stroke (the release). */
    abstract fun finish(context: ActionContext2)

    /** Drops a stroke that did not end with a release. */
    open fun cancel(context: ActionContext2) {
        // Passes true and no callback, where a normal release passes false and the bounds
        // invalidator.
        context.editMode()?.endEdit(true, null)
    }

    /** Shows the keys of the brush in the status bar while it paints. */
    open fun showShortcutHints() {}

    override fun apply(context: ActionContext) {
        val ctx = context as? ActionContext2 ?: return
        if (definition.option != null) {
            // Option bindings act on drags only. Their press and release do nothing and never set
            // active, so onEnd never cancels them.
            if (!ctx.isDrag) return
            // An option other than the three names does nothing.
            when (definition.option) {
                "resize" -> BrushEditor.resizeBrush(brushSetting, ctx)
                "rotate" -> BrushEditor.rotateBrush(brushSetting, ctx)
                "hardness" -> BrushEditor.adjustBrushHardness(brushSetting, ctx)
            }
            return
        }
        when {
            ctx.isBegin -> {
                active = true
                showShortcutHints()
                start(ctx)
            }
            ctx.isDrag -> if (active) update(ctx)
            ctx.isEnd -> if (active) {
                // Cleared before finish so that a later onEnd does not cancel the stroke that is
                // being finished.
                active = false
                finish(ctx)
                // Closed after finish so the last step of the stroke is inside the edit; the
                // invalidator marks the selection bounds stale afterwards.
                ctx.editMode()?.endEdit(false, SelectionBoundsInvalidator(ctx))
            }
        }
    }

    /**
     * Runs however the action ends; a stroke that is still active here never got its release, so
     * it is cancelled.
     */
    override fun onEnd(context: ActionContext) {
        val ctx = context as? ActionContext2 ?: return
        if (active) {
            active = false
            cancel(ctx)
        }
    }

    companion object {
        /** The key of the brush size drag, for the status bar. */
        fun primaryHint(): String = "B+Drag"

        /** What the brush size drag does, for the status bar. */
        fun secondaryHint(): String = "Size"
    }
}
