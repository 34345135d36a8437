/*
 * Tests the template palette through its icon buttons, which `palette()` finds in component order:
 * index 3 opens the new-template dialog and index 1 refreshes the list. Both tests write into the
 * shared template library directory, and the `@AfterEach` removes what they add. The first test
 * checks the dialog's name validation, the saved file and the new row. The second seeds a folder
 * with one template and one other file, then checks what a refresh lists.
 */
package com.telvifen.cubism.view.palette.template

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.io.AnimationTemplateData
import com.telvifen.cubism.view.palette.template.animation.AnimationTemplateManager
import com.telvifen.serialize.UUSerialize
import com.telvifen.ui.control.CIconButton
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTextField

/** The template palette's own actions: a new animation template from the timeline selection, and the refreshed list. */
class AnimationTemplatePaletteTest {

    /** The palette's content and its icon buttons: open folder, refresh, menu, then new template. */
    private fun palette(): Pair<JComponent, List<AbstractButton>> {
        // `appCtrl` is read here, outside the UI-thread block that uses it.
        val ctrl = EditorFixture.appCtrl
        return onUi {
            val root = ctrl.mainFrameCtrl.paletteCtrl_template.widget.jComponent
            // The button indices the tests use depend on this search returning the buttons in the
            // order given above.
            root to EditorFixture.find<CIconButton.IconJButton>(root)
        }
    }

    /**
     * The text of every `JLabel` under the palette, not only of the template rows.
     */
    private fun rowTexts(root: JComponent): List<String> = onUi { EditorFixture.find<JLabel>(root).map { it.text } }

    /** The library is left as it was: what the tests wrote in it is taken out again. */
    @AfterEach
    fun removeTemplates() = listOf("walk.ctmp3", "face").forEach { File(AnimationTemplateManager.templateDir, it).deleteRecursively() }

    @Test
    fun aNewTemplateIsSavedUnderAValidNameAndListed() {
        // A fresh model document is opened before the new-template dialog is used.
        EditorFixture.newModel()
        val (root, buttons) = palette()
        val dialog = EditorFixture.clickForDialog(buttons[3])
        val field = onUi { EditorFixture.find<JTextField>(dialog).single() }
        val ok = EditorFixture.button(dialog, "OK")

        // The field is emptied and then typed into through `EditorFixture.type`, so the dialog's
        // key listeners see each character. "a:b" holds a colon and must leave OK disabled.
        onUi { field.text = "" }
        EditorFixture.type(field, "a:b")
        assertFalse(onUi { ok.isEnabled })
        onUi { field.text = "" }
        EditorFixture.type(field, "walk")
        assertTrue(onUi { ok.isEnabled })
        EditorFixture.pressLater(ok)

        val file = File(AnimationTemplateManager.templateDir, "walk.ctmp3")
        val data = UUSerialize.deserializeFromFile(file) as AnimationTemplateData
        // The template is written with no attribute rows.
        assertTrue(data.attrRows.isEmpty())
        assertTrue("walk" in rowTexts(root), "${rowTexts(root)}")
    }

    @Test
    fun refreshListsTheTemplatesOfTheLibraryAndItsFolders() {
        val (root, buttons) = palette()
        val folder = File(AnimationTemplateManager.templateDir, "face").apply { mkdirs() }
        // A real serialized template inside the folder, which should be listed under "face".
        UUSerialize.serializeToFile(File(folder, "blink.ctmp3"), AnimationTemplateData())
        // Not a template, so a refresh must list it neither with nor without its extension.
        File(folder, "notes.txt").writeText("not a template")

        EditorFixture.pressLater(buttons[1])

        val texts = rowTexts(root)
        assertTrue(texts.containsAll(listOf("face", "blink")), "$texts")
        assertFalse("notes" in texts || "notes.txt" in texts)
        // `blink` appears once, so the refresh replaces the old rows instead of adding to them.
        assertEquals(1, texts.count { it == "blink" })
    }
}
