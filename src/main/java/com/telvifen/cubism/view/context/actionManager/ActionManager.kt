package com.telvifen.cubism.view.context.actionManager

import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextAction
import com.telvifen.cursor.CursorSet
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.CKeyEvent
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.EventType
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.util.log.AppLogger
import java.awt.Cursor
import java.lang.reflect.ParameterizedType

/**
 * Turns the input events of a view into actions. The view adds its groups of actions
 * ([plusAssign]) and passes every event to [decideAction] in an [ActionContext].
 *
 * A press starts the action that fits it best and that action then gets every event up to the
 * release; a move runs the action a press would start there (for its hover work and cursor; the
 * focus click only on presses); a
 * wheel turn or a key runs its action once. The edit an action opens (its undo group) is closed
 * when the action ends, after its onEnd. Among the actions offered for an event the one of
 * the category declared first in [ActionCategory] wins, and among those the one nearest its
 * target (the smallest [AbstractActionOption.upperLimit]).
 */
class ActionManager(val viewContext: CEViewContext) : ICTreeAccessible {
    /**
     * The groups in the order they were added; among equally good offers the one from the earlier
     * group wins.
     */
    private val contextActions = ArrayList<ContextAction>()

    /** The context type each provider takes, read from its declaration. */
    private val contextTypes = HashMap<Class<*>, Class<*>>()

    /** The action running from a press to its release, or null. */
    var currentAction: AbstractActionOption? = null
        private set

    /** The press-drag-release gesture under way, or null. */
    var dragGesture: DragGesture? = null
        private set

    /** Canvas position of the press of the gesture under way. */
    var pressCanvasPoint: GVector2? = null
        private set

    /** Canvas position of the event before the current one in the gesture. */
    var previousCanvasPoint: GVector2? = null
        private set

    private var lastCanvasPoint: GVector2? = null

    operator fun plusAssign(action: ContextAction) {
        // Adding a group twice keeps one entry, so its providers are not asked twice for an event.
        if (action !in contextActions) contextActions += action
    }

    fun clearActions() {
        contextActions.clear()
    }

    /**
     * Decides and runs the action for the event of [context]; with [finish] the running action
     * gets this event as its last one and ends (as on a release).
     */
    fun decideAction(context: ActionContext, finish: Boolean) {
        val event = context.inputEvent
        val awt = (event as? WidgetMouseEvent)?.awtEvent
        when {
            // A press starts a new gesture; the previous point is the press point, so the first
            // drag measures its step from the press.
            context.isMousePressed && awt != null -> {
                dragGesture = DragGesture(awt)
                pressCanvasPoint = context.canvasPosition
                previousCanvasPoint = pressCanvasPoint
            }
            context.isMouseDragged && awt != null -> {
                // This must run before lastCanvasPoint takes this event's position below, so it
                // still holds the point of the event before.
                previousCanvasPoint = lastCanvasPoint
                dragGesture?.onDrag(awt)
            }
            context.isMouseReleased && awt != null -> {
                previousCanvasPoint = lastCanvasPoint
                dragGesture?.onRelease(awt)
            }
        }
        // The update manager's forced repaints send a move at (0, 0) to the views; during a gesture
        // it is not where the pointer is.
        if (event is WidgetMouseEvent && !(context.isMouseMoved && dragGesture != null)) lastCanvasPoint = context.canvasPosition
        val ending = finish || context.isMouseReleased

        val current = currentAction
        if (current != null) {
            // With ending the action can tell that this event is its last one.
            context.attach(this, ending)
            current.apply(context)
            if (ending) {
                // The edit is closed only after onEnd, so what onEnd changes joins the same undo
                // group as the rest of the gesture.
                currentAction = null
                current.onEnd(context)
                context.commit()
                endGesture()
            } else {
                // The cursor is asked for again on every event, as it may change while the gesture
                // runs.
                showCursor(context, current.getDefaultSetting(context))
            }
            return
        }
        context.attach(this, false)
        // A release with no action running still clears the gesture state its press set.
        if (finish || context.isMouseReleased) {
            endGesture()
            return
        }

        // Only a wheel turn or a key press runs an action once; key releases do nothing here.
        val once = event.isMouseWheel() || (event is CKeyEvent && event.eventType == EventType.KEY_PRESSED)
        val starts = context.isMousePressed
        // Any other event leaves the cursor as it is.
        if (!starts && !once && !context.isMouseMoved && !context.isMouseDragged) return

        // Only a press, a wheel turn or a key press asks for an action to start; a move or a drag
        // asks only which one the cursor should show.
        val (action, definition) = findAction(context, starts || once) ?: (null to null)
        if (action == null) {
            showCursor(context, null)
            return
        }
        // Only actions that start are recorded, not the ones a move asks about.
        if (isRecordAction && (starts || once)) recordedActions.add(action)
        when {
            starts -> {
                // The action is current before onBegin, so every later event up to the release
                // goes to it.
                currentAction = action
                action.onBegin(context)
                action.apply(context)
            }
            once -> {
                action.onBegin(context)
                action.apply(context)
                action.onEnd(context)
                context.commit()
            }
            // A drag whose press started nothing only shows the cursor; the focus click takes the
            // keyboard focus, which a mere move must not do.
            context.isMouseMoved && definition?.category != ActionCategory.FOCUS -> action.apply(context)
        }
        showCursor(context, action.getDefaultSetting(context))
    }

    /** The best action the providers offer for the event of [context]. */
    private fun findAction(context: ActionContext, fromShortcut: Boolean): Pair<AbstractActionOption, ActionDefinition>? {
        val pack = context.completePack
        val toolMode = pack.toolMode
        val toolGroup = pack.toolGroup
        // A move has no button, so a left-button shortcut answers it (see
        // ShortcutMatcher.matches).
        val ignoreButton = context.isMouseMoved
        val offers = ArrayList<Pair<AbstractActionOption, ActionDefinition>>()
        for (group in contextActions) {
            for (provider in group.providers()) {
                // A provider whose context type this context is not an instance of is never asked.
                if (!contextTypeOf(provider).isInstance(context)) continue
                @Suppress("UNCHECKED_CAST")
                provider as ActionProvider<ActionContext>
                for (definition in provider.shortcuts) {
                    if (!definition.isForTool(toolMode, toolGroup)) continue
                    if (!definition.matches(context.inputEvent, ignoreButton)) continue
                    // A provider that throws is logged and skipped, so the other providers are
                    // still asked.
                    val action = try {
                        provider.createAction(context, definition, fromShortcut)
                    } catch (e: RuntimeException) {
                        AppLogger.error("action of $definition failed: $e")
                        null
                    } ?: continue
                    // Disabled actions, refusals among them, never compete.
                    if (action.isEnabled) offers += action to definition
                }
            }
        }
        // Category first: an action of category ordinal 0 with upperLimit 30 beats one of ordinal
        // 1 with upperLimit 2. On a tie the first offer found wins.
        return offers.minWithOrNull(compareBy({ it.second.category.ordinal }, { it.first.upperLimit }))
    }

    /**
     * Read once for each provider class. Only interfaces the class declares itself are looked at;
     * otherwise, or when the type argument is not a plain class, the provider takes any
     * ActionContext.
     */
    private fun contextTypeOf(provider: ActionProvider<*>): Class<*> =
        contextTypes.getOrPut(provider.javaClass) {
            provider.javaClass.genericInterfaces
                .filterIsInstance<ParameterizedType>()
                .firstOrNull { it.rawType == ActionProvider::class.java }
                ?.actualTypeArguments?.firstOrNull() as? Class<*>
                ?: ActionContext::class.java
        }

    private fun endGesture() {
        dragGesture = null
        pressCanvasPoint = null
        previousCanvasPoint = null
    }

    private fun showCursor(context: ActionContext, cursor: CursorSet?) {
        // Only mouse events carry a component; a null cursor shows the default one.
        val component = (context.inputEvent as? WidgetMouseEvent)?.component ?: return
        component.cursor = cursor?.getCursorForComponent(component) ?: Cursor.getDefaultCursor()
    }

    /** 始めたアクションを [recordedActions] に記録するとき true（デバッグ用、アウトライナで見る） */
    var isRecordAction: Boolean = false
        private set

    /** 記録したアクション（始めた順） */
    val recordedActions = ArrayList<AbstractActionOption>()

    /** In the outliner the manager lists the actions it recorded. */
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this, "ActionManager") {
        override fun getChildren(selector: TreeSelector): List<*> = recordedActions
    }

    fun setRecordAction(record: Boolean) {
        isRecordAction = record
        // Turning recording off discards what was recorded.
        if (!record) recordedActions.clear()
    }
}
