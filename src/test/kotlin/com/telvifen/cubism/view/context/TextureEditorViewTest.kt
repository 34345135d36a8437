package com.telvifen.cubism.view.context

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.view.gl.CanvasPictures
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The texture editor: a second view of the model's textures, opened once per document behind the modeling view, which stays current. */
class TextureEditorViewTest {

    @Test
    fun theTextureEditorViewIsAddedToTheDocumentOnce() {
        val (doc, _) = MeshDocs.withMesh()

        EditorFixture.click("CMD_TEXTURE_EDITOR")
        val editors = onUi { doc.viewContexts.filterIsInstance<CEViewContext_TextureEditor>() }
        assertEquals(1, editors.size)
        assertEquals(doc, editors.single().doc)

        // the modeling view stays the current one, in front: a click on the canvas lands on it
        CanvasPictures.drag(10f to 10f)
        // The first view of the document is its modeling view.
        assertEquals(doc.viewContexts[0], onUi { EditorFixture.appCtrl.currentViewContext })

        // asked again, the same view is shown
        EditorFixture.click("CMD_TEXTURE_EDITOR")
        // The same single editor as before; no second one was added.
        assertEquals(editors, onUi { doc.viewContexts.filterIsInstance<CEViewContext_TextureEditor>() })
    }
}
