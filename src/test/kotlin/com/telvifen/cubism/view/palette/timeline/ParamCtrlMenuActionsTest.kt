/*
 * Places two point controllers on one moc3 track and one on the other. It selects controllers
 * through `TimelineSelectionUtil`, then runs the parameter-controller items by command id and
 * checks the track's marker list after each step. The steps build on one another: join, reverse,
 * undo and redo, then split, so the split sees the reversed order. The second part checks the
 * scene's calculation order of controller groups before and after the order-setting dialog.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.LineParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.SinglePointParamCtrlMarkerSource
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineSelectionUtil
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Animation > the parameter controller items, on the controllers selected on moc3 tracks. */
class ParamCtrlMenuActionsTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun selectedControllersAreJoinedReversedSplitAndTheirGroupReordered() {
        val (tracks, mesh) = AnimationTestSupport.moc3Scene(dir, count = 2)
        val (track, other) = tracks
        // `a` and `b` sit on the same track at indices 0 and 1, and `c` on the other track, so
        // `c`'s group can be reordered against theirs.
        val a = AnimationTestSupport.addController(track, mesh, 0)
        val b = AnimationTestSupport.addController(track, mesh, 1)
        val c = AnimationTestSupport.addController(other, mesh)
        fun select(vararg markers: AParamCtrlMarkerSource) = onUi { TimelineSelectionUtil.selectMarkers(TimelineState.currentSceneInstance()!!, markers.toList(), false) }
        // `toList()` copies the list, so a snapshot taken before a command does not change when
        // the command edits the track.
        fun markers() = onUi { track.paramCtrlGrpSet.paramCtrlMarkerList.toList() }

        // a point controller has no line to reverse
        select(a)
        // Reversing a point shows only a message, and both markers stay as they were.
        EditorFixture.clickItemForDialog("CMD_PARAM_CTRL_REVERSE_LINE").let { assertTrue(EditorFixture.isMessage(it)); EditorFixture.pressOk(it) }
        assertEquals(listOf(a, b), markers())

        select(a, b)
        EditorFixture.click("CMD_PARAM_CTRL_CONVERT_TO_LINE")
        // Joining `a` and `b` leaves a single line marker whose points run in selection order and
        // which takes `a`'s controlled parameters.
        val line = markers().single() as LineParamCtrlMarkerSource
        assertEquals(listOf(a.point, b.point), line.paramCtrlPoints)
        assertEquals(a.controlParamIds, line.controlParamIds)

        EditorFixture.click("CMD_PARAM_CTRL_REVERSE_LINE")
        // The same line object is reversed in place.
        assertEquals(listOf(b.point, a.point), line.paramCtrlPoints)
        EditorFixture.command("CMD_UNDO")
        // The marker is fetched again and its points are compared by guid, not by object identity,
        // after the undo.
        assertEquals(listOf(a.point.guid, b.point.guid), (markers().single() as LineParamCtrlMarkerSource).paramCtrlPoints.map { it.guid })
        // The redo restores the reversed line, so the split below yields `b` before `a`.
        EditorFixture.command("CMD_REDO")

        EditorFixture.click("CMD_PARAM_CTRL_SPLIT_LINE")
        val points = markers().map { (it as SinglePointParamCtrlMarkerSource).point.guid }
        assertEquals(listOf(b.point.guid, a.point.guid), points)

        // the group of the controller of the track dropped last (the top one, solved first) is put after the other
        fun order() = onUi { track.sceneSource.paramCtrlCalculationOrderSet.calcGroupInfoList.map { it.trackGuid } }
        // Before the dialog, the other track's group is calculated first.
        assertEquals(listOf(other.guid, track.guid), order())
        select(c)
        val dialog = EditorFixture.clickItemForDialog("CMD_PARAM_CTRL_CALC_ORDER_SETTING")
        // With `c` selected, "Later" moves its group after the other one, and confirming the
        // dialog applies the change.
        EditorFixture.press(dialog, "Later")
        EditorFixture.yes(dialog)
        EditorFixture.awaitClosed(dialog)
        assertEquals(listOf(track.guid, other.guid), order())
        // The display-setting dialog is only checked to open; it is closed without changes.
        EditorFixture.clickItemForDialog("CMD_PARAM_CTRL_DISPLAY_SETTING").let { onUi { it.dispose() } }
        AnimationTestSupport.closeAnimations()
    }
}
