/*
 * Each test saves a small template model into the template folder through TemplateModels, opens a
 * model document to receive it, and then drives a TemplateApplyWindow. Where a template is
 * applied, the target document is opened before the window, and preview is called before ok. Each
 * test then reads the live model source to check parts, deformers, parameters, keyforms and
 * selection. Undo goes through EditorFixture commands, and UI-side state is read inside onUi.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.ui.template.chooser.TemplateCatalog
import com.telvifen.cubism.doc.modeling.ui.template.chooser.config.TemplateDirectories
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** Modeling > Apply template (CMD_APPLY_TEMPLATE): a template from the template folder applied to the model. */
class ApplyTemplateTest {

    /**
     * The template has one parameter keyed at -30, 0 and 30, so the mesh that takes it should end
     * with one binding and three keyforms.
     */
    @Test
    fun theChosenTemplateGivesTheModelItsDeformerParameterAndKeysAndUndoTakesThemAway() {
        val template = TemplateModels.saveTemplate("apply")
        val doc = TemplateModels.open(TemplateModels.meshModel("model", "head"))
        val source = doc.modelSource
        // The original mesh is kept so that after undo its guid, target deformer and single
        // keyform can be compared with the state before applying.
        val head = source.allArtMeshes.single()

        val window = TemplateApplyWindow.open(template)
        window.preview()
        window.ok()

        // There is exactly one parameter, with the default parameterId of saveTemplate.
        assertEquals(listOf("ParamAngleX"), source.allParameters.map { it.id.idString })
        val rotation = source.allDeformers.single() as CRotationDeformerSource
        val mesh = source.allArtMeshes.single()
        assertEquals("head", mesh.localName)
        assertEquals(rotation.guid, mesh.targetDeformerGuid)
        // A single binding whose keys are the template's three values, in order.
        assertEquals(listOf(listOf(-30f, 0f, 30f)), mesh.keyformGridSource.keyformBindings.map { it.keys })
        assertEquals(source.allParameters.single().guid, mesh.keyformGridSource.keyformBindings.single().parameterGuid)
        assertEquals(3, mesh.keyforms.size)
        // The template's part "Face" is added under the root part and holds both the rotation
        // deformer and the mesh, the same layout that saveTemplate builds.
        val face = source.allParts.single { it.localName == "Face" }
        assertEquals(source.rootPart, face.parent)
        assertEquals(setOf(rotation, mesh), face.children.toSet())
        // Any logged error starting with "command failed" fails the test, and the whole error list
        // is shown in the message.
        assertTrue(EditorFixture.errors.none { it.startsWith("command failed") }, "${EditorFixture.errors}")

        // One undo removes the parameter, the deformer and the part, and returns the mesh to the
        // root deformer.
        EditorFixture.command("CMD_UNDO")
        assertTrue(source.allParameters.isEmpty())
        assertTrue(source.allDeformers.isEmpty())
        assertEquals(listOf(source.rootPart), source.allParts)
        assertEquals(listOf(head.guid), source.allArtMeshes.map { it.guid })
        assertEquals(CDeformerGuid.rootGuid(), head.targetDeformerGuid)
        assertEquals(1, onUi { head.keyforms.size })
    }

    /**
     * With childlessDeformer the template also holds a second rotation deformer under the first
     * one, with nothing under it.
     */
    @Test
    fun aTemplateDeformerLeftWithoutChildrenIsNotAddedToTheModel() {
        val template = TemplateModels.saveTemplate("childless", childlessDeformer = true)
        val doc = TemplateModels.open(TemplateModels.meshModel("model", "head"))

        TemplateApplyWindow.open(template).apply { preview(); ok() }

        val source = doc.modelSource
        // Comparing the guid list with a one-element list proves that exactly one deformer was
        // added and that it is the mesh's parent, so the empty one was dropped.
        assertEquals(listOf(source.allArtMeshes.single().targetDeformerGuid), source.allDeformers.map { it.guid })
    }

    @Test
    fun onlyTheSelectedMeshTakesTheTemplateAndStaysSelected() {
        val template = TemplateModels.saveTemplate("selected")
        val model = TemplateModels.meshModel("model", "head", "body")
        // Destructuring takes the first two meshes in allArtMeshes order, and meshModel named them
        // "head" and "body" in that order.
        val (head, body) = model.allArtMeshes
        val doc = TemplateModels.open(model, listOf(head))

        TemplateApplyWindow.open(template).apply { preview(); ok() }

        val source = doc.modelSource
        val rotation = source.allDeformers.single()
        val byName = source.allArtMeshes.associateBy { it.localName }
        assertEquals(rotation.guid, byName.getValue("head").targetDeformerGuid)
        assertEquals(3, byName.getValue("head").keyforms.size)
        // the other mesh is the same object as before, untouched
        assertEquals(body, byName.getValue("body"))
        assertEquals(CDeformerGuid.rootGuid(), body.targetDeformerGuid)
        assertEquals(1, body.keyforms.size)
        // The selection holds the head object found after applying, not the one captured before.
        assertEquals(listOf(byName.getValue("head")), onUi { doc.editMode_modeling.selector.selectedObjects })
    }

    @Test
    fun playingTheTemplateMotionsMovesTheParametersOfTheResult() {
        val template = TemplateModels.saveTemplate("motion")
        TemplateModels.open(TemplateModels.meshModel("model", "head"))
        val window = TemplateApplyWindow.open(template)
        window.preview()
        // The template has one parameter, so the preview shows a single slider.
        val slider = window.sliders().single()
        val before = onUi { slider.value }

        EditorFixture.pressLater(window.playButton())
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms, for at most 10 seconds, until the slider value differs from its value
        // before play was pressed.
        while (onUi { slider.value } == before && System.currentTimeMillis() < end) Thread.sleep(50)
        val moved = onUi { slider.value }
        EditorFixture.pressLater(window.playButton())
        window.cancel()

        // the motions are unpacked from the editor's template_mtn.zip into the data folder
        assertTrue(File(TemplateDirectories.secondaryDir(), "angle_x.motion3.json").isFile)
        // If no change appeared before the deadline, moved still equals before and this assertion
        // fails.
        assertNotEquals(before, moved)
    }

    @Test
    fun aTemplateChosenByItselfOpensAsAModel() {
        onUi { TemplateCatalog.entries() } // the list an earlier chooser read
        val template = TemplateModels.saveTemplate("opened")
        TemplateApplyWindow.choose("CMD_CHOOSE_TEMPLATE", template)
        // The empty onUi block acts as a barrier, so the current document is read only after it
        // returns.
        onUi { }

        val doc = onUi { EditorFixture.appCtrl.currentDoc } as CModelingDocument
        assertEquals(template, doc.file)
        assertEquals(listOf("ParamAngleX"), doc.modelSource.allParameters.map { it.id.idString })
        assertEquals(doc.modelSource.allDeformers.single().guid, doc.modelSource.allArtMeshes.single().targetDeformerGuid)
    }

    @Test
    fun theTemplateDraggedInTheLayoutMovesItsDeformerAndTheDialogsUndoPutsItBack() {
        val template = TemplateModels.saveTemplate("placed")
        // the template's mesh covers the model's, so it is first placed where it was made
        fun origin(dragAndUndo: Boolean, dx: Int): List<Float> {
            // Each call opens a new model document, so the dragged run and the undone run do not
            // share state.
            val doc = TemplateModels.open(TemplateModels.meshModel("model", "head"))
            val window = TemplateApplyWindow.open(template)
            window.dragTemplate(dx)
            // As the test name says, the first item of the first menu is taken to be the dialog's
            // undo, pressed after the drag.
            if (dragAndUndo) EditorFixture.pressLater(window.menuItem(0, 0))
            window.preview()
            window.ok()
            val form = doc.modelSource.allDeformers.single().keyforms.single() as CRotationDeformerForm
            return listOf(form.originX, form.originY)
        }

        // saveTemplate placed the deformer at (20, 20). The undone run must stay there within
        // 0.01, and the dragged run must move x past 25 with y unchanged.
        val moved = origin(false, 100)
        val undone = origin(true, 100)

        assertEquals(20f, undone[0], 0.01f)
        assertEquals(20f, undone[1], 0.01f)
        assertTrue(moved[0] > 25f, "$moved")
        assertEquals(20f, moved[1], 0.01f)
    }

    @Test
    fun aTemplateFileThatIsNoModelIsReportedAndChangesNothing() {
        // A valid template is saved first so that its path is in the template folder, and then its
        // content is overwritten with text that is not a model.
        val broken = File(TemplateModels.saveTemplate("broken").path).apply { writeText("not a model") }
        val doc = TemplateModels.open(TemplateModels.meshModel("model", "head"))

        // choose returns the dialogs that were already shown, so the error message is the first
        // dialog outside that set.
        val shown = TemplateApplyWindow.choose("CMD_APPLY_TEMPLATE", broken)
        val error = EditorFixture.awaitDialog { it !in shown }
        assertTrue(EditorFixture.isMessage(error))
        EditorFixture.pressLater(EditorFixture.button(error, "OK"))
        onUi { }

        // After OK no dialog is left open, and the model still has no deformer and its mesh keeps
        // its single keyform.
        assertTrue(EditorFixture.openDialogs().isEmpty(), "${EditorFixture.openDialogs()}")
        assertTrue(doc.modelSource.allDeformers.isEmpty())
        assertEquals(1, doc.modelSource.allArtMeshes.single().keyforms.size)
    }
}
