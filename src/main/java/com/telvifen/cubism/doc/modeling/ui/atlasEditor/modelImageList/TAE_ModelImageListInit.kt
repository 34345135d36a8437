/*
 * Zero-argument function that calls initGui, when invoked, on the list it was built with.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.modelImageList

class TAE_ModelImageListInit(private val list: TAE_ModelImageList) :
    Function0<Unit> {
    override fun invoke() {
        list.initGui()
    }
}
