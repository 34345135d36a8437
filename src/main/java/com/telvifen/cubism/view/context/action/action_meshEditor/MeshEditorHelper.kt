/*
 * Rebuilds and edits art-mesh geometry for the mesh editor. Warp transforms map points between a
 * mesh's calculated form and its source, remapSourceMesh carries UVs and keyforms onto a newly
 * edited mesh, and subdivideMesh splits each triangle into a barycentric grid and rebuilds the
 * mesh from it. subdivideSelectedMeshes wraps subdivision of the selected meshes in one undoable
 * edit, then refreshes the editor. Remapping reads the old geometry from the source's first
 * editable-mesh extension, so it must build all its warps before that mesh is overwritten.
 */
package com.telvifen.cubism.view.context.action.action_meshEditor

import app.text.Messages
import com.telvifen.core.ArrayCopyHook
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artMesh.subdivision.SubdivisionUtils
import com.telvifen.cubism.doc.model.extension.editableMesh.CEditableMeshExtension
import com.telvifen.cubism.doc.model.extension.meshGenerator.warp.MeshWarpTransform
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.doc.CoordType
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.editableMesh.MeshPointRef2
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CArrayList
import com.telvifen.type.CFormGuid
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.DebugUtil
import com.telvifen.util.Profiler
import com.telvifen.util.cancel.CancelToken
import com.telvifen.util.log.AppLogger

object MeshEditorHelper {
    val instance get() = this

    //  CArtMesh の Calculated な EditableMesh
    fun createCalculatedMesh(mesh: CArtMesh, editableMesh: GEditableMesh2): MeshWarpTransform {
        val source = mesh.source
        // Maps points from the calculated form's positions to the source positions, interpolating
        // over the source triangles.
        return MeshWarpTransform(mesh.calculatedForm.positions, source.positions, source.indices, 2)
    }

    //  CArtMeshSource の EditableMesh
    fun createSourceMesh(mesh: CArtMesh, editableMesh: GEditableMesh2): MeshWarpTransform {
        val source = mesh.source
        // Uses the same triangles as createCalculatedMesh in the opposite direction: source
        // positions map to the calculated form.
        return MeshWarpTransform(source.positions, mesh.calculatedForm.positions, source.indices, 2)
    }


    fun remapSourceMesh(
        source: CArtMeshSource, // Meshのソース
        mesh: GEditableMesh2,  // source につなぐ EditableMesh
        formTransforms: Map<CFormGuid, VectorTransform>? = null, // 座標変換
        transform: VectorTransform? = null, // UVの座標変換
        cancelToken: CancelToken = CancelToken.DEFAULT,
    ) {
        //  最初の CEditableMeshExtension が source の MeshExtension
        val extension = source.extensions.mapNotNull { it as? CEditableMeshExtension }.firstOrNull()!!
        // This editable mesh still holds the old geometry; every warp below is built from it, so
        // reflectCopy(mesh) must stay after them.
        val sourceMesh = extension.editableMesh

        val positions = mesh.getGlPositions()

        Profiler.begin("gl indices")
        val indices = mesh.getGlIndices(cancelToken)
        // Profiling begins in every mode but is only ended in debug mode.
        if (DebugUtil.isDebugMode()) {
            Profiler.end("gl indices", 50L)
        }
        cancelToken.throwIfCancelled()

        // Without a supplied transform, each new point gets its UV from where it falls in the old
        // triangles, warped onto source.uvs. This reads source.uvs before they are replaced below.
        val uvTransform = transform ?: MeshWarpTransform(sourceMesh.getGlPositions(), source.uvs, sourceMesh.getGlIndices(cancelToken), 2)
        var needReset = false
        // A failed UV warp does not abort the remap: positions stand in as UVs, and needReset
        // makes the UVs reset once the source is updated.
        val uvs = try {
            uvTransform.transformFloats(positions)
        } catch (ex: Throwable) {
            AppLogger.error("Failed to remap uvs.")
            needReset = true
            positions
        }
        cancelToken.throwIfCancelled()

        for (keyform in source.keyforms) {
            // A keyform with no entry in formTransforms, or any keyform when the map is null, gets
            // its own warp from the old mesh to that keyform's positions.
            val formTransform = formTransforms?.get(keyform.guid)
                ?: MeshWarpTransform(
                    sourceMesh.getGlPositions(),
                    keyform.positions,
                    sourceMesh.getGlIndices(cancelToken),
                    2
                )
            // On failure the keyform takes the undeformed new positions, and no reset follows.
            keyform.positions = try {
                formTransform.transformFloats(positions)
            } catch (ex: Throwable) {
                AppLogger.error("Failed to remap position.")
                positions
            }
        }

        // Each array stored in source is a copy of the computed one, and each assignment is
        // preceded by ArrayCopyHook.beforeCopy().
        ArrayCopyHook.beforeCopy()
        source.uvs = uvs.copyOf()
        ArrayCopyHook.beforeCopy()
        source.positions = positions.copyOf()
        ArrayCopyHook.beforeCopy()
        source.indices = indices.copyOf()

        // Only now is the old editable mesh replaced by the edited one; it is then flagged so its
        // positions and edges are refreshed.
        sourceMesh.reflectCopy(mesh)
        sourceMesh.setPositionUpdated()
        sourceMesh.setEdgeUpdated()

        if (needReset) {
            AppLogger.warn("Reset uvs because illegal state .")
            // Runs after the new positions and indices are stored in source.
            source.handler.resetUvs()
        }

        // 必ずMeshの更新フラグを立てる
        source.setMeshUpdatedFlag__testImpl()
    }


    fun subdivideSelectedMeshes(editor: CModelingEditMode_MeshEditor) {
        // The !! throws if the editor has no edit data, before any edit begins.
        val editDataList: List<CModelingEditMode_MeshEditor.EditData> = editor.editDataList!!
        // All selected meshes are changed inside this single edit.
        val undoable = editor.beginEdit(Messages.translate("CUB3-2171"))

        editor.editDataList?.let { list ->
            list.filter { it.isSelected }.map { it.editableMesh }.forEach { editMesh ->

                val undoMesh = SimpleUndo(Messages.translate("CUB3-0527"), editMesh)
                // Each mesh's SimpleUndo is registered before subdivideMesh changes it. On undo or
                // redo, the listener flags positions as updated.
                undoMesh.addUndoRedoListener {
                    editMesh.setPositionUpdated()
                }
                undoable.addEdit(undoMesh, false)

                // With division 2, each triangle becomes 4.
                subdivideMesh(editMesh, 2)
            }

            editor.endEditDefault()

            // The meshes' shapes changed, so the selection bounds are marked dirty and parameters
            // and canvas are refreshed.
            editor.selector.boundingBox.setDirty()
            editor.completePack.updateParameter()
            editor.completePack.repaintCanvas()
        } ?: AppLogger.error("editDataList is null")
    }

    /**
     * Pairs a generated point with its index in dividedPositions. Equality compares only the
     * vector.
     */
    class TmpVector(val vector: GVector2, var index: Int) {
        // indexが異なってもよいようにしたい
        override fun equals(other: Any?): Boolean {
            if (other !is TmpVector) return false;
            return this.vector == other.vector
        }
    }

    /**
     * Cuts every triangle into division² smaller ones. Each triangle gets its own grid of points,
     * then points that compare equal are merged so neighbouring triangles can share vertices.
     */
    fun subdivideMesh(editableMesh: GEditableMesh2, division: Int) {
        val positions = editableMesh.getGlPositions()
        val indices = editableMesh.getGlIndices()

        val subdividedPointIndices = CArrayList<Int>()
        val dividedPositions = CArrayList<GVector2>()

        // Indices are read as triples, one per triangle, and positions as x,y pairs, so vertex i
        // is at positions[2i] and positions[2i+1].
        val triangleCount: Int = indices.size / 3
        for (triIndex in 0 until triangleCount) {
            val a: GVector2 = GVector2(positions[indices[3 * triIndex + 0] * 2 + 0], positions[indices[3 * triIndex + 0] * 2 + 1])
            val b: GVector2 = GVector2(positions[indices[3 * triIndex + 1] * 2 + 0], positions[indices[3 * triIndex + 1] * 2 + 1])
            val c: GVector2 = GVector2(positions[indices[3 * triIndex + 2] * 2 + 0], positions[indices[3 * triIndex + 2] * 2 + 1])

            // Grid indices below are local to this triangle and are shifted by pointOffset, the
            // count of points generated so far.
            val pointOffset = dividedPositions.size
            // Triangle points
            for(u in 0..division) {
                for (v in 0..division) {
                    // u, v and w are barycentric weights over a, b and c that sum to division.
                    // Skipping negative w leaves (division+1)(division+2)/2 points: for division
                    // 2, 6 points in the order (0,0),(0,1),(0,2),(1,0),(1,1),(2,0).
                    val w = division - u - v
                    if (w < 0) continue

                    val splitPos = (a * (u.toFloat() / division) + b * (v.toFloat() / division) + c * (w.toFloat() / division))

                    dividedPositions.add(splitPos)
                }
            }

            // fill
            for(u in 0 until division) {
                for (v in 0 until division - u) {
                    // Builds upward triangles (u,v),(u,v+1),(u+1,v); point00 + 1 is the v+1
                    // neighbour because v is the inner loop. There are division(division+1)/2 of
                    // them, 3 for division 2.
                    val point00 = SubdivisionUtils.pointIndex(division, u, v)
                    addTriangle(subdividedPointIndices, pointOffset, point00, point00 + 1, SubdivisionUtils.pointIndex(division, u + 1, v))
                }
            }

            // extend
            for(u in 0 .. division - 2) {
                for(v in 0 .. division - u - 2) {
                    // Fills the inverted gaps, taking rightPoint − 1 as (u+1,v). There are
                    // division(division−1)/2 of them, so for division 2 there is 1, making 4
                    // triangles in total.
                    val leftPoint = SubdivisionUtils.pointIndex(division, u, v + 1)
                    val rightPoint = SubdivisionUtils.pointIndex(division, u + 1, v + 1)
                    addTriangle(subdividedPointIndices, pointOffset, leftPoint, rightPoint, rightPoint - 1)
                }
            }
        }

        // Merge same points
        val merged = ArrayList<TmpVector>()
        val dividedPoints = dividedPositions
            .mapIndexed { index, gVector2 -> TmpVector(gVector2, index) }
        val newIndices = HashMap<Int, Int>()
        // Each point does a linear search over the kept points, so merging is quadratic. A
        // duplicate reuses the merged index of its first occurrence.
        for(orgPoint in dividedPoints) {
            val sameVector = merged.firstOrNull { it.vector == orgPoint.vector }
            if(sameVector == null) {
                merged.add(orgPoint)
                newIndices[orgPoint.index] = merged.size - 1
            } else {
                newIndices[orgPoint.index] = newIndices[sameVector.index]!!
            }
        }
        val positions2 = ArrayList<Float>()
        merged.forEach { tmp ->
            positions2.addAll(listOf(tmp.vector.x, tmp.vector.y))
        }
        // Rewrites each triangle index to its merged index. The !! holds because every generated
        // index got an entry above.
        val indices2 = subdividedPointIndices.map { newIndices[it]!! }

        // Old points and edges are cleared before the mesh is rebuilt from the merged arrays in GL
        // coordinates.
        editableMesh.removeAllPoints()
        editableMesh.removeAllEdges()
        assert(indices2.all { it < merged.size })
        editableMesh.initByIndices(positions2.toFloatArray(), indices2.toIntArray(), CoordType.glCoord())
        editableMesh.setPositionUpdated()
        editableMesh.setEdgeUpdated()

    }

    /**
     * Appends one triangle's three local indices, shifted by that triangle's offset.
     */
    private fun addTriangle(list: CArrayList<Int>, `point offset`: Int, ab: Int, bc: Int, ca: Int) {
        list.add(`point offset` + ab)
        list.add(`point offset` + bc)
        list.add(`point offset` + ca)
    }

    fun findPointRef(ref: IPointRef, mesh: GEditableMesh2): MeshPointRef2? {
        // Matches by index only. It returns null when ref is not a MeshPointRef2 or no point has
        // that index, and each allPointRef entry is cast to MeshPointRef2.
        val result = (ref as? MeshPointRef2)?.let { pointRefToFind ->
            mesh.allPointRef.firstOrNull { pointRef -> (pointRef as MeshPointRef2).index == pointRefToFind.index }?.let { it as MeshPointRef2 }
        }
        if(result == null) AppLogger.info("pointRef not found")
        return result
    }

    /** Leaves the mesh editor without applying its edits. */
    fun cancel(editor: CModelingEditMode_MeshEditor) = editor.editCancel(CEAppCtrl.getInstance())
}
