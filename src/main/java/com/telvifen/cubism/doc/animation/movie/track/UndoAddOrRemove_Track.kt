/*
 * Undo step that inserts or removes a child track in a group, bundled with undo records for
 * parameter-controller state. Construction captures the calculation-order undo and, for removals
 * with withRemoveParamCtrlTarget set, a target-link undo, then calls undo on both at once. Later,
 * undo runs the base step before those records, and redo runs them before the base step.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupLoader
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.Undo_AddOrRemove

class UndoAddOrRemove_Track(
		val parent: CMvTrack_Group_Source,
		val child: ICMvTrack_Source,
		insertIndex: Int,
		isAdd: Boolean,
		withRemoveParamCtrlTarget : Boolean = true
) : Undo_AddOrRemove<CMvTrack_Group_Source>(parent, insertIndex, isAdd) {

	private val paramCtrlTargetLinkUndo: ACUndoable?
	private val paramCtrlCalcOrderUndo: ACUndoable

	init {
		// Target links are captured only for a removal, and only when the caller asks for them.
		paramCtrlTargetLinkUndo = if (! isAdd && withRemoveParamCtrlTarget) {
			ParamCtrlGroupLoader.createTargetLinkUndo(child)
		} else {
			null
		}
		paramCtrlCalcOrderUndo = (parent.sceneSource.paramCtrlCalculationOrderSet.calculationUndo as ACUndoable)

		paramCtrlTargetLinkUndo?.undo()
		paramCtrlCalcOrderUndo.undo()
	}

	override fun add() {
		parent.addChild(child, insertIndex)
	}

	override fun remove() {
		// Records the child's current position, so undoing the removal reinserts it at the same
		// index.
		insertIndex = parent.getChildPos(child)
		parent.removeChild(child)
	}

	override fun undo() {
		super.undo()
		paramCtrlTargetLinkUndo?.undo()
		paramCtrlCalcOrderUndo.undo()
	}

	override fun redo() {
		paramCtrlTargetLinkUndo?.redo()
		paramCtrlCalcOrderUndo.redo()

		super.redo()
	}


}
