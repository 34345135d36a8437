package com.telvifen.cubism.doc.modeling.ui.atlasEditor

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.DialogInput
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.doc.model.drawable.TextureState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** The texture atlas editor: the first atlas is made in its settings dialog and laid out. */
class TextureAtlasEditorTest {

    @Test
    fun aNewAtlasHoldsTheModelImageThatTheMeshThenShows() {
        val (doc, mesh) = MeshDocs.withMesh()
        val textures = doc.modelSource.textureManager
        val image = textures.allModelImages.single()

        EditorFixture.commandLater(ActionIds.textureList())
        val settings = EditorFixture.awaitDialog()
        DialogInput.press(settings)
        val editor = EditorFixture.awaitDialog { it !== settings }
        Thread.sleep(500)
        DialogInput.press(editor)
        val end = System.currentTimeMillis() + 10_000
        while (onUi { editor.isShowing } && System.currentTimeMillis() < end) Thread.sleep(50)

        val atlas = textures.textureAtlases.single()
        assertEquals(listOf(image), atlas.modelImages.map { it.modelImage })
        // the model is shown by the atlas now, where the mesh finds its image
        assertFalse(textures.isTextureInputModelImageMode)
        assertEquals(TextureState.TEXTURE_ATLAS, mesh.textureState)
    }
}
