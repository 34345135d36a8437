package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Modeling > Apply template (CMD_APPLY_TEMPLATE): a template from the template folder applied to the model. */
class ApplyTemplateTest {

    @Test
    fun theChosenTemplateGivesTheModelItsDeformerParameterAndKeysAndUndoTakesThemAway() {
        val template = TemplateModels.saveTemplate("apply")
        val doc = TemplateModels.open(TemplateModels.meshModel("model", "head"))
        val source = doc.modelSource
        val head = source.allArtMeshes.single()

        val window = TemplateApplyWindow.open(template)
        window.preview()
        window.ok()

        assertEquals(listOf("ParamAngleX"), source.allParameters.map { it.id.idString })
        val rotation = source.allDeformers.single() as CRotationDeformerSource
        val mesh = source.allArtMeshes.single()
        assertEquals("head", mesh.localName)
        assertEquals(rotation.guid, mesh.targetDeformerGuid)
        assertEquals(listOf(listOf(-30f, 0f, 30f)), mesh.keyformGridSource.keyformBindings.map { it.keys })
        assertEquals(source.allParameters.single().guid, mesh.keyformGridSource.keyformBindings.single().parameterGuid)
        assertEquals(3, mesh.keyforms.size)
        assertTrue(EditorFixture.errors.none { it.startsWith("command failed") }, "${EditorFixture.errors}")

        EditorFixture.command("CMD_UNDO")
        assertTrue(source.allParameters.isEmpty())
        assertTrue(source.allDeformers.isEmpty())
        assertEquals(listOf(head.guid), source.allArtMeshes.map { it.guid })
        assertEquals(CDeformerGuid.rootGuid(), head.targetDeformerGuid)
        assertEquals(1, onUi { head.keyforms.size })
    }
}
