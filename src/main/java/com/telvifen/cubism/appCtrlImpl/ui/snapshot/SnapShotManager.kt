/*
 * Keeps temporary view snapshots in numbered slots of each view context's tempSnapShotData and
 * overlays them on the canvas. Capture is two-phase: enableSnapShot records the target slot, marks
 * it pending and forces an async repaint; processPendingSnapShot then consumes the flag and
 * renders the view at a reduced size chosen by its kind. It wraps the image in a texture and a
 * hidden overlay entity stored in that slot, then resets the index. toggleSnapShot later shows or
 * hides one captured slot.
 */
package com.telvifen.cubism.appCtrlImpl.ui.snapshot

import app.text.Messages
import com.telvifen.cubism.CEUpdateManager
import com.telvifen.cubism.appCtrlImpl.FrameStrip
import com.telvifen.cubism.doc.model.FormImageRenderer
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.graphics.CImageCanvas
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.geometry.GImageEntity
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CColor
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads

object SnapShotManager {

	fun processPendingSnapShot(pack: CECompletePack) {
		val viewContext = pack.currentViewContext
		if (viewContext == null || !viewContext.tempSnapShotData.isPending)
			return

		// The flag is cleared first, but the index is reset only after capture, because
		// createSnapShotEntity reads it for the hint number.
		viewContext.tempSnapShotData.isPending = false
		captureSnapShot(viewContext)
		viewContext.tempSnapShotData.index = -1
	}

	private fun getSnapShotEntry(context: CEViewContext, i: Int): SnapShotEntry? {
		return context.tempSnapShotData.entries[i]
	}

	private fun createSnapShotEntity(
		context: CEViewContext,
		canvas: CImageCanvas,
		entry: SnapShotEntry,
	): GImageEntity {

		// The entity draws the texture just stored in the entry over the canvas pixel area from
		// the origin, so callers must set entry.texture before this call.
		val entity = GImageEntity(
			"SnapShot Entity",
			entry.texture!!,
			true,
			GRectF(0f, 0f, canvas.pixelWidth.toFloat(), canvas.pixelHeight.toFloat()),
		)

		entity.meshRenderer.sortingLayer = SortingLayer.Overlay
		entity.meshRenderer.orderInLayer = 100

		// Added to the canvas objects right away but disabled below, so a fresh capture stays
		// hidden until toggleSnapShot turns it on.
		context.sceneGraph.objectsOnCanvas.children.add(entity)

		entity.meshRenderer.curMaterial.setColor("baseColor", CColor(1f, 1f, 1f, 1f))
		entity.setBounds(
			GRectF(
				0f,
				0f,
				canvas.pixelWidth.toFloat(),
				canvas.pixelHeight.toFloat()
			), false
		)

		entity.enabled = false

		val format = Messages.translate("CUB3-1884")
		// Slot numbers in the hint are 1-based: capturing into index 0 formats the message with 1.
		val hint = String.format(format, context.tempSnapShotData.index + 1)
		context.showHint(hint, 3f, "command_saveTempSnapShot")

		return entity
	}

	private fun captureSnapShot(context: CEViewContext) {
		val entry = getSnapShotEntry(context, context.tempSnapShotData.index) ?: return

		// Recapturing a filled slot disposes its previous entity and texture first; they are
		// assigned together, so a set entity implies a set texture.
		if (entry.entity != null) {
			entry.entity!!.dispose()
			entry.texture!!.dispose()
		}

		// Any context kind other than these three captures nothing.
		when (context) {
			is CEViewContext_FormAnimationView -> captureFormAnimationView(context, entry)
			is CEViewContext_ModelingView -> captureModelingView(context, entry)
			is CEViewContext_SceneView -> captureSceneView(context, entry)
		}
	}

	private fun captureFormAnimationView(
		view: CEViewContext_FormAnimationView,
		entry: SnapShotEntry
	) {
		// This canvas is only used to pass the model canvas pixel size to createSnapShotEntity as
		// the overlay bounds.
		val pixelSize = view.model.source.canvas.pixelSize
		val canvas = CImageCanvas(pixelSize.width, pixelSize.height)
		val image = renderFormAnimationView(view)

		image?.let {
			entry.texture = GTexture2D(it)
			entry.entity = createSnapShotEntity(view, canvas, entry)
		}

		view.completePack.updateManager.repaintCanvas()
	}

	private fun renderFormAnimationView(view: CEViewContext_FormAnimationView): CWritableImage? {
		val documentSize = view.documentSize
		val scale = AppSetting.TempSnapShotSetting.formAnimationScale
		// Output size is the document size divided by the configured scale, e.g. a 1920 by 1080
		// document at scale 2 renders at 960 by 540.
		val width = documentSize.width / scale
		val height = documentSize.height / scale

		var result: CWritableImage? = null
		try {

			// The image is assigned to the captured local var inside the block and returned after
			// it.
			UiThreads.invokeAndReturn {
				result = FormImageRenderer.renderImage(view, width, height)
			}

		} catch (e: Exception) {
			// Any failure is printed and leaves the result null, so the caller creates no entity.
			e.printStackTrace()
		} finally {
			// Repaints whether rendering succeeded or failed.
			view.completePack.updateManager.repaintCanvas()
		}

		return result
	}

	private fun captureModelingView(view: CEViewContext_ModelingView, entry: SnapShotEntry) {
		// Here the overlay bounds come from the full document size, not the scaled render size.
		val canvas = CImageCanvas(view.documentSize.width, view.documentSize.height)
		val image = renderModelingView(view)

		image?.let {
			entry.texture = GTexture2D(it)
			entry.entity = createSnapShotEntity(view, canvas, entry)
		}

		view.completePack.updateManager.repaintCanvas()
	}

	private fun renderModelingView(view: CEViewContext_ModelingView): CWritableImage? {
		val scale = AppSetting.TempSnapShotSetting.modelingScale
		val width = view.documentSize.width / scale
		val height = view.documentSize.height / scale
		val model = view.model

		var result: CWritableImage? = null
		try {

			UiThreads.invokeAndReturn {
				// A null rendered image is turned into an exception, which the catch below reduces
				// to a null result.
				result = model.source.getRenderedImage(
					width,
					height,
					model.parameterSet,
					AppSetting.canvas.opaqueColor
				)
					?: throw IllegalStateException(
						"illegal_state : ",
					)
			}

		} catch (e: Exception) {
			e.printStackTrace()
		} finally {
			view.completePack.updateManager.repaintCanvas()
		}

		return result
	}

	private fun captureSceneView(view: CEViewContext_SceneView, entry: SnapShotEntry) {
		// The scene source canvas gives the overlay bounds directly.
		val canvas = view.doc.sceneSource.canvas
		val image = renderSceneView(view)

		image?.let {
			entry.texture = GTexture2D(it)
			entry.entity = createSnapShotEntity(view, canvas, entry)
		}

		view.completePack.updateManager.repaintCanvas()
	}

	private fun renderSceneView(view: CEViewContext_SceneView): CWritableImage? {
		// The frame is taken at the scene's current time, at the scene size divided by the scene
		// scale setting.
		val currentTime = view.sceneInstance.currentTime
		val scale = AppSetting.TempSnapShotSetting.sceneScale
		val width = view.doc.width / scale
		val height = view.doc.height / scale

		var result: CWritableImage? = null
		try {

			UiThreads.invokeAndReturn {
				// A frame source is built for this one capture and disposed once its frame is
				// rendered.
				val source = FrameStrip.FrameSource(
					view.doc,
					width,
					height,
					AppSetting.animation.isShowParamCtrlTargetTracking,
					false,
					false
				)

				result = source.renderFrame(currentTime)
				source.dispose()
			}

		} catch (e: Exception) {
			e.printStackTrace()
		} finally {
			view.completePack.updateManager.repaintCanvas()
		}

		return result
	}

	/**
	 * Unlike toggleSnapShot, a null context is an error here rather than a warning.
	 */
	fun enableSnapShot(context: CEViewContext?, i: Int) {
		if (context == null)
			throw IllegalStateException(
				"illegal_state : ",
			)

		// Only records the request; the capture itself happens when processPendingSnapShot runs
		// with this context as the pack's current view.
		context.tempSnapShotData.index = i
		context.tempSnapShotData.isPending = true
		context.completePack.repaintCanvas(CEUpdateManager.RepaintMode.FORCE_ASYNC)
		context.completePack.mainViewPanel.revalidate()
	}

	/**
	 * Shows slot i if hidden and hides it if shown, keeping at most one of slots 0 to 3 visible.
	 */
	fun toggleSnapShot(context: CEViewContext?, i: Int) {
		if (context == null) {
			UUOption.showWarningOnFrame(Messages.translate("CUB3-0276"))
			return
		}
		// Slots without an entry or without a captured entity are ignored, so toggling an empty
		// slot does nothing and shows no hint.
		val entry = getSnapShotEntry(context, i) ?: return
		val entity = entry.entity ?: return
		// Read before the loop below disables every slot, including this one.
		val wasEnabled = entity.enabled

		// 表示中のスナップショットはすべて非表示にする
		for (slot in 0..<4) {
			val entry2 = getSnapShotEntry(context, slot)
			entry2?.entity?.enabled = false
		}

		// E.g. with slot 2 shown, toggling 1 hides 2 and shows 1, while toggling 2 instead leaves
		// every slot hidden.
		entity.enabled = !wasEnabled

		// Showing a snapshot names its 1-based slot; hiding uses a message without a number.
		val hint = if (entity.enabled) {
			val format = Messages.translate("CUB3-1885")
			String.format(format, i + 1)
		} else {
			Messages.translate("CUB3-1886")
		}

		context.showHint(hint, 3f, "command_showTempSnapShot")
		context.completePack.repaintCanvas()
	}

	/**
	 * One snapshot slot: the overlay entity and the texture it draws, filled and disposed
	 * together.
	 */
	class SnapShotEntry(var entity: GImageEntity?, var texture: GTexture2D?)
}
