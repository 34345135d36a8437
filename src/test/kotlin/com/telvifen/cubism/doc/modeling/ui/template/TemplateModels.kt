package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.DeformerCommands
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.interpolator.KeyformUtils
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.ui.template.chooser.config.TemplateDirectories
import com.telvifen.graphics3d.type.GVector2
import java.awt.image.BufferedImage
import java.io.File

/** The models of the template tests: art meshes imported from images, as a PSD import makes them. */
object TemplateModels {

    /** A model of [names.size] art meshes, each a 40 x 20 opaque band of its own image. */
    fun meshModel(name: String, vararg names: String): CModelSource {
        val source = CModelSource.createNew(CModelSource.defaultTemplate(), 400, 400)
        source.name = name
        for (mesh in names) {
            val image = BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB).apply { for (x in 0 until 40) for (y in 10 until 30) setRGB(x, y, -1) }
            MeshDocs.addImageMesh(source, mesh, image)
        }
        source.allArtMeshes.forEachIndexed { i, mesh -> mesh.localName = names[i] }
        return source
    }

    /**
     * A template saved in the template folder: the part "Face" holding one art mesh and the
     * rotation deformer it is under, with three keys on the parameter [parameterId]; with
     * [childlessDeformer] a second rotation deformer under the first one, holding nothing.
     */
    fun saveTemplate(fileName: String, parameterId: String = "ParamAngleX", childlessDeformer: Boolean = false): File {
        // the template folder is in the data folder of the running editor
        EditorFixture.appCtrl
        val source = meshModel(fileName, "face")
        val model = source.createModelInstance()
        val (rotation, _) = RotationDeformerFactory.createRotationDeformer(model, position = GVector2(20f, 20f))
        DeformerCommands.moveUnder(model, source.allArtMeshes.single(), rotation.guid, null)
        val face = CPartSource.create("Face", source, source.handler.createId(CPartId("PartFace")))
        source.handler.addPartUndo(face)
        source.rootPart.handler.addPartChild(face)
        face.handler.addPartChild(rotation)
        face.handler.addPartChild(source.allArtMeshes.single())
        if (childlessDeformer) RotationDeformerFactory.createRotationDeformer(model, position = GVector2(30f, 30f), parentPart = face, targetDeformerGuid = rotation.guid)
        val angle = CParameterSource(source.handler.createId(CParameterId(parameterId)), "Angle", -30f, 30f, 0f)
        source.handler.addParameter(source.rootParameterGroup, angle)
        KeyformUtils.addParameterKeys(source.allArtMeshes.single(), KeyformUtils.ParameterKeys(angle, listOf(-30f, 0f, 30f)))
        source.setup()
        val file = File(TemplateDirectories.primaryDir().apply { mkdirs() }, "$fileName.cmo3")
        check(source.saveModel(file))
        return file
    }

    /** Opens [source] as the current model document, with [selected] selected. */
    fun open(source: CModelSource, selected: List<CArtMeshSource> = emptyList()): CModelingDocument {
        val ctrl = EditorFixture.appCtrl
        return onUi { openOnUi(ctrl, source, selected) }
    }

    private fun openOnUi(ctrl: com.telvifen.cubism.CEAppCtrl, source: CModelSource, selected: List<CArtMeshSource>): CModelingDocument {
        val doc = ctrl.openModelDocument(source.name, source, null, true, null)
        doc.editMode_modeling.selector.setSelection(selected.map { it.selection })
        return doc
    }
}
