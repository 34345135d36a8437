/*
 * Opens and closes one undoable timeline edit, guarded by the shared editing flag in
 * TimelineState. deleteTrack sets the flag and begins a grouped undo on the document's current
 * edit mode. It adds the model source's undoable and registers a listener that refreshes the
 * timeline, scene canvas and optionally the palette after undo or redo. The edit stays open until
 * endEdit closes it and clears the flag, so calls must come in that order.
 */
package com.telvifen.cubism.doc.animation.movie.track

import app.text.Messages
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.doc.IEditMode
import com.telvifen.undo.GroupUndo
import jp.lanlanex.ui.event.UiEvent

object TrackEditHelper {
	fun deleteTrack(source: ICMvTrack_Source, refreshPalette: Boolean) {

		// Only one edit may be open at a time
		if (TimelineState.isEditing()) {
			return
		}

		TimelineState.setEditing(true)


		val trackDeleteEditMode : IEditMode = TimelineState.document.currentEditMode!!
		val undoable : GroupUndo =  trackDeleteEditMode.beginEdit( Messages.instance.translate("CUB3-2781") )


		// Only a Live2D model source supplies an undoable here; any other source leaves src null.
		val src = source as? CMvTrack_Live2DModel_Source

		undoable += src?.handler?.createUndoable()

		// Refresh the timeline and views after undo or redo
		undoable.addUndoRedoListener { evt : UiEvent ->
			TimelineUtils.refresh()
			TimelineState.resetState()

			(TimelineState.document.currentViewContext as? CEViewContext_SceneView)?.repaintCanvas()

			if (refreshPalette) {
				TimelineState.getPalette().setSceneInstance(TimelineState.getSceneInstance()!!, true)
			}
		}
	}

	fun endEdit(function: (UiEvent.() -> Unit)? = null) {
		if (TimelineState.isEditing()) {

			val trackDeleteEditMode : IEditMode = TimelineState.document.currentEditMode!!
			trackDeleteEditMode.endEditDefault(callback = function)

			// Clearing the flag after endEditDefault lets the next deleteTrack open a new edit.
			TimelineState.setEditing(false);
		}
	}
}
