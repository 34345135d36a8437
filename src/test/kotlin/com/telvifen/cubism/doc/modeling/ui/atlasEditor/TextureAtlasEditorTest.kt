/*
 * Drives the texture atlas editor through its tool button on a model with one mesh. The settings
 * dialog is confirmed, the editor dialog that then opens is found as the dialog that is not the
 * settings one, and pressing it closes the editor. One test checks that the new atlas holds the
 * single model image and that the mesh now draws from the atlas. The other runs the rotation check
 * in a German locale, where decimals are written with a comma, and expects every layer to be
 * selected.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.doc.model.drawable.TextureState
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.AtlasCanvas
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.util.Locale
import javax.swing.JButton
import javax.swing.JCheckBox

/** The texture atlas editor (its tool button): the first atlas is made in its settings dialog and laid out. */
class TextureAtlasEditorTest {

    @Test
    fun aNewAtlasHoldsTheModelImageThatTheMeshThenShows() {
        val (doc, mesh) = MeshDocs.withMesh()
        val textures = doc.modelSource.textureManager
        val image = textures.allModelImages.single()

        val settings = EditorFixture.clickForDialog(EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.toolBtnTextureList.jAbstractButton)
        EditorFixture.press(settings)
        val editor = EditorFixture.awaitDialog { it !== settings }
        // A fixed half-second pause before the editor is pressed.
        Thread.sleep(500)
        EditorFixture.press(editor)
        EditorFixture.awaitClosed(editor)

        val atlas = textures.textureAtlases.single()
        assertEquals(listOf(image), atlas.modelImages.map { it.modelImage })
        // the model is shown by the atlas now, where the mesh finds its image
        assertFalse(textures.isTextureInputModelImageMode)
        assertEquals(TextureState.TEXTURE_ATLAS, mesh.textureState)
    }

    @Test
    fun theRotationCheckSelectsTheUnturnedImageWhereTheLocaleWritesADecimalComma() {
        MeshDocs.withMesh()
        val settings = EditorFixture.clickForDialog(EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.toolBtnTextureList.jAbstractButton)
        EditorFixture.press(settings)
        val editor = EditorFixture.awaitDialog { it !== settings }
        Thread.sleep(500)
        val atlas = EditorFixture.find<AtlasCanvas>(editor).single().atlasList
        // the layout check button of the editor's button row opens the check window
        val check = EditorFixture.clickForDialog(EditorFixture.find<JButton>(editor)[3])
        // The old default locale is restored in finally, so later tests keep it even if a click
        // throws.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            EditorFixture.onUi {
                EditorFixture.find<JCheckBox>(check).first().doClick()
                EditorFixture.find<JButton>(check).last().doClick()
            }
        } finally {
            Locale.setDefault(locale)
        }
        // Every layer of the atlas is expected in the selection after the check.
        assertEquals(atlas.layers.toSet(), EditorFixture.onUi { atlas.selection.layers })
        EditorFixture.onUi { check.dispose() }
        EditorFixture.press(editor)
        EditorFixture.awaitClosed(editor)
    }
}
