/*
 * Contract for tree wrappers around model data, each giving its wrapped value and its document.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontObfuscate

@DontObfuscate
interface IPJWrapper_ModelData<T> {
    fun unwrap(): T

    val doc: CModelingDocument

    /**
     * Returns the wrapped values of selected nodes on the same document as this wrapper, in
     * selector order; other documents' nodes are skipped.
     */
    fun unwrapSelectedItemsOnDocument(selector: TreeSelector): List<T> =
            selector.accessibleNodes
                    .filterIsInstance<IPJWrapper_ModelData<*>>()
                    .filter { it.doc == this.doc }
                    .map { it.unwrap() as T }
}
