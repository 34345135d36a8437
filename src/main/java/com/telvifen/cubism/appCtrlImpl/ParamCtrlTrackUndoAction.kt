/*
 * Builds the undo record for parameter-control tracks as a (Boolean, GroupUndo) function that does
 * work only when the flag is false. Each track source's group set is turned into an undoable and
 * appended to the group, then an update listener is registered that clears the inspector selection
 * and resets those same sources.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupLoader
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlTrackSourceProvider
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineTrackUtils
import com.telvifen.undo.GroupUndo

internal class ParamCtrlTrackUndoAction(
    private val provider: IParamCtrlTrackSourceProvider
) : (Boolean, GroupUndo) -> Unit {

    override fun invoke(b: Boolean, undoBody: GroupUndo) {
        applyUndo(b, undoBody)
    }

    fun applyUndo(b: Boolean, undoBody: GroupUndo) {
        // When b is true nothing is added to undoBody and no listener is registered.
        if (!b) {
            val allParamCtrlTrackSources = provider.allParamCtrlTrackSource
            allParamCtrlTrackSources.forEach {
                val paramCtrlGrpSet = it.paramCtrlGrpSet
                val undo = ParamCtrlGroupLoader.toUndoable(paramCtrlGrpSet)
                undoBody += undo
            }
            // The listener uses the list object read before the loop, so it resets the sources
            // whose undoables were just recorded.
            undoBody.doUpdate_and_addUndoRedoListener {
                TimelineState.currentPack().selectionForInspector.clearSelections()
                TimelineTrackUtils.resetTrackSources(allParamCtrlTrackSources)
            }
        }
    }
}
