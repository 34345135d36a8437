package com.telvifen.cubism.view.palette.timeline.insidePanel

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.io.AnimationTemplateData
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.palette.template.animation.AnimationTemplateManager
import com.telvifen.cubism.view.palette.timeline.Utils.SelectedAttrRowInfo
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.serialize.UUSerialize
import com.telvifen.type.CArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Point
import java.awt.Rectangle
import java.awt.Robot
import java.awt.event.InputEvent
import java.io.File
import javax.swing.JComponent

/** A template of the template palette dragged onto a track of the timeline keys the track from the current frame. */
class TemplateDropHandlerTest {

    /**
     * JUnit gives each test its own empty folder, which holds the scene's files.
     */
    @TempDir
    lateinit var dir: File

    /** In the library of the editor (started by the test first). */
    private val templates by lazy { listOf("nod", "other").map { File(AnimationTemplateManager.templateDir, "$it.ctmp3") } }

    /**
     * Templates are written into the editor's shared library, so they are deleted after every
     * test.
     */
    @AfterEach
    fun removeTemplates() {
        templates.forEach { it.delete() }
        // The manager is told of the deletion so that the palette stops listing the deleted
        // templates.
        onUi { AnimationTemplateManager.onTemplateChanged() }
    }

    /** A template of one row: keys of the attribute [id] at its frames 0 and 10, values 0 and 20. */
    private fun template(file: File, id: String) = UUSerialize.serializeToFile(file, AnimationTemplateData(
        CArrayList(listOf(SelectedAttrRowInfo(CAttrId(id), CArrayList(listOf(0, 10)), CArrayList(listOf(0.0, 20.0)), orderNumber = 0))), 0, 10))

    /** The middle of the part of [c] that shows, on the screen. */
    private fun middle(c: JComponent): Point = onUi { c.visibleRect.let { r -> Point(c.locationOnScreen.x + r.centerX.toInt(), c.locationOnScreen.y + r.centerY.toInt()) } }

    /** The row of [file] in the template palette dragged with the mouse onto [target], scrolled into view. */
    private fun drag(file: File, target: JComponent) {
        // The palette row is found by its tooltip, which must equal the template file's full path.
        val row = EditorFixture.find<JComponent>(onUi { EditorFixture.appCtrl.mainFrameCtrl.paletteCtrl_template.widget.jComponent })
            .first { it.toolTipText == file.path }
        val from = middle(row)
        // Scrolled before measuring, since middle() uses only the part that shows.
        onUi { target.scrollRectToVisible(Rectangle(0, 0, target.width, target.height)) }
        val to = middle(target)
        Robot().apply {
            // Robot waits 30 ms after each event, so the motion is seen as a drag and not a jump.
            autoDelay = 30
            mouseMove(from.x, from.y)
            mousePress(InputEvent.BUTTON1_DOWN_MASK)
            // Ten even steps along the line. From (100, 100) to (300, 200), step 5 is at (200,
            // 150).
            for (i in 1..10) mouseMove(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10)
            // the drop goes where the last move was answered: the pointer waits over the track
            for (dx in 1..5) mouseMove(to.x + dx, to.y)
            // The pointer rests over the track before the release, so the drop lands there.
            delay(300)
            mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
            waitForIdle()
        }
        // The empty block waits for the events queued by the drop to be handled.
        onUi { }
    }

    @Test
    fun aTemplateDroppedOnATrackKeysItsAttributeFromTheCurrentFrameAsOneStep() {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        val angle = track.keyParamEffect!!.attrList.first { it.id.idString == "Param__ParamAngleX" } as CMvAttrF
        template(templates[0], angle.id.idString)
        template(templates[1], "Param__NoSuchParameter")
        onUi { AnimationTemplateManager.onTemplateChanged() }
        // the template palette is brought out beside the timeline on the whole screen, and both are put back after
        val frame = onUi { EditorFixture.appCtrl.mainFrameCtrl.mainFrame.jFrame }
        val bounds = onUi { frame.bounds }
        // 1920 by 1080 leaves room for the template palette beside the timeline.
        onUi { frame.setBounds(0, 0, 1920, 1080); frame.validate() }
        try {
            EditorFixture.keepingPaletteLayout {
                EditorFixture.showPalette(CEDockWrapper.templatePaletteId())
                EditorFixture.await { TimelineState.palette.findRowPanel(track)?.jComponent?.let { it.isShowing && it.height > 0 } == true }
                val row = onUi { TimelineState.palette.findRowPanel(track)!!.jComponent }
                // The template's keys at 0 and 10 are shifted by this frame, to 5 and 15.
                onUi { TimelineState.setCurrentFrame(5) }

                // a template of attributes the track has not is refused
                drag(templates[1], row)
                // The refusal is a message, closed with OK before the keys are checked.
                EditorFixture.answer { EditorFixture.pressOk(it) }
                assertEquals(emptyList<Int>(), angle.keyFrames.toList())

                drag(templates[0], row)
                // 0 + 5 and 10 + 5: the template's frames start at the current frame.
                assertEquals(listOf(5, 15), angle.keyFrames.toList())
            }
        } finally {
            onUi { frame.bounds = bounds; frame.validate() }
        }
        // The template's second value, 20, is kept at the shifted frame 15.
        assertEquals(20.0, onUi { angle.getDoubleValue(15) })
        // One undo removes both keys, so the drop was recorded as a single step.
        EditorFixture.command("CMD_UNDO")
        assertEquals(emptyList<Int>(), angle.keyFrames.toList())
    }
}
