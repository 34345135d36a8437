package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathCurveBinder
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.PointSelector
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.undo.GroupUndo
import com.telvifen.util.PenInput

/*
 * Readings of drag gestures, modifier masks, points, selections and the art path curve binder, in the
 * forms the view actions use.
 */

/** Pen pressure during the gesture (1.0 for the mouse or without recent pen input). */
internal fun DragGesture.pressure(): Float = PenInput.getPressure()

/** The press that began the gesture. */
internal fun DragGesture.pressEvent(): WidgetMouseEvent = getPressed()

/** The pointer has left the place where it was pressed. */
internal fun DragGesture.isMoved(): Boolean = getLocalPoint() != getPressed().getLocalPoint()

/** The modifier mask of the gesture's latest event. */
internal fun DragGesture.modifiers(): Int = modifiers

/** Ctrl and Shift held together: a brush stroke removes instead of adding. */
internal fun Int.isSubtractive(): Boolean = CInputEvent.isCtrlMask(this) && CInputEvent.isShiftMask(this)

/** Position of the point in canvas space ([IPointRefEx.getPosOnCanvas]). */
internal val IPointRefEx.posOnCanvas: GVector2
    get() = getPosOnCanvas()

/** Binds the selected art path's points to the nearest curves of the selected mesh, adding the path's keyform undo. */
internal fun ArtPathCurveBinder.bind(context: ActionContext2, undo: GroupUndo) = addKeyformUndo(context, undo)

/** Moves the bound points back onto their curves after the curves have moved. */
internal fun ArtPathCurveBinder.update(context: ActionContext2) = refreshBindings(context)

/** Drops the bindings. */
internal fun ArtPathCurveBinder.unbind() = clearCache()

/** Number of selected points ([PointSelector.selectedCount]). */
internal fun PointSelector.getSelectedCount(): Int = selectedCount

/** [bind]: starts binding the selected art path's points to the mesh's curves. */
internal fun ArtPathCurveBinder.begin(context: ActionContext2, undo: GroupUndo) = addKeyformUndo(context, undo)

/** [unbind]: ends the binding. */
internal fun ArtPathCurveBinder.end() = clearCache()

/** The object's selection ([ACParameterControllableSource.selection]). */
internal val ACParameterControllableSource.selection_2: ACParameterControllableSelection
    get() = selection

