package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import java.lang.ref.WeakReference

/**
 * The art meshes of the last copy of the modeling mode (held weakly, so that a closed model is
 * not kept).
 */
object CopiedArtMeshes {
    /**
     * Weak references: an entry reads null once its mesh has been collected.
     */
    private var copied: List<WeakReference<CArtMeshSource>> = emptyList()

    /** The last copy took [artMeshes]. */
    fun update(artMeshes: List<CArtMeshSource>) {
        // Replaces the previous copy rather than adding to it; an empty list clears it.
        copied = artMeshes.map { WeakReference(it) }
    }
}
