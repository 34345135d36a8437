/*
 * Keeps one selection record per editable mesh and attaches each record's draw entity as a child
 * of this entity. Records are created lazily by get, and reset clears both the children and the
 * map.
 */
package com.telvifen.cubism.view.context.drawImpl

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artMesh.DrawEntity_EditableMesh
import com.telvifen.cubism.doc.model.extension.editableMesh.CEditableMeshExtension
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.entity.add

class EditableMeshSelectionEntity : GEntity("MeshEditor Mesh Selection") {
    /**
     * Keyed by the mesh passed to get, not by the record's own editableMesh, which is a separate
     * object.
     */
    val meshToSubData = HashMap<GEditableMesh2, MeshSelectionData>()

    fun reset() {
        // Children and map are cleared together so get never returns a record whose draw entity is
        // detached.
        super.children.removeAll()
        meshToSubData.clear()
    }

    // Returns the selection data for the mesh, creating it and attaching its draw entity on first use.
    operator fun get(source: CArtMeshSource, mesh: GEditableMesh2): MeshSelectionData {
        var subData = meshToSubData[mesh]
        // A later call for the same mesh returns the first record even if a different source is
        // passed.
        if (subData == null) {
            subData = MeshSelectionData(source)
            super.children.add(subData.drawEntity)
            meshToSubData[mesh] = subData
        }
        return subData
    }

    class MeshSelectionData(private val source: CArtMeshSource) {
        val drawEntity: DrawEntity_EditableMesh
        private val meshExtension: CEditableMeshExtension
        val editableMesh: GEditableMesh2

        init {
            drawEntity = DrawEntity_EditableMesh("Editing Mesh")
            val sources = source.extensions
            // The first matching extension is used; the non-null assertion throws when the source
            // has none.
            val editableMeshExtension = sources.firstNotNullOfOrNull { it as? CEditableMeshExtension }!!

            meshExtension = editableMeshExtension
            // Builds a new mesh from the extension mesh's guid rather than reusing that mesh.
            editableMesh = GEditableMesh2(meshExtension.editableMesh.meshGuid)
        }
    }
}
