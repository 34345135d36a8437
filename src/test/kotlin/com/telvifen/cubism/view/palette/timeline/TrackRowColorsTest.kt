package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamAttributeRowPanel
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import kotlin.math.abs

/** The name of a track stands out from its row in the timeline (the theme gives both their colours). */
class TrackRowColorsTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun aTrackNameIsPaintedInAColourOtherThanItsRow() {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
        fun name() = (TimelineState.palette.findRowPanel(track) as ATrackRowPanel?)?.nameLabel?.jComponent
        EditorFixture.await { name()?.let { it.isShowing && it.width > 0 } == true }
        val (row, text) = onUi {
            // the row as it is painted, with the name on it
            val header = name()!!.parent
            val image = BufferedImage(header.width, header.height, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().also { header.paint(it) }.dispose()
            val label = name()!!.bounds
            Color(image.getRGB(label.x + label.width - 1, label.y + label.height / 2)) to
                (label.x until label.x + label.width).flatMap { x -> (label.y until label.y + label.height).map { y -> Color(image.getRGB(x, y)) } }
        }
        fun contrast(c: Color) = abs(c.red - row.red) + abs(c.green - row.green) + abs(c.blue - row.blue)
        assertTrue(text.any { contrast(it) > 300 }, "the name is not told apart from its row ($row)")
    }

    @Test
    fun aParameterNameReadsOnItsRowInTheDarkTheme() {
        EditorFixture.appCtrl
        val before = FlatLaFCommon.ThemeManager.currentThemeMode()
        onUi { FlatLaFCommon.ThemeManager.applyThemeMode(FlatLaFCommon.ColorThemeMode.DarkMode) }
        try {
            val (_, track) = AnimationTestSupport.sceneWithModel(dir, timeline = true)
            fun name() = TimelineState.attributeRowPanels.filterIsInstance<ParamAttributeRowPanel>().first { it.attr.track === track }.attrNameLabel.jComponent
            onUi { (TimelineState.palette.findRowPanel(track) as ATrackRowPanel).expandButton.doClick() } // opens the track
            EditorFixture.await { name().let { it.isShowing && it.width > 0 } }
            val (row, text) = onUi {
                val image = BufferedImage(name().parent.width, name().parent.height, BufferedImage.TYPE_INT_RGB)
                image.createGraphics().also { name().parent.paint(it) }.dispose()
                val r = name().bounds
                Color(image.getRGB(r.x + r.width - 1, r.y + r.height / 2)) to
                    (r.x until r.x + r.width).flatMap { x -> (r.y until r.y + r.height).map { y -> Color(image.getRGB(x, y)) } }
            }
            assertTrue(text.any { abs(it.red - row.red) + abs(it.green - row.green) + abs(it.blue - row.blue) > 300 },
                "the name of a parameter does not read on its row ($row)")
        } finally {
            onUi { FlatLaFCommon.ThemeManager.applyThemeMode(before) }
        }
    }
}
