/*
 * Marks an object as configured for AutoYure. It is a single-per-object extension, is excluded
 * from copy-paste, declares no fields of its own, and shows in the inspector tree as a childless
 * "AutoYure" node.
 */
package com.telvifen.cubism.doc.model.extension.autoYure

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass

/**
 * 自動揺れ（揺れのデフォーマの自動作成）を設定したオブジェクトの印。テンプレートには写さない。
 */
@SerializableClass
class CAutoYureConfigExtension : ACExtension {

    /**
     * The no-argument constructor serves deserialization; other code creates the extension with
     * its owner.
     */
    @Deprecated("for serialize")
    constructor() : super()

    constructor(owner: ACParameterControllableSource) : super(owner)

    override val isCopyPasteAvailable: Boolean
        get() = false

    override val isSingleExtensionInObject: Boolean
        get() = true

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = "AutoYure"
        override fun getChildren(selector: TreeSelector): List<Any> = emptyList()
    }
}
