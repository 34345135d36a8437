package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.doc.model.drawable.TextureState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Showing the model by its raw images or by the texture atlas, and the preview reduction menu. */
class TextureDisplaySwitchTest {

    @Test
    fun theToggleSwitchesTheMeshesBetweenImagesAndAtlasAndTheReductionItemSetsTheRatio() {
        val (doc, mesh) = MeshDocs.withMesh()
        val textures = doc.modelSource.textureManager
        val view = EditorFixture.appCtrl.mainFrameCtrl.viewCtrl

        // A new document starts in image mode, so the first toggle goes to the atlas.
        EditorFixture.command(ActionIds.atlasToggleAction())
        assertFalse(textures.isTextureInputModelImageMode)
        // no atlas holds the mesh's image yet
        assertEquals(TextureState.NO_TEXTURE_ATLAS, mesh.textureState)
        // Exactly one of the two mode items is checked, and it follows the toggle.
        assertTrue(onUi { view.atlasModeItem().isSelected() && !view.modelImageModeItem().isSelected() })

        // A second toggle goes back to images, and the mesh shows its model image again.
        EditorFixture.command(ActionIds.atlasToggleAction())
        assertTrue(textures.isTextureInputModelImageMode)
        assertEquals(TextureState.MODEL_IMAGE, mesh.textureState)

        // the menu items of the two modes: the one clicked is the one checked
        EditorFixture.click("CMD_SHOW_MODEL_BY_TEXTURE_ATLAS")
        assertTrue(onUi { view.atlasModeItem().isSelected() && !view.modelImageModeItem().isSelected() })
        EditorFixture.click("CMD_SHOW_MODEL_BY_RAW_IMAGE")
        assertTrue(textures.isTextureInputModelImageMode)
        assertTrue(onUi { !view.atlasModeItem().isSelected() && view.modelImageModeItem().isSelected() })

        // Clicked on the UI thread. The item for ratio 4 sets the ratio to 4.
        onUi { view.menuItem_previewReductionRatio_4.getJMenuItem().doClick() }
        assertEquals(4, textures.previewReductionRatio)
    }
}
