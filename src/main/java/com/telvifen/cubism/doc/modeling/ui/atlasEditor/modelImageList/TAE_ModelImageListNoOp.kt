/*
 * Shared one-argument function that accepts a nullable TreeItem and does nothing.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.modelImageList

object TAE_ModelImageListNoOp :
    Function1<TAE_ModelImageList.TreeItem?, Unit> {
    override fun invoke(item: TAE_ModelImageList.TreeItem?) {
    }
}
