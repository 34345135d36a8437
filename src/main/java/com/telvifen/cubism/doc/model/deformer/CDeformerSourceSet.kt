/*
 * Holds the model's deformer sources as a source set and shows them in the inspector tree; each
 * read of treeAccess builds a new DeformerSourcesTreeAccess.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.doc.model.CSourceSet
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.serialize.SerializableClass

/**
 * モデルのデフォーマの一覧。
 */
@SerializableClass
class CDeformerSourceSet : CSourceSet<ACDeformerSource>(), ICTreeAccessible {
    override val treeAccess: TreeAccess
        get() = DeformerSourcesTreeAccess(this)
}
