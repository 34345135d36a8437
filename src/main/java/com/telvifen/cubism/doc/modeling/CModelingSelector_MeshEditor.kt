package com.telvifen.cubism.doc.modeling

import com.telvifen.doc.selection.Dirtyable
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.ISelection
import com.telvifen.doc.selection.ISelector
import com.telvifen.doc.selection.Resettable
import com.telvifen.graphics3d.editableMesh.GEditableMeshSelection
import com.telvifen.graphics3d.editableMesh.MeshPointRef2
import com.telvifen.graphics3d.type.GRectF

/**
 * Selector of the mesh editor: the selections of the edited meshes ([GEditableMeshSelection]) with
 * the mesh points selected on them.
 */
class CModelingSelector_MeshEditor : ISelector {

    private val selectedList = ArrayList<GEditableMeshSelection>()

    override var hoveringObject: ISelection? = null

    /** Bounds of the selected points (of every point of the selected meshes when none is). */
    override val boundingBox = MeshBoundingBox()

    override fun getSelectedCount(): Int = selectedList.size

    override fun getSelected(): List<GEditableMeshSelection> = selectedList

    /** The selected points of all selected meshes. */
    val selectedPoints: List<IPointRef>
        get() = selectedList.flatMap { it.pointSelector.selectedPoints }

    override fun select(obj: ISelection, isShiftDown: Boolean) {
        if (isShiftDown) {
            if (isSelected(obj)) removeSelected(obj) else addSelected(obj)
        } else {
            clearSelection()
            addSelected(obj)
        }
    }

    override fun addSelected(`object`: ISelection, index: Int) {
        val s = `object` as? GEditableMeshSelection ?: throw IllegalArgumentException("not a mesh selection : $`object`")
        selectedList.remove(s)
        if (index < 0 || index > selectedList.size) selectedList.add(s) else selectedList.add(index, s)
        boundingBox.setDirty()
    }

    fun removeSelected(selection: ISelection) {
        selection.clearSubSelection()
        if (selectedList.remove(selection)) boundingBox.setDirty()
    }

    override fun clearHoveringObject() {
        hoveringObject = null
    }

    override fun clearSubSelection() {
        selectedList.forEach { it.clearSubSelection() }
        boundingBox.setDirty()
    }

    override fun clearSelection() {
        selectedList.forEach { it.clearSubSelection() }
        selectedList.clear()
        boundingBox.setDirty()
    }

    override fun isSelected(`object`: ISelection): Boolean = selectedList.contains(`object`)

    override fun isSelectedPoint(pt: IPointRef): Boolean = selectedList.any { it.pointSelector.isSelected(pt) }

    override fun getState(): MutableList<Resettable?> = mutableListOf(object : Resettable {
        override fun reset() {
            clearSelection()
            clearHoveringObject()
        }
    })

    /**
     * The rectangle around the selected mesh points, worked out again after [setDirty].
     */
    inner class MeshBoundingBox : Dirtyable {
        private var cached: GRectF? = null
        private var dirty = true

        /** The bounds, or null when nothing is selected. */
        val bounds: GRectF?
            get() {
                if (dirty) {
                    cached = computeBounds()
                    dirty = false
                }
                return cached
            }

        private fun computeBounds(): GRectF? {
            val points = selectedPoints.ifEmpty {
                selectedList.flatMap { s -> s.handler.mesh.allPointRef }
            }.filterIsInstance<MeshPointRef2>().map { it.pos }
            if (points.isEmpty()) return null
            val minX = points.minOf { it.x }
            val minY = points.minOf { it.y }
            return GRectF(minX, minY, points.maxOf { it.x } - minX, points.maxOf { it.y } - minY)
        }

        override fun isAvailable(): Boolean = bounds != null

        override fun setDirty() {
            dirty = true
        }
    }
}
