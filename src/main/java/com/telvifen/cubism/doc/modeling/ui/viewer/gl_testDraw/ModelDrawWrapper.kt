/*
 * Renders a model into a fixed-size offscreen GL buffer and returns the result as an image. The
 * constructor sizes the buffer from the model's canvas, capping the longer side, and registers an
 * inner GL callback. Each render pass rebuilds the canvas children from the model and can add
 * outline boxes around meshes whose id contains "HitArea". It then sets an orthographic camera
 * over the canvas and renders. getImage reads the texture through UiThreads, and
 * getScaleRenderedImageToModelLogical maps image pixels back to canvas units.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.gl_testDraw

import com.jogamp.opengl.GL3
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.extension.controller.ControllerPointRef
import com.telvifen.cubism.doc.modeling.ui.viewer.ModelRenderer
import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.WeightedPoint
import com.telvifen.graphics.CImage
import com.telvifen.graphics3d.GCamera
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.geometry.GBoxLineEntity
import com.telvifen.graphics3d.rendering.RenderSystem
import com.telvifen.graphics3d.sceneGraph.GSceneGraph
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.view.glWrapper.GLOffscreenBuffer
import com.telvifen.graphics3d.view.glWrapper.GLRenderCallback
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.type.CAffine
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CRect
import com.telvifen.util.UUConfig
import com.telvifen.util.UiThreads

class ModelDrawWrapper(model: ModelRenderer) : ICTreeAccessible {
	val MAX_MODEL_BUFFER_LENGTH = 800

	private val sceneGraph = GSceneGraph()
	private val renderSystem = RenderSystem(sceneGraph)
	private val camera = GCamera("Viewer Camera")
	private var cameraScale = 1f
	private val clearColor = CColor(0f, 0f, 0f, 0f)

	private var viewRect = CRect()

	private val glListener = GlListener()

    private var buffer: GLOffscreenBuffer

    val model:ModelRenderer

	private var buf_width =  -1
	private var buf_height = -1
	private var buf_scale: Float=1f

	var isDrawHitArea = UUConfig.get<Boolean>("ViewerUI_Main.preview.hitarea", false)

	override val treeAccess: ListTreeAccess = object : ListTreeAccess() {}


	init {
		this.model = model

		val max = Math.max( model.canvasWidth,  model.canvasHeight);

		// the longer side of the offscreen buffer is limited to MAX_MODEL_BUFFER_LENGTH
		 buf_scale = if (max < MAX_MODEL_BUFFER_LENGTH) {
			1f
		} else {
			MAX_MODEL_BUFFER_LENGTH.toFloat()/max.toFloat();
		}


		 // Sizes are truncated toward zero: a 2000 x 1000 canvas gives buf_scale 0.4 and an 800 x
		 // 400 buffer, while 600 x 400 keeps scale 1 and the same size.
		 buf_width = ( buf_scale * model.canvasWidth).toInt();
		 buf_height = ( buf_scale * model.canvasHeight).toInt();
		 buffer = GLOffscreenBuffer(buf_width, buf_height, shader = BufferHelper.createDefault())
			buffer.addGLCallback(glListener)

		val r = GRectF(0f, 0f,  buf_width.toFloat(),  buf_height.toFloat()-0)
		// Canvas items are disabled before the model is attached as a child.
		sceneGraph.getCanvasEntity().getCanvasItems().setEnabled(false)

		sceneGraph.getCanvasEntity().getChildren().add(model.model)

		sceneGraph.getCanvasEntity().setupCanvas(r, true)
	}



	/**
	 * The image is captured inside the block passed to UiThreads.invokeAndReturn. With
	 * update=false, updateTexture is skipped and the buffer's current image is returned.
	 */
	fun getImage(update: Boolean =true): CImage{
		var image: CImage? = null
		UiThreads.invokeAndReturn {
			if (update)buffer.updateTexture()
			image = buffer.image
		}
		return image!!
	}


	/**
	 * Inverse of buf_scale: with buf_scale 0.4, image pixel (800, 400) maps to canvas (2000,
	 * 1000).
	 */
	fun getScaleRenderedImageToModelLogical(): CAffine
	{
		return CAffine.scale(1f / buf_scale, 1f / buf_scale)
	}




	private inner class GlListener : GLRenderCallback {

		override fun init3d(renderContext: RenderContext) {

		}

		override fun resize3d(renderContext: RenderContext, viewRect: CRect) {
			// Stores the viewport that render3d passes to renderSystem.render.
			this@ModelDrawWrapper.viewRect.setRect(viewRect)
		}

		override fun dispose3d(renderContext: RenderContext) {

		}

		override fun render3d(renderContext: RenderContext) {

			val m = model.model
			val canvasRect = GRectF(
				0f, 0f,
				m.source.canvas.pixelWidth.toFloat(), m.source.canvas.pixelHeight.toFloat(),
			)

			val cameraRect = GRectF(-1f, -1f, 2f, 2f)

			// Clearing and re-adding the model each pass keeps hit-area boxes from the previous
			// pass from piling up.
			this@ModelDrawWrapper.sceneGraph.getCanvasEntity().getChildren().removeAll()
			this@ModelDrawWrapper.sceneGraph.getCanvasEntity().getChildren().add(m)

			if (this@ModelDrawWrapper.isDrawHitArea)
			{
				drawHitAreas(m)
			}
			// The canvas is set up from the source canvas pixel size, not the buffer size.
			sceneGraph.getCanvasEntity().setupCanvas(canvasRect, true)


			// This overwrites the initial (-1, -1, 2, 2) rectangle. With cameraScale 1 and a
			// 2000-wide canvas, the projection spans x from -1000 to 1000.
			cameraRect.setRect(canvasRect)


			// orthographic projection centered on the canvas, scaled by cameraScale
			camera.projectionMatrix.setOrtho(
				-cameraRect.width * 0.5f * cameraScale,
				cameraRect.width * 0.5f * cameraScale,
				-cameraRect.height * 0.5f * cameraScale,
				cameraRect.height * 0.5f * cameraScale,
				camera.nearClip, camera.farClip
			)
			renderContext.camera = camera
			val gl = renderContext.gl
			// The clear color is fully transparent, so pixels the model does not cover stay
			// transparent in the image.
			val color = clearColor.toPremultiplied()
			gl.glClearColor(color.red, color.green, color.blue, color.alpha)
			gl.glClear(GL3.GL_COLOR_BUFFER_BIT or GL3.GL_DEPTH_BUFFER_BIT)

			ModelUpdater.updateAppearance(m, ModelingSelectionState(null), null)

			// Clip planes span five times the longer canvas side each way, and the camera sits at
			// z equal to that side. For example, a side of 2000 gives clip -10000..10000 with the
			// camera at z 2000.
			camera.nearClip = canvasRect.longer * -5
			camera.farClip = canvasRect.longer * 5
			camera.getTransform().getPosition().setZ(canvasRect.longer)
			renderContext.camera = camera

			renderSystem.render(
				renderContext,
				viewRect,
				false
			)

		}

		/**
		 * Collects the current keyform points of each matching art mesh and converts them to
		 * canvas positions, trying IPointRefEx first, then ControllerPointRef, and dropping any
		 * point that is neither. It then adds a highlight-colored box of line width 0.7 around
		 * their bounds.
		 */
		private fun drawHitAreas(model: CModel) {
			model.allArtMeshes
				.filter { it.id.idString.indexOf("HitArea") != -1 }
				.apply {
					forEach { artMesh ->
						val hitAreaPoints = CArrayList<WeightedPoint>()
						artMesh.currentKeyform
							?.also {
								it.getAllPointRefEx(this@ModelDrawWrapper.model.model).map {
									hitAreaPoints += WeightedPoint(it, 1f)
								}
							}

						hitAreaPoints
							.map {
								(it.pointRef as? IPointRefEx)?.getPosOnCanvas()
									?: (it.pointRef as? ControllerPointRef)?.canvasPosition
							}
							?.filterNotNull()
							?.run {
								GRectF.fromPoints(this)
							}
							?.also { rect ->
								GBoxLineEntity().apply {
									val material = this.getLineRenderer().getMaterial()!!
									material.shader = BlendCompatibility.lineShader()
									this.getLineRenderer().setSortingLayer(SortingLayer.DEFAULT)
									this.getLineRenderer().setOrderInLayer(0)

									this.setupBounds(rect, 0f)
									this.getTransform().setAffine(CAffine(), 0f)
									this.getLineRenderer().setLineWidth(0.7f)

									material.setColor(
										"baseColor", CColor.highlight().toPremultiplied()
									)
								}
									.also {
										this@ModelDrawWrapper.sceneGraph.getCanvasEntity().getChildren().add(it)
									}

							}

					}
				}
		}

	}



}
