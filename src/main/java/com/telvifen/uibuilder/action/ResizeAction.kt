/*
 * Resizes the document by dragging handles around the canvas pane rectangle. An instance with no
 * edge acts as the proposer: nextAction tests the pointer against eight handle squares and returns
 * a new instance bound to the matching edge at normal priority. That bound instance turns each
 * mouse drag into a width and height change. It writes the new size to the document and to the
 * root widget's prefWidth and prefHeight, then refreshes the controller. Its cursor comes from the
 * bound edge's resize cursor type.
 */
package com.telvifen.uibuilder.action

import com.telvifen.type.CCursor
import com.telvifen.type.CPoint
import com.telvifen.ui.event.EventType
import com.telvifen.uibuilder.context.BuilderController
import com.telvifen.uibuilder.doc.DocumentOptions
import com.telvifen.util.CursorFactory
import com.telvifen.util.image2.CursorType
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * サイズ変更を行うアクション
 */
open class ResizeAction(state: Priority = Priority.zero) : Action2(state) {

    // 操作対象の辺
    private var edge: ResizeEdge? = null

    /**
     * 操作対象の辺を指定して生成します。
     */
    private constructor(state: Priority, edge: ResizeEdge) : this(state) {
        this.edge = edge
    }

    override fun nextAction(eventState: EventState, controller: BuilderController): Action2? {
        return findEdge(eventState, controller)
    }

    /**
     * A pointer inside the pane rectangle never starts a resize, and an event without a current
     * point gives no proposal.
     */
    private fun findEdge(eventState: EventState, controller: BuilderController): Action2? {
        val orderedRectOnScreen =
            controller.document.canvasPane.rect
        val point = eventState.currentPoint ?: return null
        if (orderedRectOnScreen.contains(point)) return null

        // The x coordinate first picks a column. With minX = 100 and HANDLE_SIZE 10, any x up to
        // 110 is tested only against the three left handles. Any x at or beyond maxX - 10 is
        // tested against the three right handles, and every other x only against the top and
        // bottom centre handles.
        if (point.x <= orderedRectOnScreen.minX + HANDLE_SIZE) {
            // 左側での判定
            if (isNearPoint(orderedRectOnScreen.minXminY, point)) return withEdge(ResizeEdge.TopLeftEdge)
            if (isNearPoint(orderedRectOnScreen.minXcenterY, point)) return withEdge(ResizeEdge.LeftEdge)
            if (isNearPoint(orderedRectOnScreen.minXmaxY, point)) return withEdge(ResizeEdge.BottomLeftEdge)
        } else if (point.x >= orderedRectOnScreen.maxX - HANDLE_SIZE) {
            // 右側での判定
            if (isNearPoint(orderedRectOnScreen.maxXminY, point)) return withEdge(ResizeEdge.TopRightEdge)
            if (isNearPoint(orderedRectOnScreen.maxXcenterY, point)) return withEdge(ResizeEdge.RightEdge)
            if (isNearPoint(orderedRectOnScreen.maxXmaxY, point)) return withEdge(ResizeEdge.BottomRightEdge)
        } else {
            // 上下での判定
            if (isNearPoint(orderedRectOnScreen.centerXminY, point)) return withEdge(ResizeEdge.TopEdge)
            if (isNearPoint(orderedRectOnScreen.centerXmaxY, point)) return withEdge(ResizeEdge.BottomEdge)
        }

        return null
    }

    /**
     * The proposal carries Priorities.normal, which ActionManager compares with the state of other
     * proposals.
     */
    private fun withEdge(edge: ResizeEdge) = ResizeAction(Priorities.normal, edge)

    /**
     * True when the point falls inside the HANDLE_SIZE by HANDLE_SIZE rectangle that anchor.toRect
     * builds from the handle point.
     */
    private fun isNearPoint(anchor: CPoint, point: CPoint) =
        anchor.toRect(HANDLE_SIZE, HANDLE_SIZE).contains(point)

    /**
     * Does nothing on the edge-less proposer held in ActionManager's list, or when the event lacks
     * a current point or, for drags, a delta.
     */
    override fun handleEvent(eventState: EventState, controller: BuilderController) {
        val edge = edge ?: return

        // このアクション中の更新
        val option = controller.document.size
        val currentPoint: CPoint = eventState.currentPoint ?: return

        // 変形
        when (eventState.eventType) {
            EventType.MOUSE_DRAGGED -> {
                val delta: CPoint = eventState.delta ?: return
                // The direction factors map the drag delta onto size. Dragging a right edge by
                // delta.x = 5 adds 5 to width. Dragging a left edge by delta.x = -5 also adds 5,
                // because its factor is -1. Top and bottom centre edges leave width unchanged
                // through factor 0.
                option.width += horizontalDirection(edge) * delta.x
                option.height += verticalDirection(edge) * delta.y
                controller.document.size = option

                // ルートウィジェットに反映
                val root = controller.document.rootWidget
                // The root widget's preferred size is kept equal to the document size before
                // refreshAll redraws.
                DocumentOptions.setOption(root, "prefWidth", option.width)
                DocumentOptions.setOption(root, "prefHeight", option.height)

                controller.refreshAll()
            }
            else -> {
            }
        }
    }

    /**
     * Top edges use -1, so dragging up (negative y) grows height. Bottom edges use 1. Pure left
     * and right edges use 0 and never change height.
     */
    private fun verticalDirection(edge: ResizeEdge): Int = when (edge) {
        ResizeEdge.TopEdge, ResizeEdge.TopLeftEdge, ResizeEdge.TopRightEdge -> -1
        ResizeEdge.BottomEdge, ResizeEdge.BottomLeftEdge, ResizeEdge.BottomRightEdge -> 1
        ResizeEdge.LeftEdge, ResizeEdge.RightEdge -> 0
    }

    /**
     * Left edges use -1, so dragging left (negative x) grows width. Right edges use 1. Top and
     * bottom centre edges use 0 and never change width.
     */
    private fun horizontalDirection(edge: ResizeEdge): Int = when (edge) {
        ResizeEdge.LeftEdge, ResizeEdge.TopLeftEdge, ResizeEdge.BottomLeftEdge -> -1
        ResizeEdge.RightEdge, ResizeEdge.TopRightEdge, ResizeEdge.BottomRightEdge -> 1
        ResizeEdge.TopEdge, ResizeEdge.BottomEdge -> 0
    }

    /**
     * The edge-less proposer returns a null cursor.
     */
    override fun getCursor(eventState: EventState, controller: BuilderController): CCursor? {
        val edge = edge ?: return null
        return CursorFactory.createCursor(edge.cursorType)
    }

    override fun toString(): String {
        return this.javaClass.simpleName + " # " + state
    }

    /**
     * One object per handle, each carrying the resize cursor shown while that handle is targeted.
     */
    private sealed class ResizeEdge(val cursorType: CursorType) {
        object TopEdge : ResizeEdge(CursorType.ResizeNorth)

        object LeftEdge : ResizeEdge(CursorType.ResizeWest)

        object BottomEdge : ResizeEdge(CursorType.ResizeSouth)

        object RightEdge : ResizeEdge(CursorType.ResizeEast)

        object TopLeftEdge : ResizeEdge(CursorType.ResizeNorthWest)

        object BottomLeftEdge : ResizeEdge(CursorType.ResizeSouthWest)

        object TopRightEdge : ResizeEdge(CursorType.ResizeNorthEast)

        object BottomRightEdge : ResizeEdge(CursorType.ResizeSouthEast)
    }

    companion object {
        private val LOGGER: Logger = LogManager.getLogger()

        /**
         * The side length of each handle square and the width of the column bands that findEdge
         * tests.
         */
        private const val HANDLE_SIZE = 10
    }
}
