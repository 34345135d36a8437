/*
 * Lookups from art meshes to glues, each a linear filter over allGlues. A glue matches a mesh when
 * the mesh is its A or its B, whereas findGlueSource needs both ends among the given drawables.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource

/**
 * アートメッシュと接着を結び付けて探す。
 */
object GlueHelper {

    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance get() = this

    /** [artMesh] を A か B にしている接着 */
    fun glueSourcesFor(modelSource: CModelSource, artMesh: CArtMeshSource): List<CGlueSource> =
        modelSource.allGlues.filter { it.isTarget(artMesh) }

    /** [glueSourcesFor] と同じ */
    fun findGlues(modelSource: CModelSource, artMesh: CArtMeshSource): List<CGlueSource> = glueSourcesFor(modelSource, artMesh)

    /** [sources] のいずれかのアートメッシュに付いている接着 */
    fun findGlueSources(model: CModel, sources: List<ACParameterControllableSource>): List<CGlueSource> {
        // Sources that are not art meshes are ignored; with none left, the result is empty.
        val meshes = sources.filterIsInstance<CArtMeshSource>()
        return model.source.allGlues.filter { glue -> meshes.any { glue.isTarget(it) } }
    }

    /**
     * [drawables] の中の二つのアートメッシュをつなぐ接着（無ければ null）。
     */
    fun findGlueSource(model: CModel, drawables: List<ACDrawable>): CGlueSource? {
        val guids = drawables.map { it.guid }.toSet()
        // When several glues qualify, the first in allGlues order is returned. Both ends must be
        // in the set, so a single drawable matches only a glue whose A and B are the same mesh.
        return model.source.allGlues.firstOrNull { it.targetArtMeshA_guid in guids && it.targetArtMeshB_guid in guids }
    }
}
