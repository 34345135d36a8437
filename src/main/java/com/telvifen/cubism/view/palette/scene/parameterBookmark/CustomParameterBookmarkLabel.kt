package com.telvifen.cubism.view.palette.scene.parameterBookmark

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.AppSetting.AnimationSetting.ParameterBookmarkSetting.BookmarkLabelControlType
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.guiEntity.GSimplePaneEntity
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.CustomListKeyAdapter
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.CustomListKeyObject
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.cubism.view.palette.scene.parameterBookmark.ui.BookmarkPanelWindow
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GTextEntity
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.type.CPoint
import java.awt.Font

/**
 * ブックマークラベル: the label of one bookmark ([keyObject]) of a track ([holder]) drawn on the
 * canvas, at the bookmark's canvas position or at its place in the view, as the setting of the
 * labels says. A click opens the bookmark's window; a drag moves the label.
 */
class CustomParameterBookmarkLabel(
    val keyObject: CustomListKeyObject,
    val holder: IParameterBookmarkHolder,
) : GEntity(keyObject.title), ICustomParameterBookmarkLabel {

    /**
     * labelSizeEffect is a percentage. It is read once, so a changed setting takes effect only on
     * labels built afterwards (the controller's refresh).
     */
    private val scale = AppSetting.animation.parameterBookmarkSetting.labelSizeEffect / 100f

    /**
     * An empty title is drawn as a space so the text still has a size. The font is 12 scaled and
     * never below 4: at 25% it is 4, not 3.
     */
    private val text = GTextEntity(keyObject.title.ifEmpty { " " }, CFont(Font(Font.SANS_SERIF, Font.PLAIN, (12 * scale).toInt().coerceAtLeast(4))))

    private val back = GSimplePaneEntity("Bookmark Label Back")

    /** The bounds of the label on the canvas, as last laid out. */
    var staticBoundArea: GRectF = GRectF(0f, 0f, 0f, 0f)
        private set

    /** The canvas point the mouse was pressed at while dragging this label (null when not dragging). */
    private var pressPoint: GVector2? = null
    private var moved = false

    init {
        // The opacity is a percentage and is read once, as the size is.
        val opacity = AppSetting.animation.parameterBookmarkSetting.labelOpacity / 100f
        back.setNormalColor(CColor(0.15f, 0.15f, 0.15f, opacity))
        children.add(back)
        children.add(text)
        layout()
    }

    /** The position of the label's top left on the canvas. */
    val canvasPosition: GVector2
        get() = when (AppSetting.animation.parameterBookmarkSetting.bookmarkLabelControlType) {
            BookmarkLabelControlType.ON_CANVAS, BookmarkLabelControlType.ON_TRACK -> keyObject.canvasPosition
            else -> {
                val size = holder.trackSource.sceneSource.canvas.pixelSize
                // The view position counts from the canvas centre in units of canvas size. On a
                // 1000×800 canvas, (0.1, 0) gives (600, 400) and (-0.5, -0.5) gives the top left.
                GVector2((keyObject.viewPosition.x + 0.5f) * size.width, (keyObject.viewPosition.y + 0.5f) * size.height)
            }
        }

    /** Places the label at [canvasPosition] (or at [x], [y] when given). */
    fun layout(x: Float = canvasPosition.x, y: Float = canvasPosition.y) {
        // The size follows the text texture plus PADDING on each side.
        val w = text.texture.width.toFloat() + PADDING * 2
        val h = text.texture.height.toFloat() + PADDING * 2
        staticBoundArea = GRectF(x, y, w, h)
        back.setBoundsOnComponent(GRectF(0f, 0f, w, h))
        text.transform.position.set(PADDING, PADDING, 0f)
        transform.position.set(x, y, 0f)
    }

    /**
     * A disabled label is never hit.
     */
    override fun isHit(context: ActionContext): Boolean = isEnabled && staticBoundArea.contains(context.canvasPosition)

    override fun mouseDown(context: ActionContext) {
        pressPoint = context.canvasPosition
        moved = false
    }

    override fun mouseDrag(context: ActionContext) {
        val press = pressPoint ?: return
        val p = context.canvasPosition
        val dx = p.x - press.x
        val dy = p.y - press.y
        // A drag step with no motion neither counts as a move nor repaints, so a press and release
        // in place still opens the window.
        if (dx == 0f && dy == 0f) return
        moved = true
        // The press point follows the mouse, so each step moves by the distance since the last
        // step.
        pressPoint = p
        moveBy(dx, dy)
        context.viewContext.repaintCanvas()
    }

    override fun mouseRelease(context: ActionContext) {
        // Releases are sent to every label; one that was not pressed ignores them.
        if (pressPoint == null) return
        pressPoint = null
        if (!moved) openWindow()
    }

    /** Moves the label by [dx], [dy] on the canvas, keeping its canvas and view positions in step. */
    private fun moveBy(dx: Float, dy: Float) {
        val size = holder.trackSource.sceneSource.canvas.pixelSize
        val cp = keyObject.canvasPosition
        keyObject.canvasPosition = GVector2(cp.x + dx, cp.y + dy)
        val vp = keyObject.viewPosition
        // On a canvas of zero size only the canvas position moves; dividing by zero would make the
        // view position infinite.
        if (size.width != 0 && size.height != 0) {
            keyObject.viewPosition = GVector2(vp.x + dx / size.width, vp.y + dy / size.height)
        }
        layout()
    }

    /** Opens the window of the bookmark at the mouse (or where it was last shown). */
    private fun openWindow() {
        val window = BookmarkPanelWindow(CustomListKeyAdapter(keyObject, holder))
        val last = keyObject.lastWindowPos
        val mouse = java.awt.MouseInfo.getPointerInfo()?.location
        // The last position is used only when the setting recalls it. Otherwise the window goes at
        // the mouse, or at (0, 0) when pointer info is unavailable.
        window.location = if (last != null && AppSetting.animation.parameterBookmarkSetting.windowPositionRecall) last
            else CPoint(mouse?.x ?: 0, mouse?.y ?: 0)
        window.isVisible = true
    }

    companion object {
        private const val PADDING = 3f
    }
}
