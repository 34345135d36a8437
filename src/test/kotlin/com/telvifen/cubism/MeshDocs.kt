package com.telvifen.cubism

import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.cubism.process.psd.CEPsdImport_Import
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.undo.GroupUndo
import java.awt.Color
import java.awt.image.BufferedImage

/** A new model holding art meshes to work on, as an image taken in would give them. */
object MeshDocs {

    /** An image of [size] x [size] with an opaque disc in its middle. */
    fun disc(size: Int = 64): BufferedImage = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB).apply {
        // The disc has a diameter of size / 2 and starts at size / 4, e.g. for 64 it is 32 across
        // at (16, 16), leaving a transparent border.
        createGraphics().run { color = Color.RED; fillOval(size / 4, size / 4, size / 2, size / 2); dispose() }
    }

    /** An art mesh of [image] added to [source] as [name], as a layer taken in from a PSD makes it. */
    fun addImageMesh(source: CModelSource, name: String, image: BufferedImage) =
        CEPsdImport_Import.importLayeredImage(source, name, 0L, CLayeredImage(CImageResource(CWritableImage(image)), null), GroupUndo())

    /** File > New with an art mesh of [image] in it, selected. */
    fun withMesh(image: BufferedImage = disc()): Pair<CModelingDocument, CArtMeshSource> {
        val doc = EditorFixture.newModel()
        val mesh = onUi {
            val source = doc.modelSource
            addImageMesh(source, "img", image)
            // The instances are brought up to date with the imported layer before the mesh is
            // looked up and selected.
            source.updateModelInstances()
            // single throws unless the import made exactly one art mesh.
            val mesh = source.allArtMeshes.single()
            // The selection is made by id in modeling mode; Edit Mesh works on it.
            doc.editMode_modeling.selector.addSelected(mesh.id)
            mesh
        }
        return doc to mesh
    }

    /** Modeling > Edit Mesh on the selected art mesh of [doc]: the working copy the mesh editor edits. */
    fun editMesh(doc: CModelingDocument): GEditableMesh2 {
        EditorFixture.click(ActionIds.meshEdit())
        // One mesh is selected, so the editor holds exactly one piece of edit data; the list is
        // null if edit mode did not start.
        return onUi { doc.editMode_meshEdit.editDataList!!.single().editableMesh }
    }
}
