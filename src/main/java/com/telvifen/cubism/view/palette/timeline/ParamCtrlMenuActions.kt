package com.telvifen.cubism.view.palette.timeline

import app.text.Messages
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.SnapshotUndo
import com.telvifen.cubism.doc.animation.paramCtrl.CalcGroupInfo
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupLoader
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.LineParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.SinglePointParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.timeline.Utils.ParamCtrlTimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.undo.GroupUndo
import com.telvifen.util.UUOption
import java.awt.BorderLayout
import java.awt.Component
import java.awt.GridLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * The items of the animation menu that act on the parameter controllers (markers) selected on the
 * canvas or in the timeline: the calculation order of their groups, line controllers reversed,
 * split into point controllers or made from two of them, and the display settings of the
 * controllers. Each edit is one step that can be undone; a selection it cannot act on is refused
 * with a message.
 */
object ParamCtrlMenuActions {

    /**
     * Read again on each call. Null while the timeline shows no scene, and then every action
     * returns without a message.
     */
    private val scene: CSceneSource? get() = TimelineState.currentSceneSource()

    /** The markers selected in [scene] as their tracks hold them now (an undo puts copies back), each once, in selection order. */
    private fun selectedMarkers(scene: CSceneSource): List<AParamCtrlMarkerSource> =
        scene.document?.sceneEditMode?.selector?.selectedPoints.orEmpty().mapNotNull { it.owner as? AParamCtrlMarkerSource }
            .mapNotNull { scene.getParamCtrlTrackSource(it.trackGuid)?.paramCtrlGrpSet?.getParamCtrlMarker(it.guid) }.distinct()

    /**
     * Returns Unit, so "return refuse(...)" shows the message and ends the action in one step.
     */
    private fun refuse(text: String) {
        UUOption.showInformation(Messages.identity(text))
    }

    /** Turns the line of each selected line controller round: its end point becomes its start. */
    fun reverseLineDirection() {
        val scene = scene ?: return
        // Point controllers in the selection are dropped. A mixed selection acts only on its line
        // controllers and is refused only when none is left.
        val lines = selectedMarkers(scene).filterIsInstance<LineParamCtrlMarkerSource>()
        if (lines.isEmpty()) return refuse("Select a line parameter controller.")
        edit(scene, lines, "Reverse Line ParamCtrl") { lines.forEach { it.reverseDirection() } }
    }

    /**
     * Puts in place of each selected line controller one point controller on each of its points,
     * moving the same parameters; the point controllers are selected.
     */
    fun splitLineParamCtrl() {
        val scene = scene ?: return
        val lines = selectedMarkers(scene).filterIsInstance<LineParamCtrlMarkerSource>()
        if (lines.isEmpty()) return refuse("Select a line parameter controller.")
        val created = ArrayList<AParamCtrlMarkerSource>()
        // The new markers are gathered inside the edit and selected only after the edit has ended.
        edit(scene, lines, "Split Line ParamCtrl") { undo ->
            for (line in lines) {
                // A line whose track is no longer found is skipped, and no points are made for it.
                val track = scene.getParamCtrlTrackSource(line.trackGuid) ?: continue
                // Each point controller is named after its own point on the track, so one line of
                // three points gives three point controllers.
                val points = line.paramCtrlPoints.map { SinglePointParamCtrlMarkerSource(line.trackGuid, it, it.getPointName(track)) }
                points.forEach { it.controlParamIds.addAll(line.controlParamIds) }
                replace(scene, track, listOf(line), points, undo)
                created.addAll(points)
            }
        }
        select(created)
    }

    /**
     * Puts in place of the two selected point controllers of one track a line controller from the
     * point of the first to that of the second, moving the parameters of both; it is selected.
     */
    fun convertToLineParamCtrl() {
        val scene = scene ?: return
        val markers = selectedMarkers(scene)
        val track = markers.firstOrNull()?.let { scene.getParamCtrlTrackSource(it.trackGuid) }
        // The track is taken from the first marker. The selection must be exactly two point
        // controllers, and both must be on that first marker's track.
        if (track == null || markers.size != 2 || markers.any { it !is SinglePointParamCtrlMarkerSource || it.trackGuid != markers[0].trackGuid }) {
            return refuse("Select two point parameter controllers of one track.")
        }
        // The direction follows the selection order: the point of the first selected marker
        // becomes the start.
        val (start, end) = markers.map { (it as SinglePointParamCtrlMarkerSource).point }
        val line = LineParamCtrlMarkerSource(markers[0].trackGuid, start, end, start.getPointName(track))
        // distinct keeps a parameter moved by both point controllers in the list only once.
        line.controlParamIds.addAll(markers.flatMap { it.controlParamIds }.distinct())
        edit(scene, markers, "Convert to Line ParamCtrl") { undo -> replace(scene, track, markers, listOf(line), undo) }
        select(listOf(line))
    }

    /** Takes [removed] out of [track] (and the links of the markers that follow them) and puts [added] in. */
    private fun replace(
        scene: CSceneSource, track: IParamCtrlSupportedTrackSource,
        removed: List<AParamCtrlMarkerSource>, added: List<AParamCtrlMarkerSource>, undo: GroupUndo
    ) {
        // Fetched or created before any removal, so the markers that are added always have an
        // effect to hold their attributes.
        val effect = track.getOrAddParamCtrlGrpEffect()
        for (marker in removed) {
            // Recorded while the marker is still in the track, before it is taken out.
            undo += ParamCtrlGroupLoader.createRemoveUndo(marker, scene)
            track.paramCtrlGrpSet.removeParamCtrlMarker(marker)
            effect.removeParamCtrlMarkerAttrs(marker)
        }
        for (marker in added) {
            track.paramCtrlGrpSet.addParamCtrlMarker(marker)
            effect.addParamCtrlMarkerAttrs(marker)
        }
    }

    /** Changes the controllers of the tracks of [markers] as one edit; the timeline and the calculation order follow. */
    private fun edit(scene: CSceneSource, markers: List<AParamCtrlMarkerSource>, name: String, change: (GroupUndo) -> Unit) {
        val editMode = scene.editMode ?: return
        // distinct records a track only once, even when several selected markers are on it.
        val tracks = markers.mapNotNull { scene.getParamCtrlTrackSource(it.trackGuid) }.distinct()
        val undo = editMode.beginEdit(name)
        for (track in tracks) {
            // The group set and the effect of each track go into the step before change runs, so
            // an undo puts back their earlier state.
            undo += ParamCtrlGroupLoader.toUndoable(track.paramCtrlGrpSet)
            undo += track.trackSource.handler.prepareEffectUndo()
        }
        change(undo)
        // The tracks are reset only after the step has closed, so their rows show the markers as
        // they are after the change.
        editMode.endEdit(false) { ParamCtrlTimelineUtils.resetTrackSources(tracks) }
    }

    private fun select(markers: List<AParamCtrlMarkerSource>) {
        val instance = TimelineState.currentSceneInstance() ?: return
        ParamCtrlTimelineUtils.selectMarkers(instance, markers, false)
    }

    /**
     * Shows the groups of controllers of the scene in the order they are solved, the group of the
     * selected controller chosen, to be moved earlier or later; a group is never put before a group
     * of a track its markers follow. OK keeps the order, as one edit.
     */
    fun showCalcOrderSettings() {
        val scene = scene ?: return
        val marker = selectedMarkers(scene).firstOrNull() ?: return refuse("Select a parameter controller.")
        val order = scene.paramCtrlCalculationOrderSet
        // Refreshed before the list is copied, so the dialog lists the groups the scene has now.
        order.refresh(scene)
        val model = DefaultListModel<CalcGroupInfo>().apply { order.calcGroupInfoList.forEach { addElement(it) } }
        val list = JList(model)
        list.cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(l: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component {
                val info = value as CalcGroupInfo
                val markers = info.getParamCtrlGroupFromScene(scene)?.paramCtrlMarkerList.orEmpty()
                val text = scene.getTrackSource(info.trackGuid)?.name + ": " + markers.joinToString { it.name }
                return super.getListCellRendererComponent(l, text, index, selected, focus)
            }
        }
        // This is -1 when no group holds the marker: nothing is chosen, and the buttons do nothing
        // until a row is picked.
        list.selectedIndex = order.calcGroupInfoList.indexOfFirst { marker.guid in it.markerGuids }
        fun move(delta: Int) {
            val i = list.selectedIndex
            val j = i + delta
            // Does nothing without a chosen row, or when the row is already first (Earlier) or
            // last (Later).
            if (i < 0 || j !in 0 until model.size()) return
            // The pair is taken as it stands before the swap. With delta -1 at i = 3, earlier is
            // row 2 and later is row 3.
            val (earlier, later) = if (delta < 0) model[j] to model[i] else model[i] to model[j]
            // The swap would put later ahead of earlier, so it is refused when later follows
            // earlier.
            if (follows(scene, later, earlier)) return refuse("A group cannot be solved before the group it follows.")
            // model[j] is read first, then row j takes row i, and the old row j goes into row i.
            model[i] = model[j].also { model[j] = model[i] }
            list.selectedIndex = j
        }
        val buttons = JPanel(GridLayout(0, 1)).apply {
            add(JButton(Messages.identity("Earlier")).apply { addActionListener { move(-1) } })
            add(JButton(Messages.identity("Later")).apply { addActionListener { move(1) } })
        }
        val panel = JPanel(BorderLayout()).apply {
            add(JScrollPane(list), BorderLayout.CENTER)
            add(buttons, BorderLayout.EAST)
        }
        // Cancel leaves the scene's order untouched, because only the list model was changed.
        if (!UUOption.confirmYesCancelComponent(panel)) return
        val editMode = scene.editMode ?: return
        val undo = editMode.beginEdit("ParamCtrl Calculation Order")
        // Registered before the list is cleared. Its restore refills the same list object instead
        // of replacing it.
        undo += SnapshotUndo("ParamCtrl Calculation Order", { order.calcGroupInfoList.toList() }) {
            order.calcGroupInfoList.clear()
            order.calcGroupInfoList.addAll(it)
        }
        order.calcGroupInfoList.clear()
        order.calcGroupInfoList.addAll(model.elements().toList())
        editMode.endEdit(false, null)
    }

    /** Whether a marker of the group [later] follows a marker of the track of the group [earlier] (another track). */
    private fun follows(scene: CSceneSource, later: CalcGroupInfo, earlier: CalcGroupInfo): Boolean =
        later.trackGuid != earlier.trackGuid && later.getParamCtrlGroupFromScene(scene)?.paramCtrlMarkerList.orEmpty()
            .any { it.paramCtrlTargetAssessor?.targetTrackGuid == earlier.trackGuid }

    /** Shows the display settings of the controllers in a dialog; Cancel puts back the values they had. */
    fun showDisplaySettings() {
        val setting = AppSetting.tool.paramCtrlSetting
        // The order of this list must match the indices 0 to 4 used below when Cancel restores the
        // values.
        val before = listOf(setting.isShowMarkerName, setting.isShowMarkerTargetLink, setting.isShowMoveArea,
            setting.isShowWhenPlayScene, setting.isShowWhenHideTrack)
        if (!UUOption.showInspectorDialog(Messages.identity("Parameter controller display settings"), setting, width = 300,
                boundsKey = BoundsKeyManager.BoundsKey.AppCtrl_Setting)) {
            setting.isShowMarkerName = before[0]
            setting.isShowMarkerTargetLink = before[1]
            setting.isShowMoveArea = before[2]
            setting.isShowWhenPlayScene = before[3]
            setting.isShowWhenHideTrack = before[4]
        }
        // Repaints on OK and on Cancel alike, since the dialog works on the live setting object.
        TimelineState.getCompletePack().repaintCanvas()
    }
}
