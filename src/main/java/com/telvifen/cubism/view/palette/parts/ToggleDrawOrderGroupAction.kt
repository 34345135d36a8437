/*
 * Turns the draw order group setting on or off for the listed parts in one undoable edit. When
 * ViewStateGate is on and the setting is being enabled, the gate may veto the change based on the
 * group counts. After the edit it refreshes the tree, the selection and the inspector. If the
 * current timeline source has a model track for this document's model, it also resets the timeline
 * palette's scene instance.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.util.log.AppLogger
import app.text.Messages

internal class ToggleDrawOrderGroupAction(
    private val flag: Boolean,
    private val handler: PartsPaletteMouseHandler,
    private val menuItem: CMenuItem?,
    private val parts: List<CPartSource>
) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        if (ViewStateGate.isOn()) {
            if (flag) {
                val modelSource = handler.host.getModelSource()
                if (modelSource != null) {
                    // Abort when the gate rejects the resulting draw order group count
                    val countOff = parts.count { !it.enableDrawOrderGroup }
                    // Counts the parts already enabled across the whole model, which includes any
                    // selected parts that are already on.
                    val countOn = modelSource.getAllParts().count { it.enableDrawOrderGroup }
                    val mode = ViewStateGate.currentMode()
                    if (ViewStateGate.shouldSkip(countOn, mode, flag, countOff)) {
                        return
                    }
                }
            }
        }

        val document = handler.host.modelingDocument
        if (document == null) {
            AppLogger.info("doc is null")
            return
        }

        val edit = document.getCurrentEditMode().beginEdit(
            Messages.translate("CUB3-1671")
        )

        for (part in parts) {
            // Records each part's undo before changing it, so the edit can restore the prior
            // setting.
            edit.plusAssign(
                part.handler.createUndo_forBasicSetting(
                    Messages.translate("CUB3-1671")
                )
            )
            part.setEnableDrawOrderGroup(flag)
        }

        document.getCurrentEditMode().endEditDefault()
        handler.host.refreshTree()
        handler.host.treeTableView?.syncSelectionFromTree()
        handler.host.treeTable.repaint()
        handler.host.pack.updateInspector()

        val source = TimelineState.currentSource()
        if (source != null) {
            val tracks = source.allTracks
            if (tracks != null) {
                val list = tracks.filterIsInstance<CMvTrack_Live2DModel_Source>()
                val model = document.getModelSource()
                // Proceeds only when some model track shows this document's model.
                val filtered = if (list.any { it.model == model }) list else null
                if (filtered != null) {
                    val palette = TimelineState.palette()
                    val sceneInstance = TimelineState.currentInstance()!!
                    palette.setSceneInstance(sceneInstance, true)
                }
            }
        }
    }
}
