/*
 * Checks how applying a template merges its parameters, keyform bindings and label colours into
 * the open model. It drives the template dialog through TemplateApplyWindow and builds its models
 * with TemplateModels. Each test saves a template into the template folder, opens a model as the
 * current document, opens the dialog, shows the preview tab and presses OK. TemplateMergeSetting
 * is a shared instance that the merge settings dialog writes. The instance read when the test is
 * created is therefore saved back after each test, so the ADD choice of one test does not reach
 * the next.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.CLabelColorType
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.ui.template.merge.TemplateIdMergeType
import com.telvifen.cubism.doc.modeling.ui.template.merge.TemplateMergeSetting
import com.telvifen.ui.control.CRadioButton
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.AbstractButton
import javax.swing.SwingUtilities

/**
 * Merging the template's copy into the model when a template is applied (ModelMerger), by the
 * merge settings of the template dialog's settings button (TemplateMergeDialog).
 */
class MergeModelsTest {

    /**
     * Read when JUnit creates the test instance, before any test changes the settings. Jupiter
     * makes a new instance per test method by default, so each test restores what was in place
     * before it.
     */
    private val saved = TemplateMergeSetting.getInstance()

    /**
     * AfterEach also runs when the test fails, so a failed assertion still restores the settings.
     */
    @AfterEach
    fun restoreSettings() = TemplateMergeSetting.saveInstance(saved)

    /** A model with one art mesh and the parameter ParamAngleX of its own. */
    private fun modelWithAngle(): CModelSource = TemplateModels.meshModel("model", "head").also { source ->
        val angle = CParameterSource(source.handler.createId(CParameterId("ParamAngleX")), "Angle X", -10f, 10f, 0f)
        // This id is the same as the parameter id that saveTemplate keys the template's mesh on by
        // default, and the merge tests depend on that clash.
        source.handler.addParameter(source.rootParameterGroup, angle)
    }

    @Test
    fun aParameterIdTheModelHasIsSharedByDefault() {
        val template = TemplateModels.saveTemplate("shared")
        val source = TemplateModels.open(modelWithAngle()).modelSource
        val angle = source.allParameters.single()

        // The preview tab applies the template to the model's copy, and OK then merges that copy
        // into the model, so preview comes first.
        TemplateApplyWindow.open(template).apply { preview(); ok() }

        // With the default setting no second parameter appears: the list still holds the very same
        // object, and the merged mesh's only keyform binding points at its guid.
        assertEquals(listOf(angle), source.allParameters)
        assertEquals(listOf(angle.guid), source.allArtMeshes.single().keyformGridSource.keyformBindings.map { it.parameterGuid })
    }

    @Test
    fun addingIdsChosenInTheMergeSettingsGivesTheTemplateParameterAnIdOfItsOwn() {
        val template = TemplateModels.saveTemplate("added")
        val source = TemplateModels.open(modelWithAngle()).modelSource
        val angle = source.allParameters.single()

        val window = TemplateApplyWindow.open(template)
        val settings = EditorFixture.clickForDialog(window.mergeSettingsButton())
        // the first field: the parameter ids, overwrite then add
        val idChoices = onUi { EditorFixture.find<AbstractButton>(settings).filter { it.parent != null && it.javaClass.name.contains("Radio") } }
        // Index 1 is the second choice, add. The click is queued on the event thread rather than
        // made from the test thread.
        SwingUtilities.invokeLater { idChoices[1].doClick() }
        // OK stores the choice in TemplateMergeSetting, and the first assertion below reads it
        // back.
        EditorFixture.pressLater(EditorFixture.button(settings, "OK"))
        window.preview()
        window.ok()

        assertEquals(TemplateIdMergeType.ADD, TemplateMergeSetting.getInstance().parameterIdMergeType)
        // With ADD the taken id ParamAngleX gets a suffix, giving ParamAngleX2, which is appended
        // after the model's own parameter. That parameter stays first and unchanged, while the
        // mesh's binding moves to the new parameter.
        assertEquals(listOf("ParamAngleX", "ParamAngleX2"), source.allParameters.map { it.id.idString })
        assertEquals(angle, source.allParameters[0])
        assertEquals(listOf(source.allParameters[1].guid), source.allArtMeshes.single().keyformGridSource.keyformBindings.map { it.parameterGuid })
    }

    @Test
    fun mergedObjectsTakeTheLabelColoursOfTheDefaultMergeSettings() {
        val template = TemplateModels.saveTemplate("labels")
        val source = TemplateModels.open(TemplateModels.meshModel("model", "head")).modelSource
        // The colour is set to red beforehand, so the blue asserted below cannot be the mesh's own
        // earlier colour.
        source.allArtMeshes.single().labelColor.labelType = CLabelColorType.RED

        TemplateApplyWindow.open(template).apply { preview(); ok() }

        // Each merged object takes the colour the default settings give its kind: blue for the art
        // mesh, gray for the template's rotation deformer and for its Face part.
        assertEquals(CLabelColorType.BLUE, source.allArtMeshes.single().labelColor.labelType)
        assertEquals(CLabelColorType.GRAY, source.allDeformers.single().labelColor.labelType)
        assertEquals(CLabelColorType.GRAY, source.allParts.single { it.localName == "Face" }.labelColor.labelType)
    }
}
