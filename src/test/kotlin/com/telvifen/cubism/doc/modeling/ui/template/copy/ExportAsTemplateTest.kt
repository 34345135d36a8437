/*
 * Checks File > Export as template. Without a licence its menu item stays disabled. With a
 * selection, the export opens a new model document that holds only the selected mesh, the deformer
 * above it and the parameter it is keyed on. The second test builds a two-mesh model by hand,
 * opens it with one mesh selected and runs the menu's action directly on the UI thread. It then
 * inspects the document that becomes current and the untouched source model.
 */
package com.telvifen.cubism.doc.modeling.ui.template.copy

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.interpolator.KeyformUtils
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.ui.template.TemplateModels
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

/** File > Export as template (menuItem_export_as_template): the selected objects made into a model of their own. */
class ExportAsTemplateTest {

    @Test
    fun theMenuItemIsOffWithoutALicence() {
        EditorFixture.newModel()
        // The enabled state is read on the UI thread, right after File > New.
        assertFalse(onUi { EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.menuItem_export_as_template.isEnabled })
    }

    @Test
    fun theSelectedMeshOpensAsANewModelWithItsDeformerAndParameterOnly() {
        // head and body each under a rotation deformer and keyed on a parameter of its own
        val source = TemplateModels.meshModel("chara", "head", "body")
        val model = source.createModelInstance()
        // The two meshes come out in the order meshModel added them: head, then body.
        val (head, body) = source.allArtMeshes
        for ((mesh, id) in listOf(head to "ParamAngleX", body to "ParamBodyAngleX")) {
            // Each mesh gets a rotation deformer of its own, so the source ends with two deformers
            // and the copy must leave one of them behind.
            val (rotation, _) = RotationDeformerFactory.createRotationDeformer(model, position = GVector2(20f, 20f))
            DeformerCommands.moveUnder(model, mesh, rotation.guid, null)
            val parameter = CParameterSource(source.handler.createId(CParameterId(id)), id, -30f, 30f, 0f)
            source.handler.addParameter(source.rootParameterGroup, parameter)
            // Two keys, at -30 and 30, give each mesh two keyforms, and the copy must keep both.
            KeyformUtils.addParameterKeys(mesh, KeyformUtils.ParameterKeys(parameter, listOf(-30f, 30f)))
        }
        source.setup()
        // Only head is selected, so body, its deformer and ParamBodyAngleX must stay out of the
        // copy.
        val original = TemplateModels.open(source, listOf(head))
        val ctrl = EditorFixture.appCtrl

        // what the menu item runs
        onUi { ctrl.mainFrameCtrl.viewCtrl.createObjectTemplate() }

        // The export opens its result as the current document, which must be a different document
        // from the one opened above.
        val doc = onUi { ctrl.currentDoc } as CModelingDocument
        assertNotEquals(original, doc)
        val copy = doc.modelSource
        // The copy keeps the source model's name.
        assertEquals("chara", copy.name)
        assertEquals(listOf("head"), copy.allArtMeshes.map { it.localName })
        assertEquals(listOf("ParamAngleX"), copy.allParameters.map { it.id.idString })
        val mesh = copy.allArtMeshes.single()
        // The mesh is still under the copy's single deformer and bound to its single parameter, so
        // both links held through the copy.
        assertEquals(copy.allDeformers.single().guid, mesh.targetDeformerGuid)
        assertEquals(listOf(copy.allParameters.single().guid), mesh.keyformGridSource.keyformBindings.map { it.parameterGuid })
        assertEquals(2, mesh.keyforms.size)
        // the model it came from keeps all it had
        assertEquals(2, source.allArtMeshes.size)
        assertEquals(2, source.allDeformers.size)
    }
}
