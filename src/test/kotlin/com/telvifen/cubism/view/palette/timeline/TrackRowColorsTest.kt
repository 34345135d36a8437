/*
 * Reads timeline colours by painting a row's component into an offscreen RGB image and sampling
 * its pixels, so the result does not depend on what is on screen. The row colour is sampled at the
 * label's last column, at mid-height. A pixel of a name label stands out when its summed channel
 * distance from that colour exceeds 300. Clicks and Ctrl+clicks are dispatched to the window at a
 * point converted from the label. The dark theme tests switch the theme around their body and put
 * the earlier one back afterwards.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.CombinedAttributeRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamAttributeRowPanel
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlin.math.abs

/** The name of a track stands out from its row in the timeline (the theme gives both their colours). */
class TrackRowColorsTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun aTrackNameIsPaintedInAColourOtherThanItsRow() {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        // Looked up anew on each call, because this is null while no row panel or label is found
        // for the track.
        fun name() = (TimelineState.palette.findRowPanel(track) as ATrackRowPanel?)?.nameLabel?.jComponent
        // A zero width or height would make the BufferedImage below throw, so the test waits until
        // the label shows with a width.
        EditorFixture.await { name()?.let { it.isShowing && it.width > 0 } == true }
        val (row, text) = onUi {
            // the row as it is painted, with the name on it
            val header = name()!!.parent
            val image = BufferedImage(header.width, header.height, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().also { header.paint(it) }.dispose()
            val label = name()!!.bounds
            // The row colour is the label's rightmost pixel column at mid-height, treated as
            // background. The text list holds every pixel inside the label.
            Color(image.getRGB(label.x + label.width - 1, label.y + label.height / 2)) to
                (label.x until label.x + label.width).flatMap { x -> (label.y until label.y + label.height).map { y -> Color(image.getRGB(x, y)) } }
        }
        // Sum of absolute channel differences, from 0 to 765: white on a black row gives 765, and
        // a grey of 120,120,120 on black gives 360, which also passes.
        fun contrast(c: Color) = abs(c.red - row.red) + abs(c.green - row.green) + abs(c.blue - row.blue)
        // One pixel over the threshold is enough, so anti-aliased glyph edges do not pull the
        // result down.
        assertTrue(text.any { contrast(it) > 300 }, "the name is not told apart from its row ($row)")
    }

    /** A click on one of two tracks shows its row in the selected colour; a click on the other moves the mark. */
    @Test
    fun aClickedTrackRowShowsTheSelectedColour() {
        AnimationTestSupport.sceneWithModel(dir, timeline = true)
        // A second model makes a second track, so a click can move the selection from one row to
        // the other.
        AnimationTestSupport.dropModel(AnimationTestSupport.modelFile(dir, "second"))
        val names = onUi { TimelineState.currentScene().allTracks.map { (TimelineState.palette.findRowPanel(it) as ATrackRowPanel).nameLabel.jComponent } }
        EditorFixture.await { names.all { it.isShowing && !it.visibleRect.isEmpty } }
        // the colour of each row as it is painted, right of its name
        fun rows() = names.map { name ->
            val image = BufferedImage(name.parent.width, name.parent.height, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().also { name.parent.paint(it) }.dispose()
            Color(image.getRGB(name.x + name.width - 1, name.y + name.height / 2))
        }
        for (clicked in names) {
            onUi {
                val window = SwingUtilities.getWindowAncestor(clicked)
                // Five pixels into the label at mid-height, in window coordinates because the
                // event is dispatched to the window.
                val p = SwingUtilities.convertPoint(clicked, 5, clicked.height / 2, window)
                for ((id, mask) in listOf(MouseEvent.MOUSE_PRESSED to InputEvent.BUTTON1_DOWN_MASK, MouseEvent.MOUSE_RELEASED to 0)) {
                    window.dispatchEvent(MouseEvent(window, id, System.currentTimeMillis(), mask, p.x, p.y, 1, false, MouseEvent.BUTTON1))
                }
            }
            // Exact colour equality: the clicked row must show the selected colour and every other
            // row the plain one, which on the second pass shows that the mark moved.
            EditorFixture.await { rows() == names.map { if (it === clicked) TimelineColors.trackRowSelected.jColor else TimelineColors.trackRow.jColor } }
        }
    }

    /** [name] as it is painted on its row tells apart from the row. */
    private fun readsOnItsRow(name: JComponent): Boolean = onUi {
        val image = BufferedImage(name.parent.width, name.parent.height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().also { name.parent.paint(it) }.dispose()
        // Clipped to the parent, so label bounds reaching past it cannot send getRGB outside the
        // image, which would throw.
        val r = name.bounds.intersection(Rectangle(name.parent.size))
        val row = Color(image.getRGB(r.x + r.width - 1, r.y + r.height / 2))
        (r.x until r.x + r.width).any { x -> (r.y until r.y + r.height).any { y ->
            Color(image.getRGB(x, y)).let { abs(it.red - row.red) + abs(it.green - row.green) + abs(it.blue - row.blue) > 300 } } }
    }

    private fun inDarkTheme(block: () -> Unit) {
        EditorFixture.appCtrl
        val before = FlatLaFCommon.ThemeManager.currentThemeMode()
        onUi { FlatLaFCommon.ThemeManager.applyThemeMode(FlatLaFCommon.ColorThemeMode.DarkMode) }
        // Restored in finally, so a failing test still hands the earlier theme mode to the next
        // test.
        try { block() } finally { onUi { FlatLaFCommon.ThemeManager.applyThemeMode(before) } }
    }

    @Test
    fun aParameterNameReadsOnItsRowInTheDarkTheme() = inDarkTheme {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        fun name() = TimelineState.attributeRowPanels.filterIsInstance<ParamAttributeRowPanel>().first { it.attr.track === track }.attrNameLabel.jComponent
        onUi { (TimelineState.palette.findRowPanel(track) as ATrackRowPanel).expandButton.doClick() } // opens the track
        EditorFixture.await { name().let { it.isShowing && it.width > 0 } }
        assertTrue(readsOnItsRow(name()), "the name of a parameter does not read on its row")
    }

    /** The names of two combined parameters read on their row after a click selects it and a Ctrl+click unselects it. */
    @Test
    fun combinedParameterNamesReadAfterSelectAndUnselectInTheDarkTheme() = inDarkTheme {
        EditorFixture.newModel()
        AnimationTestSupport.addScene()
        AnimationTestSupport.showTimeline()
        val track = AnimationTestSupport.dropModel(AnimationTestSupport.modelFile(dir, combined = true))
        // The labels stacked in the combined row, one for each parameter it joins.
        fun names() = TimelineState.attributeRowPanels.filterIsInstance<CombinedAttributeRowPanel>().first { it.attr.track === track }
            .nameLabelVbox.jComponent.components.map { it as JComponent }
        onUi { (TimelineState.palette.findRowPanel(track) as ATrackRowPanel).expandButton.doClick() } // opens the track
        EditorFixture.focusMainWindow()
        // A plain click must select both parameters of the row, and then a Ctrl+click must
        // unselect both.
        for ((mask, selected) in listOf(0 to true, InputEvent.CTRL_DOWN_MASK to false)) {
            // where the first name shows, once the timeline has laid it out there
            fun at(): Pair<Window, Point>? = names()[0].let { name ->
                val window = SwingUtilities.getWindowAncestor(name) ?: return null
                val p = SwingUtilities.convertPoint(name, 5, name.height / 2, window)
                // Only a point where the name itself is the deepest component counts, so the click
                // cannot land on something covering it.
                if (SwingUtilities.getDeepestComponentAt(window, p.x, p.y) === name) window to p else null
            }
            EditorFixture.await { at() != null }
            onUi {
                val (window, p) = at()!!
                // Control press and release wrap the mouse events only on the Ctrl pass. On the
                // plain pass mask is 0 and no key event is sent.
                fun ctrl(id: Int) { if (mask != 0) window.dispatchEvent(KeyEvent(window, id, System.currentTimeMillis(), mask, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED)) }
                ctrl(KeyEvent.KEY_PRESSED)
                for ((id, m) in listOf(MouseEvent.MOUSE_PRESSED to InputEvent.BUTTON1_DOWN_MASK, MouseEvent.MOUSE_RELEASED to 0)) {
                    // m or mask adds the Ctrl bit to the button state when that bit is set.
                    window.dispatchEvent(MouseEvent(window, id, System.currentTimeMillis(), m or mask, p.x, p.y, 1, false, MouseEvent.BUTTON1))
                }
                ctrl(KeyEvent.KEY_RELEASED)
            }
            // The count is waited for rather than read once, so a selection applied after the
            // dispatch still counts.
            EditorFixture.await { TimelineState.selectedAttrs.size == if (selected) 2 else 0 }
        }
        assertTrue(names().all { readsOnItsRow(it) }, "the names of a combined parameter row do not read on it")
    }
}
