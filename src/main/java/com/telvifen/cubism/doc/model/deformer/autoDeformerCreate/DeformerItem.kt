package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.cubism.doc.model.deformer.ACDeformerSource

/**
 * Tree entry for a deformer (a warp or rotation deformer the auto-creation proposes or reuses).
 */
class DeformerItem(val value: ACDeformerSource) : TreeNodeData {
    /** The deformer's source (same as [value]). */
    val source: ACDeformerSource get() = value

    override val name: String
        get() = value.nameOrIdString

    /**
     * The guid of an existing deformer, so the entry can be linked to it; target items have none.
     */
    override val controllableGuid
        get() = value.guid
}
