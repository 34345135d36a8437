/*
 * Renders a model offscreen to an image. withModel makes a temporary instance with the caller's
 * parameter values. renderModel draws it through a new scene graph into an offscreen GL buffer on
 * the UI thread, then composites the result over a background colour with Java2D. The per-drawable
 * variant reuses one instance and renders once per GUID with every other drawable disabled.
 */
package com.telvifen.cubism.doc.model

import com.jogamp.opengl.GL3
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.graphics.CImage
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.GCamera
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.rendering.RenderSystem
import com.telvifen.graphics3d.sceneGraph.GSceneGraph
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.view.glWrapper.GLOffscreenBuffer
import com.telvifen.graphics3d.view.glWrapper.GLRenderCallback
import com.telvifen.type.CColor
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CRect
import com.telvifen.util.UiThreads
import java.awt.image.BufferedImage

/**
 * モデルを画面に出さずに描いて画像にする（キャンバス全体を指定の大きさに縮めて描く）。
 */
object ModelImageRenderer {
    /**
     * [documentSource] のモデル全体を、[parameterSet] の値（ID の同じパラメータ）で [backgroundColor] の上に描く。
     */
    fun renderSolidImageOnCurrentFrameBackground(
        documentSource: CModelSource,
        widthOfPixel: Int,
        heightOfPixel: Int,
        parameterSet: CParameterSet,
        backgroundColor: CColor,
    ): CWritableImage? = withModel(documentSource, parameterSet) { model ->
        renderModel(model, widthOfPixel, heightOfPixel, backgroundColor, null) { ModelUpdater.updateAppearance(it, ModelingSelectionState(null), null) }
    }

    /**
     * [drawableGuids] の描画オブジェクトを一つずつ、それだけを [backgroundColor] の上に描く。
     */
    fun renderDrawablesOnCurrentFrameBackground(
        documentSource: CModelSource,
        widthOfPixel: Int,
        heightOfPixel: Int,
        drawableGuids: List<CDrawableGuid>,
        parameterSet: CParameterSet,
        backgroundColor: CColor,
    ): Map<CDrawableGuid, CWritableImage> = withModel(documentSource, parameterSet) { model ->
        val result = LinkedHashMap<CDrawableGuid, CWritableImage>()
        // Each GUID gets its own render pass; a null result is left out, so the map may have fewer
        // entries than the input but keeps its order.
        for (guid in drawableGuids) {
            renderModel(model, widthOfPixel, heightOfPixel, backgroundColor, setOf(guid)) {
                ModelUpdater.updateAppearance(it, ModelingSelectionState(null), null)
            }?.let { result[guid] = it }
        }
        result
    }

    /** [source] の一時的なインスタンスを作って [action] に渡す（終わればモデルから外す） */
    private fun <T> withModel(source: CModelSource, parameterSet: CParameterSet, action: (CModel) -> T): T {
        val model = source.createModelInstance()
        try {
            // Values are matched by parameter ID, so a parameter set from another instance of the
            // same document works.
            model.parameterSet.setValuesById(parameterSet)
            return action(model)
        } finally {
            model.dispose()
        }
    }

    /**
     * [model] を [width] x [height] の画像に描く。[onlyDrawables] を与えたときはその描画オブジェクトだけを描く。
     * [update] は描く直前にモデルの形を求める。
     */
    internal fun renderModel(
        model: CModel,
        width: Int,
        height: Int,
        backgroundColor: CColor,
        onlyDrawables: Set<CDrawableGuid>?,
        update: (CModel) -> Unit,
    ): CWritableImage? {
        // A zero or negative size returns null before any scene or GL buffer is created.
        if (width <= 0 || height <= 0) return null
        val sceneGraph = GSceneGraph()
        val renderSystem = RenderSystem(sceneGraph)
        val camera = GCamera("Model Image Camera")
        val viewRect = CRect(0, 0, width, height)
        val buffer = GLOffscreenBuffer(width, height, shader = BufferHelper.createDefault())
        buffer.addGLCallback(object : GLRenderCallback {
            override fun init3d(renderContext: RenderContext) {}

            override fun resize3d(renderContext: RenderContext, clientRect: CRect) {
                viewRect.setRect(clientRect)
            }

            override fun dispose3d(renderContext: RenderContext) {}

            override fun render3d(renderContext: RenderContext) {
                // The canvas rect comes from the source's canvas pixel size on each render.
                val canvasRect = GRectF(0f, 0f, model.source.canvas.pixelWidth.toFloat(), model.source.canvas.pixelHeight.toFloat())
                sceneGraph.getCanvasEntity().getCanvasItems().setEnabled(false)
                // The canvas holds only this model, and its existing canvas items are disabled.
                sceneGraph.getCanvasEntity().getChildren().removeAll()
                sceneGraph.getCanvasEntity().getChildren().add(model)
                sceneGraph.getCanvasEntity().setupCanvas(canvasRect, true)

                // The shape is computed after the model is attached, and depth placement by draw
                // order then uses the updated model.
                update(model)
                CEViewContext_ModelingView.LayerDepthVisualizer.placeByDrawOrder(model)
                if (onlyDrawables != null) {
                    // Every drawable outside the set is disabled; the finally block below turns
                    // them all back on, which the per-drawable loop needs because it shares one
                    // instance.
                    model.allDrawables.forEach { it.setEnabled(it.guid in onlyDrawables) }
                }

                // Clip planes lie at five times the longer canvas side each way; for a 2048 x 1024
                // canvas that is -10240 to 10240.
                camera.nearClip = canvasRect.longer * -5
                camera.farClip = canvasRect.longer * 5
                // The canvas is in document coordinates (Y down): the camera faces its centre and
                // the first row of the image is the top of the canvas.
                camera.projectionMatrix.setOrtho(
                    -canvasRect.width * 0.5f, canvasRect.width * 0.5f,
                    canvasRect.height * 0.5f, -canvasRect.height * 0.5f,
                    camera.nearClip, camera.farClip
                )
                // The camera sits over the canvas centre at a distance of the longer side; a 1600
                // x 1200 canvas puts it at (800, 600, 1600).
                camera.getTransform().getPosition().set(canvasRect.width * 0.5f, canvasRect.height * 0.5f, canvasRect.longer)
                renderContext.camera = camera

                val gl = renderContext.gl
                // The clear is always transparent whatever backgroundColor is, because the
                // background is added afterwards with Java2D.
                gl.glClearColor(0f, 0f, 0f, 0f)
                gl.glClear(GL3.GL_COLOR_BUFFER_BIT or GL3.GL_DEPTH_BUFFER_BIT)
                renderSystem.render(renderContext, viewRect, false)
            }
        })

        var rendered: CImage? = null
        try {
            // Rendering and read-back run on the UI thread, and the caller waits until they
            // finish.
            UiThreads.invokeAndReturn {
                buffer.updateTexture()
                rendered = buffer.image
            }
        } finally {
            // This runs even when rendering throws: drawables are re-enabled, the model is
            // detached from the scene, and the buffer is disposed on the UI thread.
            model.allDrawables.forEach { it.setEnabled(true) }
            sceneGraph.getCanvasEntity().getChildren().removeAll()
            UiThreads.invokeAndReturn { buffer.dispose() }
        }
        // If no image was read back, the result is null.
        val image = rendered ?: return null

        // 背景色の上に重ねる
        val out = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        try {
            // The alpha flag keeps the background's own alpha, and the rendered image is drawn
            // over it with alpha blending at width x height.
            g.color = java.awt.Color(backgroundColor.argb, true)
            g.fillRect(0, 0, width, height)
            g.drawImage(image.jImage, 0, 0, width, height, null)
        } finally {
            g.dispose()
        }
        return CWritableImage(out)
    }
}
