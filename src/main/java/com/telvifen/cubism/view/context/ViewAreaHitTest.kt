/*
 * Decides whether an action's document position falls in the usable part of the view. The camera
 * manager maps the point to component coordinates, and the point is then tested against the
 * viewport trimmed by the modeling toolbar's enabled top and bottom panels.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.toolbar.ModelingToolbar
import com.telvifen.graphics3d.type.GRectF

object ViewAreaHitTest {
    /**
     * Whether the action's position lies inside the visible view area.
     */
    fun isInViewArea(context: CEViewContext, action: ActionContext): Boolean {
      val vector = action.documentPosition() // document coordinates
      // A position the camera cannot map counts as outside.
      val point = context.cameraManager.documentToComponent(vector) ?: return false

      val bounds = getViewAreaBounds(context)

      return bounds.contains(point.x, point.y)
    }

    /** [isInViewArea] */
    fun contains(context: CEViewContext, action: ActionContext): Boolean = isInViewArea(context, action)

    /**
     * Viewport on the component, reduced by the enabled top and bottom panels.
     */
    private fun getViewAreaBounds(context: CEViewContext): GRectF {
      val viewport = context.cameraManager.viewportRectOnComponent

      // Any other context menu type leaves both offsets at 0, so the full viewport is used.
      val toolPanel = context.viewContextMenu as? ModelingToolbar
      val toolTopPanel = toolPanel?.topPanel
      val toolBottomPanel = toolPanel?.bottomPanel

      val topOffset = when {
        toolTopPanel != null && toolTopPanel.enabled ->
          (toolTopPanel.boundsOnComponent_testImpl.rect().height - toolPanel!!.panelPadding)
        else -> 0f
      }
      val bottomOffset = when {
        toolBottomPanel != null && toolBottomPanel.enabled ->
          (toolBottomPanel.boundsOnComponent_testImpl.rect().height - toolPanel!!.panelPadding)
        else -> 0f
      }

      val x = viewport.x.toFloat()
      val y = (viewport.y + topOffset).toFloat()
      val w = viewport.width.toFloat()
      // Example: viewport y 0 and height 600, a top panel of 50 with padding 10, and a bottom
      // panel of 30 give y 40 and height 540.
      val h = (viewport.height - bottomOffset - topOffset).toFloat()

      return GRectF(x, y, w, h)
    }
}
