/*
 * Builds a scene with two model tracks and keys in the timeline, then clicks Animation menu items
 * by command id and checks what the current frame, the scene or the settings hold afterwards.
 * `scene()` fills the `lateinit` fields, so every test that reads them calls it first. `at` sets
 * the playhead, and `frameAfter` clicks an item and reads the playhead back. Several tests also
 * check undo and redo, or save the scene and load it again, to show a change reached the document.
 * The preview-settings test restores the global settings it edits, even when it fails.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.webSocket.ClippingMaskPool
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.palette.timeline.Utils.AnimationPreviewSetting
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackRowPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JSpinner
import javax.swing.JTextArea
import javax.swing.SwingUtilities

/**
 * Animation > keys, markers, work area, track, zoom, fade, form animation key, preview settings and
 * loop editing: the items act on the scene shown in the timeline.
 */
class TimelineMenuTest {

    /**
     * A fresh directory for each test; the model files and the saved animations go there.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Set by `scene()`; reading these fields before it runs throws.
     */
    private lateinit var doc: CSceneDocument
    private lateinit var first: CMvTrack_Live2DModel_Source
    private lateinit var second: CMvTrack_Live2DModel_Source

    /**
     * Finds the float attribute whose id is "Param__" followed by `id`. It fails if the track has
     * no key-parameter effect, no such attribute, or an attribute of another type.
     */
    private fun attr(track: CMvTrack_Live2DModel_Source, id: String) =
        track.keyParamEffect!!.attrList.first { it.id.idString == "Param__$id" } as CMvAttrF

    /** A scene in the timeline with two model tracks: keys on Angle X of the first at 10 and 30, on Mouth of the second at 20 and 40. */
    private fun scene() {
        // The first model track comes with the scene; the second model is dropped in, and its
        // track is the only model track that is not `first`.
        val (doc, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        AnimationTestSupport.dropModel(AnimationTestSupport.modelFile(dir, "other"))
        this.doc = doc
        first = track
        second = onUi { doc.sceneSource.allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>().single { it !== track } }
        onUi {
            // Gives `first` keys at 10 and 30 and `second` keys at 20 and 40, so the keys of the
            // whole scene fall at 10, 20, 30 and 40.
            for (f in listOf(10, 30)) attr(first, "ParamAngleX").setValueAuto(f, 10.0)
            for (f in listOf(20, 40)) attr(second, "ParamMouthOpenY").setValueAuto(f, 1.0)
            // The timeline is rebuilt after the keys are set, and the test waits until the second
            // track's row shows, before any item is clicked.
            TimelineState.rebuild()
        }
        EditorFixture.await { TimelineState.palette.findRowPanel(second)?.jComponent?.isShowing == true }
    }

    private fun at(frame: Int) = onUi { TimelineState.setCurrentFrame(frame) }

    /** Clicks the item of [cmd] and returns the current frame after it. */
    private fun frameAfter(cmd: String): Int {
        // Clicks the menu item and then reads the frame on the UI thread.
        EditorFixture.click(cmd)
        return onUi { TimelineState.currentFrame }
    }

    @Test
    fun keyAndMarkerItemsMoveTheCurrentFrame() {
        scene()
        onUi {
            doc.sceneSource.marker[5] = "in"
            doc.sceneSource.marker[50] = "out"
            doc.sceneSource.onionSkinMarker.addAll(listOf(25, 45))
        }
        // every key of the scene while no attribute is selected
        at(15)
        // With nothing selected, all four keys count. From 15 the next key is 20, on the second
        // track, and the previous key from 20 is 10, on the first.
        assertEquals(20, frameAfter("CMD_NEXT_KEYFRAME"))
        assertEquals(10, frameAfter("CMD_PREV_KEYFRAME"))
        // the keys of the selected attribute only
        onUi { TimelineUtils.addSelectedAttr(attr(second, "ParamMouthOpenY")) }
        // Only the mouth keys at 20 and 40 count, so going on from 20 skips the first track's key
        // at 30.
        assertEquals(20, frameAfter("CMD_NEXT_KEYFRAME"))
        assertEquals(40, frameAfter("CMD_NEXT_KEYFRAME"))
        onUi { TimelineUtils.clearSelection() }
        // the keys of the selected track; past its last key the frame stays
        onUi { TimelineUtils.selectTrack(first) }
        at(25)
        // With `first` selected, its keys are 10 and 30, so the previous key from 25 is 10.
        assertEquals(10, frameAfter("CMD_PREV_TRACK_KEYFRAME"))
        at(15)
        assertEquals(30, frameAfter("CMD_NEXT_TRACK_KEYFRAME"))
        // At 30, the track's last key, the frame stays where it is.
        assertEquals(30, frameAfter("CMD_NEXT_TRACK_KEYFRAME"))
        // markers and onion skin markers
        assertEquals(50, frameAfter("CMD_NEXT_TIMELINE_MARKER"))
        assertEquals(5, frameAfter("CMD_PREV_TIMELINE_MARKER"))
        assertEquals(25, frameAfter("CMD_NEXT_ONIONSKIN_MARKER"))
        assertEquals(45, frameAfter("CMD_NEXT_ONIONSKIN_MARKER"))
        assertEquals(25, frameAfter("CMD_PREV_ONIONSKIN_MARKER"))
    }

    /** Animation > next frame between two keys shows the value there in the opened track's row, and neither keys it nor selects the row. */
    @Test
    fun theNextFrameShowsAValueBetweenKeysWithoutKeyingIt() {
        scene()
        // Opens the first track's row, so its attribute rows, with their value sliders, exist.
        onUi { (TimelineState.palette.findRowPanel(first) as ATrackRowPanel).expandButton.doClick() }
        val row = onUi { TimelineState.attributeRowPanels.first { it.attr === attr(first, "ParamAngleX") } }
        EditorFixture.await { row.slidableFloat.jComponent.isShowing }
        at(30)
        // The key at 30 now holds -10 and the key at 10 holds 10, so any frame between them shows
        // a value in between.
        onUi { attr(first, "ParamAngleX").setValueAuto(30, -10.0) }
        at(10)
        assertEquals(11, frameAfter("CMD_NEXT_FRAME"))
        // The upper bound 9.99 leaves out the key's own value of 10, so the check passes only once
        // frame 11's in-between value is shown.
        EditorFixture.await { onUi { row.slidableFloat.value } in -10f..9.99f }
        // The keys are still 10 and 30: showing frame 11 added no key there.
        assertEquals(listOf(10, 30), attr(first, "ParamAngleX").keyFrames.toList())
        assertTrue(onUi { TimelineState.selectedAttrs.isEmpty() })
    }

    @Test
    fun workAreaTrackAndZoomItemsUseTheCurrentFrame() {
        scene()
        val info = doc.movieInfo
        at(60)
        // Sets the work area's start to 60.
        EditorFixture.click("CMD_SET_START_WORKSPACE")
        // an end before the start is refused
        at(20)
        // 20 lies before the start of 60, so the end still reads 100 afterwards.
        EditorFixture.click("CMD_SET_END_WORKSPACE")
        assertEquals(listOf(60, 100), onUi { listOf(info.workspaceStart, info.getWorkspaceEnd(true)) })
        at(80)
        EditorFixture.click("CMD_SET_END_WORKSPACE")
        assertEquals(listOf(60, 80), onUi { listOf(info.workspaceStart, info.getWorkspaceEnd(true)) })

        // the second track trimmed to frames 10..49, then moved to start at 30 with its keys
        onUi { TimelineUtils.selectTrack(second) }
        at(10)
        // The track starts at 10, and the end set at 49 reads 50.
        EditorFixture.click("CMD_SET_START_TRACK")
        at(49)
        EditorFixture.click("CMD_SET_END_TRACK")
        assertEquals(listOf(10, 50), onUi { listOf(second.start, second.end) })
        at(30)
        // Moving the track's start from 10 to 30 shifts everything by 20: the end goes from 50 to
        // 70 and the keys from 20 and 40 to 40 and 60.
        EditorFixture.click("CMD_MOVE_TRACK_INDICATOR")
        assertEquals(listOf(30, 70), onUi { listOf(second.start, second.end) })
        assertEquals(listOf(40, 60), attr(second, "ParamMouthOpenY").keyFrames.toList())
        // One undo returns the keys to 20 and 40.
        EditorFixture.command("CMD_UNDO")
        assertEquals(listOf(20, 40), attr(second, "ParamMouthOpenY").keyFrames.toList())

        // the whole scene, the work area, the default zoom
        EditorFixture.click("CMD_SHOW_FULL_SCENE")
        val width = onUi { TimelineState.getViewport().width }
        // Fitting frames 0 to 100, which is 101 frames, into the viewport sets the scale to its
        // width over 101, checked to within 0.01.
        assertEquals(width / 101f, onUi { TimelineState.scale }, 0.01f)
        assertEquals(0, onUi { TimelineState.visibleStart() })
        EditorFixture.click("CMD_SHOW_FULL_WORKSPACE")
        // Showing the work area scrolls the view to its start at 60.
        assertEquals(60, onUi { TimelineState.visibleStart() })
        EditorFixture.click("CMD_SHOW_DEFAULT_ZOOM")
        assertEquals(TimelineState.DEFAULT_SCALE, onUi { TimelineState.scale })
    }

    @Test
    fun anAddedMarkerIsSavedWithTheScene() {
        scene()
        at(12)
        // a marker without a text is not added
        EditorFixture.press(EditorFixture.clickItemForDialog("CMD_ADD_TIMELINE_MARKER").rootPane)
        assertTrue(onUi { doc.sceneSource.marker.isEmpty() })
        val dialog = EditorFixture.clickItemForDialog("CMD_ADD_TIMELINE_MARKER")
        onUi { EditorFixture.find<JTextArea>(dialog.rootPane).single().text = "jump" }
        EditorFixture.press(dialog.rootPane)
        // Undo takes the "jump" marker away, and redo puts it back before the scene is saved.
        EditorFixture.command("CMD_UNDO")
        assertTrue(onUi { doc.sceneSource.marker.isEmpty() })
        EditorFixture.command("CMD_REDO")
        val file = File(dir, "markers.can3")
        assertTrue(onUi { doc.sceneSource.animation.saveAnimation(file, false) })
        // The reloaded file holds exactly the marker "jump" at frame 12.
        assertEquals(mapOf(12 to "jump"), CAnimation.load(file, false, null).scenes.single().marker)
    }

    @Test
    fun reflectFadeGivesTheSelectedAttributesTheFadeOfTheScene() {
        scene()
        onUi {
            // The scene's fade is set to 500 ms in and 1000 ms out, the values the item should
            // copy onto the attributes.
            doc.movieInfo.fadeInMSec = 500
            doc.movieInfo.fadeOutMSec = 1000
        }
        // nothing selected: a message, nothing changed
        val message = EditorFixture.clickItemForDialog("CMD_REFLECT_FADE")
        assertTrue(EditorFixture.isMessage(message))
        EditorFixture.pressOk(message)
        val angle = attr(first, "ParamAngleX")
        val mouth = attr(second, "ParamMouthOpenY")
        // The refused item left `angle` without a fade-in value.
        assertNull(angle.getOptionParam(ICMvEffect.fadeInParamKey()))

        onUi {
            TimelineUtils.addSelectedAttr(angle)
            TimelineUtils.addSelectedAttr(mouth)
        }
        EditorFixture.click("CMD_REFLECT_FADE")
        for (attr in listOf(angle, mouth)) {
            // Both selected attributes, one on each track, receive both fade values.
            assertEquals(listOf(500, 1000), listOf(attr.getOptionParam(ICMvEffect.fadeInParamKey()), attr.getOptionParam(ICMvEffect.fadeOutParamKey())))
        }
        // The first track's mouth attribute was not selected, so it gets no fade.
        assertNull(attr(first, "ParamMouthOpenY").getOptionParam(ICMvEffect.fadeInParamKey()))
        onUi { TimelineUtils.clearSelection() }
    }

    @Test
    fun theFormAnimationKeyItemKeysTheAnimatedFormsAtTheCurrentFrame() {
        scene()
        // outside a form animation view: a message
        EditorFixture.pressOk(EditorFixture.clickItemForDialog("CMD_CREATE_FORM_ANIMATION_KEY"))

        // the form animation button of the first track's row (visible, editable, solo, open, form animation)
        val button = onUi { EditorFixture.find<AbstractButton>((TimelineState.palette.findRowPanel(first) as TrackRowPanel).jComponent).filter { it.isShowing }[4] }
        // The click is queued so that dialogs it opens can be answered; the loop answers them
        // until the form-animation view is current.
        onUi { SwingUtilities.invokeLater(button::doClick) }
        while (onUi { EditorFixture.appCtrl.currentViewContext !is CEViewContext_FormAnimationView }) {
            answer { dialog -> EditorFixture.find<JButton>(dialog.rootPane).first().doClick() }
        }
        val handler = onUi { (EditorFixture.appCtrl.currentViewContext as CEViewContext_FormAnimationView).model.formAnimationHandler }
        // a form edited at frame 0, as an edit in the view keys it
        val guid = onUi { first.model.allObjects.first { it.keyforms.isNotEmpty() }.guid }
        at(0)
        // A key at frame 0 comes first, so the item at frame 20 adds a second key, giving frames 0
        // and 20.
        onUi { handler.createKeyFrames(listOf(guid)) }
        at(20)
        EditorFixture.click("CMD_CREATE_FORM_ANIMATION_KEY")
        assertEquals(listOf(0, 20), onUi { handler.formAnimationSet!!.getFormMap(handler.isLocalFormAnimation())[guid]!!.framePosKeyformList.map { it.framePos } })
    }

    @Test
    fun thePreviewSettingsAreEditedInTheInspectorDialog() {
        // Both settings are kept so the `finally` block can restore them whether or not the test
        // passes.
        val before = AnimationPreviewSetting.onionSkinBefore
        val thinning = AnimationPreviewSetting.playbackThinning
        try {
            val dialog = EditorFixture.clickItemForDialog("CMD_SHOW_ANIMATION_PREVIEW_SETTING")
            val spinner = EditorFixture.find<JSpinner>(dialog.rootPane).first()
            val field = (spinner.editor as JSpinner.DefaultEditor).textField
            // a negative number of frames is refused
            onUi {
                field.text = "-2"
                // A negative number is refused, and the exception `commitEdit` may throw is
                // caught, so the count of frames before stays unchanged.
                runCatching { field.commitEdit() }
            }
            assertEquals(before, AnimationPreviewSetting.onionSkinBefore)
            onUi {
                field.text = "7"
                field.commitEdit()
                // Toggles the one checkbox in the dialog.
                EditorFixture.find<JCheckBox>(dialog.rootPane).single().doClick()
            }
            EditorFixture.press(dialog.rootPane)
            EditorFixture.awaitClosed(dialog)
            assertEquals(7, AnimationPreviewSetting.onionSkinBefore)
            // Turning thinning on (it was off) puts the clipping-mask pool into `THINNING1`;
            // turning it off leaves the pool in another mode.
            assertEquals(!thinning, ClippingMaskPool.thinningMode == ClippingMaskPool.ThinningMode.THINNING1)
        } finally {
            AnimationPreviewSetting.onionSkinBefore = before
            AnimationPreviewSetting.playbackThinning = thinning
        }
    }

    @Test
    fun loopEditingIsASettingOfTheSceneSavedWithIt() {
        val item = EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.menuItem_switch_loop_editing_support
        // `EditorFixture.newModel()` runs first so the test does not depend on an existing scene.
        EditorFixture.newModel() // the scene added then is the first of a new animation
        val doc = AnimationTestSupport.addScene()
        // One click turns the setting on in both the menu item and the scene, and the scene is
        // saved with it on.
        EditorFixture.click("CMD_SWITCH_LOOP_EDITING_SUPPORT")
        assertTrue(onUi { item.isSelected && doc.sceneSource.loopMotionEditAssist })
        val file = File(dir, "loop.can3")
        assertTrue(onUi { doc.sceneSource.animation.saveAnimation(file, false) })
        assertTrue(CAnimation.load(file, false, null).scenes.single().loopMotionEditAssist)
        // A second click turns it off in both places.
        EditorFixture.click("CMD_SWITCH_LOOP_EDITING_SUPPORT")
        assertFalse(onUi { item.isSelected || doc.sceneSource.loopMotionEditAssist })
    }
}
