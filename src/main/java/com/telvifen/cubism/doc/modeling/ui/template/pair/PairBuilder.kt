package com.telvifen.cubism.doc.modeling.ui.template.pair

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource

/**
 * 同名のアートメッシュ同士を組にする: each destination art mesh is paired with the first template art
 * mesh of the same name (the id when the mesh has no name).
 */
class PairBuilder {
    fun build(template: List<CArtMeshSource>, destination: List<CArtMeshSource>): List<SimpleTemplatePair> {
        val byName = HashMap<String, CArtMeshSource>()
        for (mesh in template) {
            // putIfAbsent keeps the first template mesh of a name, and later ones of that name are
            // never paired.
            byName.putIfAbsent(mesh.nameOrIdString, mesh)
        }
        // Destinations with no match are left out. Several destinations can share one template
        // mesh.
        return destination.mapNotNull { mesh ->
            byName[mesh.nameOrIdString]?.let { SimpleTemplatePair(mesh.guid, it.guid) }
        }
    }
}
