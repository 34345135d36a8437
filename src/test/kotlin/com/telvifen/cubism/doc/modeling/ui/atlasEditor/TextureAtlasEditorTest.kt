package com.telvifen.cubism.doc.modeling.ui.atlasEditor

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.doc.model.drawable.TextureState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** The texture atlas editor (its tool button): the first atlas is made in its settings dialog and laid out. */
class TextureAtlasEditorTest {

    @Test
    fun aNewAtlasHoldsTheModelImageThatTheMeshThenShows() {
        val (doc, mesh) = MeshDocs.withMesh()
        val textures = doc.modelSource.textureManager
        val image = textures.allModelImages.single()

        val settings = EditorFixture.clickForDialog(EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.toolBtnTextureList.jAbstractButton)
        // Pressing the default button of the settings dialog opens the editor.
        EditorFixture.press(settings)
        val editor = EditorFixture.awaitDialog { it !== settings }
        // A fixed wait lets the editor lay out the atlas before it is confirmed.
        Thread.sleep(500)
        EditorFixture.press(editor)
        EditorFixture.awaitClosed(editor)

        val atlas = textures.textureAtlases.single()
        // The new atlas holds exactly the one model image.
        assertEquals(listOf(image), atlas.modelImages.map { it.modelImage })
        // the model is shown by the atlas now, where the mesh finds its image
        assertFalse(textures.isTextureInputModelImageMode)
        assertEquals(TextureState.TEXTURE_ATLAS, mesh.textureState)
    }
}
