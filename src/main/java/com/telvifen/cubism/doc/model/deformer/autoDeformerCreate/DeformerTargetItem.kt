package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

/**
 * Tree entry for a deformer the auto-creation will build for [target] (for
 * [DeformerTarget.NOTHING], the root: the art meshes under it are left where they are).
 */
class DeformerTargetItem(val target: DeformerTarget) : TreeNodeData {
    override val name: String
        get() = target.label

    /**
     * Always null, because this entry has no existing deformer to control.
     */
    override val controllableGuid = null
}
