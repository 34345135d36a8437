/*
 * Builds a 400 x 400 model directly in code, with one image mesh and a model instance; JUnit makes
 * a new test instance, and so a new model, for each test. Rotation deformers come from
 * RotationDeformerFactory, and DeformerCommands.moveUnder puts the mesh under one of them. The
 * deformer's transform then maps the mesh back to its canvas place.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.MeshDocs
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage

/** Creating a warp or rotation deformer over the selected mesh, as the deformer setting dialogs do. */
class DeformerCreateTest {

    private val source = CModelSource.createNew(CModelSource.defaultTemplate(), 400, 400)
    private val mesh = run {
        // A 4 x 4 image with opaque white pixels on its diagonal (-1 is 0xFFFFFFFF in ARGB);
        // addImageMesh turns it into the model's only art mesh.
        val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB).apply { for (i in 0 until 4) setRGB(i, i, -1) }
        MeshDocs.addImageMesh(source, "img", image)
        source.allArtMeshes.single()
    }
    /**
     * Created after the mesh exists, so the instance includes it.
     */
    private val model = source.createModelInstance()

    @Test
    fun aRotationDeformerIsPlacedAtItsPointUnderAFreeId() {
        val (first, _) = RotationDeformerFactory.createRotationDeformer(model, position = GVector2(100f, 50f))
        val (second, _) = RotationDeformerFactory.createRotationDeformer(model, position = GVector2(0f, 0f))

        val form = first.keyforms.single()
        // The position given to the factory becomes the keyform origin.
        assertEquals(listOf(100f, 50f), listOf(form.originX, form.originY))
        assertNotEquals(first.id.idString, second.id.idString)
        // Both deformers are listed in creation order.
        assertEquals(listOf(first, second), source.allDeformers)
        assertEquals(source.rootPart, first.parent)

        // a mesh moved under it keeps its place on the canvas
        val onCanvas = mesh.keyforms.first().positions.copyOf()
        // Rewrites the mesh's stored positions in the deformer's local space.
        DeformerCommands.moveUnder(model, mesh, first.guid, null)
        val back = model.getDeformerTransform(first.guid)!!
        // !! fails if the instance has no transform for the deformer.
        val p = back.transformLocalToCanvas(GVector2(mesh.keyforms.first().positions[0], mesh.keyforms.first().positions[1]))!!
        assertEquals(listOf(onCanvas[0], onCanvas[1]), listOf(p.x, p.y))
        // Local equals canvas minus the origin (100, 50): a canvas point (120, 80) is stored as
        // (20, 30).
        assertEquals(listOf(onCanvas[0] - 100f, onCanvas[1] - 50f), mesh.keyforms.first().positions.take(2))
    }
}
