package com.telvifen.cubism.doc.model.extension.controller

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.ContextMenu
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.event.InputEvent

/** A controller made from the art path on an art mesh: dragging one of its handles with the controller tool moves the mesh; undo takes the controller out; made again, it is made anew. */
class ControllerExtensionTest {

    /**
     * A model with two art meshes and the art paths made from them; Controller by Art Path is then
     * chosen with the first art mesh alone selected.
     */
    private fun controllerFromArtPath(): Pair<CModelingDocument, CArtMeshSource> {
        val doc = CanvasPictures.openModel(400, 300, Layer("eye", 100, 50, 100, 100, Color.BLUE), Layer("mouth", 250, 150, 100, 100, Color.RED))
        val meshes = doc.modelSource.allArtMeshes.sortedBy { it.localName != "eye" }
        onUi { meshes.forEach { doc.editMode_modeling.selector.addSelected(it.id) } }
        EditorFixture.command("CMD_CREATE_ART_PATH_INDIVISUALLY")
        onUi { doc.editMode_modeling.selector.clearSelection(); doc.editMode_modeling.selector.addSelected(meshes[0].id) }
        EditorFixture.click("CMD_CONTROLLER_BY_ART_PATH")
        return doc to meshes[0]
    }

    @Test
    fun aHandleOfTheControllerMadeFromAnArtPathMovesTheMesh() {
        val (doc, mesh) = controllerFromArtPath()
        // the curve runs through the art path on the mesh, not through that of the other mesh
        val path = doc.modelSource.allArtPaths.single { it.localName == "eye" }
        val extension = onUi { mesh.findExtension<CControllerExtension>() }!!
        val curve = extension.controlCurves.single()
        assertEquals(path.defaultKeyForm.positions.size, curve.points.size)
        assertTrue(curve.points.all { it.x in 100f..200f }, "the curve lies on the eye (x 100-200), not on the mouth (x 250-350)")

        // with the controller tool a click picks the handle at the first point of the curve and a drag moves it 20 to the right, the mesh with it
        val model = doc.modelSource.currentInstance!!
        val at = curve.points.first().getPos()
        fun vertices() = onUi { model.getObject(mesh.guid)!!.currentKeyform!!.allPointRef.map { it.pos } }
        val before = vertices()
        val nearest = before.indices.minByOrNull { before[it].distance(at) }!!
        fun handleX() = onUi { extension.controlCurves.single().points.first().x }
        fun colourAt(x: Float, y: Float) = CanvasPictures.onCanvas(x, y).let { CanvasPictures.canvasPixels(it.x to it.y).single() }
        onUi { EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.toolGroupController().doClick() }
        assertEquals(0x00FF00, colourAt(at.x, at.y), "the tool shows the handle in the colour of a handle not picked")
        CanvasPictures.drag(at.x to at.y, at.x + 10f to at.y, at.x + 20f to at.y)
        assertEquals(at.x + 20f, handleX(), 1f)
        assertEquals(0xFF0000, colourAt(at.x + 20f, at.y), "the picked handle shows where it was dragged, in the colour of a picked one")
        assertEquals(before[nearest].x + 20f, vertices()[nearest].x, 1f)
        assertEquals(before[nearest].y, vertices()[nearest].y, 1f)
        // Shift adds the handle at the last point
        CanvasPictures.drag(curve.points.last().x to curve.points.last().y, mods = InputEvent.SHIFT_DOWN_MASK)
        assertEquals(2, onUi { doc.editMode_modeling.selector.selectedPoints.filterIsInstance<ControllerPointRef>().size })

        // Edit > Undo takes back the apply of the selected points, the Shift click, then the drag, one step each
        EditorFixture.click("CMD_APPLY_SELECTED_POINTS")
        repeat(2) { EditorFixture.click("CMD_UNDO") }
        assertEquals(at.x + 20f, handleX(), 1f)
        EditorFixture.click("CMD_UNDO")
        assertEquals(at.x, handleX())
        assertEquals(before, vertices())

        EditorFixture.command("CMD_UNDO")
        assertNull(onUi { mesh.findExtension<CControllerExtension>() })

        // made twice, the controller has its one curve once
        repeat(2) { EditorFixture.click("CMD_CONTROLLER_BY_ART_PATH") }
        assertEquals(1, onUi { mesh.findExtension<CControllerExtension>()!!.controlCurves.size })
    }

    @Test
    fun bindInTheMenuOfTheControllerNodeTakesTheCurvesAsTheyAreNow() {
        val (doc, mesh) = controllerFromArtPath()
        val extension = onUi { mesh.findExtension<CControllerExtension>() }!!
        val model = doc.modelSource.currentInstance!!
        val before = onUi { model.getObject(mesh.guid)!!.currentKeyform!!.allPointRef.map { it.pos } }

        // a handle moved, then Bind chosen in the menu of the controller's node: the mesh keeps its shape
        onUi {
            extension.controlCurves.single().points.first().let { it.x += 20f }
            val menu = ContextMenu()
            val selector = object : TreeSelector() { override fun update() {} }.apply { current = EditorFixture.appCtrl.completePack }
            extension.treeAccess.canShowMenu(menu, selector)
            menu.items.single { it.jMenuItem.text == "Bind" }.jMenuItem.doClick()
            extension.apply(model)
        }
        val after = onUi { model.getObject(mesh.guid)!!.currentKeyform!!.allPointRef.map { it.pos } }
        for ((b, a) in before.zip(after)) assertEquals(b.x, a.x, 0.01f)
    }

    @Test
    fun bindTakesTheMeshAsItsKeyformShowsItNotItsBaseShape() {
        val (doc, mesh) = controllerFromArtPath()
        val extension = onUi { mesh.findExtension<CControllerExtension>() }!!
        val model = doc.modelSource.currentInstance!!
        fun vertices() = onUi { model.getObject(mesh.guid)!!.currentKeyform!!.allPointRef.map { it.pos } }

        // the keyform lies 30 px right of the mesh's base shape, as a model read from a file may have it; Bind chosen in the node's menu leaves it there
        onUi { mesh.keyforms.forEach { f -> f.positions.let { p -> for (i in p.indices step 2) p[i] += 30f } } }
        val before = vertices()
        onUi {
            val menu = ContextMenu()
            val selector = object : TreeSelector() { override fun update() {} }.apply { current = EditorFixture.appCtrl.completePack }
            extension.treeAccess.canShowMenu(menu, selector)
            menu.items.single { it.jMenuItem.text == "Bind" }.jMenuItem.doClick()
            extension.apply(model)
        }
        for ((b, a) in before.zip(vertices())) assertEquals(b.x, a.x, 0.01f)
    }
}
