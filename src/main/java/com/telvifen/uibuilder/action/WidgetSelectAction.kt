/*
 * Selects the widget under the pointer on the builder canvas and highlights it. The unbound
 * instance in ActionManager's list walks the root widget's hit-test order at the current screen
 * point. It proposes a new instance holding the first widget found, at low priority. On mouse
 * press that instance selects its widget and then updates layout. While the instance is active, it
 * fills the widget's area with a translucent highlight colour.
 */
package com.telvifen.uibuilder.action

import com.telvifen.type.CColor
import com.telvifen.type.CCursor
import com.telvifen.type.CPoint
import com.telvifen.ui.CPainter
import com.telvifen.ui.CWidget
import com.telvifen.ui.event.EventType
import com.telvifen.uibuilder.context.BuilderController
import java.awt.AlphaComposite
import java.awt.BasicStroke

open class WidgetSelectAction(state: Priority = Priority.zero) : Action2(state) {

    /**
     * アクション対象となるウィジェット。
     */
    private var selectedWidget: CWidget? = null

    /**
     * このアクションが処理対象とするウィジェットを設定します。
     */
    constructor(orderedWidget: CWidget?, state: Priority) : this(state) {
        this.selectedWidget = orderedWidget
    }

    override fun nextAction(eventState: EventState, controller: BuilderController): Action2? = hitTest(eventState, controller)

    /**
     * ポインタ位置にあるウィジェットを選択するアクションを返します。
     */
    private fun hitTest(eventState: EventState, controller: BuilderController): Action2? {
        val option = controller.document.canvasPane
        val root = controller.document.rootWidget
        // Nothing is proposed when the canvas has no screen rectangle, the event has no screen
        // point, or the point lies outside the canvas.
        val canvasRectOnScreen = option.getRectOnScreen() ?: return null

        val point = eventState.currentScreenPoint ?: return null

        if (!canvasRectOnScreen.contains(point)) return null

        val widget = findHitWidget(root, point) ?: return null

        return WidgetSelectAction(widget, Priorities.low)
    }

    /**
     * Returns the first widget in iterableForHitTest order whose screen rectangle contains the
     * point; widgets without a screen rectangle never match.
     */
    private fun findHitWidget(widget: CWidget, point: CPoint): CWidget? = // 全てのコンポーネントのHitTest
        widget.iterableForHitTest().firstOrNull { it.getRectOnScreen()?.contains(point) ?: false }

    /**
     * 押下中か否かで変化させる
     */
    override fun getCursor(eventState: EventState, controller: BuilderController): CCursor? =
        if (eventState.isPressed) CCursor.pressed() else CCursor.hover()

    override fun handleEvent(eventState: EventState, controller: BuilderController) {
        val widget: CWidget? = selectedWidget

        when (eventState.eventType) {
            // A consumed press keeps the existing selection and adds this widget to it instead of
            // replacing the selection.
            EventType.MOUSE_PRESSED -> { // PRESS で選択する
                // 選択を解除
                if (!eventState.isConsumed()) controller.docView.clearSelection()

                // 現在のウィジェットを選択に追加
                if (widget != null) controller.docView.select(widget)

                controller.updateLayout()
            }
            else -> {
            }
        }
    }

    override fun paint(eventState: EventState, controller: BuilderController, painter: CPainter) {
        val widget = selectedWidget ?: return // 選択されていない場合は何もしない
        val rectOnScreen = widget.getRectOnScreen() ?: return

        val rootOnScreen = painter.widget?.locationOnScreen ?: return
        // Converts screen coordinates into the painting widget's local space. For example, a
        // widget at (300,200) on screen, painted by a widget located at (100,50), gives (200,150).
        val rect = rectOnScreen.translate(CPoint(-rootOnScreen.x, -rootOnScreen.y))

        painter.setColor(CColor.highlight())
        val prev = painter.getComposite()

        painter.setComposite(
            AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER,
                0.40f
            )
        )
        painter.setStroke(BasicStroke(2f))
        painter.fillRect(rect)

        // Restores the saved composite so that later painting is not left at 40% opacity.
        painter.setComposite(prev)
    }

    companion object
}
