package com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh

import com.telvifen.cubism.view.context.action.LineMeshSetting
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry
import com.telvifen.doc.CoordType
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.undo.SimpleUndo

/** Builds stroke meshes: strips of triangles along a drawn line, as wide as its weights say. */
object StrokeMeshGenerator {
    /**
     * Replaces the mesh of [entry] by a strip along [outline]: a pair of points across the line
     * at every outline point, [widths] apart, joined by two triangles per step. With [add] the
     * strip is added to the mesh (a band of another path) instead.
     */
    fun buildMesh(
        entry: SelectionGroupAction.CheckableEntry,
        outline: ArrayList<GVector2>,
        widths: ArrayList<Float>,
        setting: LineMeshSetting,
        add: Boolean = false,
    ) {
        // Fewer than two points give no strip and leave the mesh as it is, even without add.
        if (outline.size < 2) return
        // Each outline point takes four floats: left x, left y, right x, right y. Point i
        // therefore has mesh index 2i on the left and 2i+1 on the right.
        val positions = FloatArray(outline.size * 4)
        for (i in outline.indices) {
            // The end points use themselves as prev or next, so their direction is that of the
            // first or last step.
            val prev = outline[maxOf(0, i - 1)]
            val next = outline[minOf(outline.size - 1, i + 1)]
            val normal = (next - prev).normalize_new().norm_new()
            // A point with no width of its own gets setting.width.
            val half = (widths.getOrNull(i) ?: setting.width) * 0.5f
            val left = entry.toLocal(outline[i] + normal * half)
            val right = entry.toLocal(outline[i] - normal * half)
            positions[i * 4] = left.x
            positions[i * 4 + 1] = left.y
            positions[i * 4 + 2] = right.x
            positions[i * 4 + 3] = right.y
        }
        val indices = IntArray((outline.size - 1) * 6)
        for (i in 0 until outline.size - 1) {
            val l0 = i * 2
            val r0 = l0 + 1
            val l1 = l0 + 2
            val r1 = l0 + 3
            // Each step makes two triangles, (l0, r0, l1) and (r0, r1, l1). For example, step 1
            // uses points 2 to 5.
            intArrayOf(l0, r0, l1, r0, r1, l1).copyInto(indices, i * 6)
        }
        val mesh = entry.mesh()
        if (!add) {
            mesh.removeAllEdges()
            mesh.removeAllPoints()
        }
        mesh.initByIndices(positions, indices, CoordType.CANVAS)
        // With the mesh editor's mirror editing on, the strip is added again at its mirrored place.
        if (MeshSymmetry.symmetryEnabled) {
            val mirrored = positions.copyOf()
            for (i in 0 until positions.size / 2) MeshSymmetry.mirrorPoint(GVector2(positions[i * 2], positions[i * 2 + 1])).let {
                mirrored[i * 2] = it.x
                mirrored[i * 2 + 1] = it.y
            }
            mesh.initByIndices(mirrored, indices, CoordType.CANVAS)
        }
        mesh.setPositionUpdated()
        mesh.setEdgeUpdated()
    }

    /** Opens the edit of a stroke; the meshes of the checked entries are kept for its undo. */
    fun beginEdit(group: SelectionGroupAction) {
        // Without a mesh editor nothing is opened, and endEdit then does nothing either.
        val editor = group.meshEditor() ?: return
        val undo = editor.beginEdit("Stroke Mesh")
        for (entry in group.getStrokeTargets()) {
            val mesh = entry.mesh()
            // Each checked mesh gets its own undo, whose listener marks its positions and edges as
            // changed after undo or redo.
            undo += SimpleUndo("Stroke Mesh", mesh).apply {
                addUndoRedoListener {
                    mesh.setPositionUpdated()
                    mesh.setEdgeUpdated()
                }
            }
        }
    }

    /** Closes the edit of the stroke and redraws. */
    fun endEdit(group: SelectionGroupAction) {
        val editor = group.meshEditor() ?: return
        editor.endEditDefault {
            editor.selector.boundingBox.setDirty()
            editor.completePack.repaintCanvas()
        }
    }
}
