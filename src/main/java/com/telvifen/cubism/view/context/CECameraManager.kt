/*
 * Adapts the generic camera manager to one view context, which supplies the canvas, the scene
 * graph, the repaint call and the shared update manager. The zoom level is kept in two places: the
 * update manager holds a percentage equal to 100 / cameraScale, and cameraScale holds its inverse.
 * When the view is resized, the saved percentage is reapplied around the viewport centre. Wheel
 * input computes a new percentage and hands it to the update manager instead of moving the camera
 * directly.
 */
package com.telvifen.cubism.view.context

import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.sceneGraph.GCameraManager
import com.telvifen.graphics3d.sceneGraph.GSceneGraph
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.view.Canvas3dView
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CRect
import com.telvifen.ui.event.UiMouseWheelEvent
import kotlin.math.pow
import kotlin.math.sqrt

class CECameraManager(val viewContext: CEViewContext) : GCameraManager() {

    override val viewArea: Canvas3dView?
        get() = viewContext.viewArea as Canvas3dView?
    override val sceneGraph: GSceneGraph
        get() = viewContext.sceneGraph as GSceneGraph

    override fun repaintCanvas() = viewContext.completePack.repaintCanvas()

    /** カメラのタイプ. */
    @HideInInspector
    override var cameraWrapper: GCameraManager.GCameraWrapper = CECameraWrapper()

    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        // The inspector tree shows the current camera as this manager's only child.
        override fun getChildren(selector: TreeSelector): List<*> = listOf(camera)
    }

    /** ビューの矩形変更. */
    override fun viewRectChanged(renderContext: RenderContext, oldRect: CRect, newRect: CRect) {
        // The viewport must be updated first, because the centre offset below is read from
        // viewportRectOnComponent.
        updateViewRect(renderContext, oldRect, newRect)
        // 現在の拡大率を設定.
        if (viewContext.canvasScale == null) {
            // On the first resize no zoom has been stored yet, so the camera's own scale is pushed
            // to the toolbar and then saved back as the canvas zoom.
            updateCamera(true)
            viewContext.canvasScale = viewContext.completePack.updateManager.getValueCameraScale()
        } else {
            // The 100f fallback is only a guard, since this branch runs only when canvasScale was
            // non-null.
            val scale = viewContext.canvasScale ?: 100f
            updateCamera(false)
            // ウィンドウ中心で拡大率を設定.
            val offset = GVector2(
                viewportRectOnComponent.x + viewportRectOnComponent.width/2f,
                viewportRectOnComponent.y + viewportRectOnComponent.height/2f
            )

            // The factor combines the inverse of the current camera scale with the stored
            // percentage; for example, cameraScale 2 and scale 200 give 0.5 * 0.5 = 0.25.
            val diff = 1f / cameraScale * (1f / (scale/100))
            setCameraScaleF(diff, offset)
        }
    }

    companion object {

        @HideInInspector
        private val defaultEyeOffsetZ = 1000f

        /**
         * The Double input is narrowed to Float before scaling, so some precision is lost.
         */
        fun zoomFactor(i: Int, d: Double): Double = scaledZoomFactor(i, d.toFloat())

        fun wheelZoomScale(w: UiMouseWheelEvent, f: Float): Float = scaledZoomFactor(w.wheelRotation2, f).toFloat()

        /**
         * Each step of i multiplies by 1/√2, so two wheel steps halve the value: i = 2 with f =
         * 100 gives 50, and i = -1 gives about 141.4.
         */
        private fun scaledZoomFactor(i: Int, f: Float): Double =
            f * (sqrt(2.0).pow(-i.toDouble()))
    }

    /** 移動. */
    override fun updateCamera(flgUpdateMainCanvasToolbar: Boolean) {
        // カメラ位置の更新
        super.updateCamera(flgUpdateMainCanvasToolbar)
        // The last action pack is rebuilt after every camera move; with no previous mouse event it
        // gets a null point.
        viewContext._lastActionPack =
            viewContext.createActionPack(null, viewContext.lastMouseEvent?.localPoint)
        // UpdateManagerにも拡大率を通知.
        if (flgUpdateMainCanvasToolbar) {
            // The value is stored as a percentage, so cameraScale 0.5 shows as 200.
            viewContext.completePack.updateManager.setValueCameraScale(this, 100 / cameraScale, true)
        }
    }

    /** カメラのタイプ. */
    inner class CECameraWrapper : GCameraManager.GCameraWrapper(), ICTreeAccessible {

        override val treeAccess: TreeAccess by lazy { TreeAccess(this, "Camera Wrapper") }

        /**
         * The wheel event is passed on as the change source, and the update manager decides how to
         * apply it to the camera.
         */
        override fun cameraWork_Wheel(event: UiMouseWheelEvent) {
            val scale = viewContext.completePack.updateManager.getValueCameraScale()
            val nextScale = CECameraManager.wheelZoomScale(event, scale)
            viewContext.completePack.updateManager.setValueCameraScale(event, nextScale, true)
        }
    }
}
