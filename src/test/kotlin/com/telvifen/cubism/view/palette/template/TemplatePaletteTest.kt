package com.telvifen.cubism.view.palette.template

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.view.palette.template.animation.AnimationTemplateManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JLabel

/** The template palette lists the template library: its folders, and in them the templates. */
class TemplatePaletteTest {

    private val dir = AnimationTemplateManager.templateDir

    /** The library is left as it was: what the test wrote in it is taken out again. */
    @AfterEach
    fun removeTemplates() = listOf("Walk.ctmp3", "Run", "notes.txt").forEach { File(dir, it).deleteRecursively() }

    @Test
    fun theRefreshButtonShowsTheTemplatesOfTheLibrary() {
        // Empty files: the list goes by file name, and their contents are not read here.
        File(dir, "Walk.ctmp3").writeText("")
        File(dir, "Run").mkdirs()
        File(dir, "Run/Dash.ctmp3").writeText("")
        File(dir, "notes.txt").writeText("")

        val palette = appCtrl.mainFrameCtrl.paletteCtrl_template.widget.jComponent
        // open folder, refresh, menu
        onUi { find<AbstractButton>(palette)[1].doClick() }
        // Labels without text are left out of the comparison.
        val labels = find<JLabel>(palette).map { it.text }.filter { it.isNotEmpty() }
        // The folder comes first, then its template, then the top-level one; "notes.txt" is not
        // listed.
        assertEquals(listOf("Run", "Dash", "Walk"), labels)
    }
}
