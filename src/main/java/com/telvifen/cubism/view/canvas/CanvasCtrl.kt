package com.telvifen.cubism.view.canvas

import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.gl.SGFramework.SGFrameworkWindow
import com.telvifen.graphics3d.sceneGraph.GCameraManager
import com.telvifen.graphics3d.sceneGraph.GCanvasEntity
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.view.glWrapper.GLJPanelWrapper
import com.telvifen.ui.CWidget
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.WidgetMouseEvent

/**
 * キャンバス: the GL component of the main window in which the views are drawn (the view window
 * of the [CEMainFrameCtrl.viewManager]), and the commands of the canvas menu that act on the
 * camera of the current view (zoom, fit, rotate, flip, centre).
 */
class CanvasCtrl(private val mainFrameCtrl: CEMainFrameCtrl) {

    /** The view window of the main window (made on first use). */
    private val window: SGFrameworkWindow
        get() = mainFrameCtrl.viewManager.currentView

    /** The GL panel the views are drawn on. */
    fun canvas(): GLJPanelWrapper = window.glPanel()

    /** The canvas (the GL panel with the tab strips of the views) as a widget of the main window's layout. */
    fun getCanvas(): CWidget = window.widget

    /**
     * Null while no view is current; the commands below then do nothing.
     */
    private val currentView: CEViewContext?
        get() = mainFrameCtrl.completePack.currentViewContext

    init {
        // The zoom (percent) set by the wheel, the zoom drag and the zoom commands is applied to
        // the camera of the current view around the pointer of the wheel or of the drag's press,
        // else around the centre of the view; the camera's own reports of its zoom are not
        // applied back.
        mainFrameCtrl.cameraScaleSyncManager.percentValue.observers.add { source, _, percent ->
            val view = currentView
            // Reports from the camera itself are skipped so a change is not applied twice. A
            // percent of zero or less is ignored, since it would make the divisor below zero.
            if (view != null && source !is GCameraManager && percent > 0f) {
                val camera = view.cameraManager
                val r = camera.viewportRectOnComponent
                // A drag zooms around the point where it was pressed, not where the pointer is
                // now.
                val at = when (source) {
                    is DragGesture -> source.getPressed().localPoint.let { GVector2(it.x.toFloat(), it.y.toFloat()) }
                    is WidgetMouseEvent -> source.localPoint.let { GVector2(it.x.toFloat(), it.y.toFloat()) }
                    else -> GVector2(r.x + r.width * 0.5f, r.y + r.height * 0.5f)
                }
                // Stored on the view before the camera changes, so the view keeps this zoom across
                // resizes.
                view.canvasScale = percent
                // For example, a camera scale of 2 at 50% passes 100 / (2 × 50) = 1.
                camera.setCameraScale(100f / (camera.cameraScale * percent), at)
            }
        }
    }

    /** Redraws the canvas. */
    fun repaint() {
        canvas().repaint()
    }

    /** Brings every view up to date with the settings, then redraws. */
    fun refresh() {
        mainFrameCtrl.completePack.repaintCanvas(true)
    }

    /** Redraws the views after the model changed outside them. */
    fun updateCanvas() {
        mainFrameCtrl.completePack.repaintCanvas(true)
    }

    /** Rebuilds the onion skins of the views (the onion skin settings changed). */
    fun refreshOnionskin() {
        // Only modeling views have onion skins; the safe cast passes over the others.
        for (view in mainFrameCtrl.completePack.allViewContext) {
            (view as? CEViewContext_ModelingView)?.drawImpl?.requestRedraw()
        }
        refresh()
    }

    /** The canvas (the document's area) of the current view. */
    fun canvasEntity(): GCanvasEntity = currentView?.sceneGraph?.canvasEntity ?: GCanvasEntity()

    /** Shows the current view mirrored left to right. */
    fun setMirrored(mirrored: Boolean) {
        val camera = currentView?.cameraManager ?: return
        camera.reflectH = mirrored
        camera.updateCamera(true)
    }

    fun flipHorizontal() {
        val camera = currentView?.cameraManager ?: return
        // Toggles whatever mirroring the camera has now.
        setMirrored(!camera.reflectH)
    }

    /** Zooms the current view to 100%. */
    fun resetZoom() {
        if (currentView == null) return
        mainFrameCtrl.completePack.updateManager.setValueCameraScale(this, 100f, true)
    }

    /** Frames the whole document in the current view. */
    fun fitToWindow() {
        val view = currentView ?: return
        view.cameraManager.cameraWrapper.reset()
        // After the reset the zoom is read back from the camera: a camera scale of 2 gives 50%.
        view.canvasScale = 100f / view.cameraManager.cameraScale
        // The value was set on the line above, so the non-null assertion holds.
        mainFrameCtrl.completePack.updateManager.setValueCameraScale(this, view.canvasScale!!, false)
    }

    /** Turns the current view 90 degrees clockwise. */
    fun rotateClockwise() {
        val camera = currentView?.cameraManager ?: return
        val angles = camera.camera.transform.eulerAngles
        // Kotlin's % keeps the sign of the dividend, so the angle steps 0, -90, -180, -270 and
        // back to 0, never wrapping to positive values.
        angles.z = (angles.z - 90f) % 360f
        camera.updateCamera(true)
    }

    /** Puts the centre of the document in the middle of the current view. */
    fun centerView() {
        val view = currentView ?: return
        view.cameraManager.cameraWrapper.cameraLookAt.set(0f, 0f, 0f)
        view.cameraManager.updateCamera(true)
    }
}
