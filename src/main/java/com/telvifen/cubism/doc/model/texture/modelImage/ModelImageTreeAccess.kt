/*
 * Gives the inspector tree the icon, label and two children of one model image node; the icon
 * falls back to the base class's when icon16 is null.
 */
package com.telvifen.cubism.doc.model.texture.modelImage

import app.text.Messages
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CArrayList
import com.telvifen.type.CIcon
import com.telvifen.type.CModelImageGuid

class ModelImageTreeAccess(private val modelImage: CModelImage) : ListTreeAccess(modelImage) {
    override fun getIcon(selector: TreeSelector): CIcon {
        return modelImage.icon16 ?: super.getIcon(selector)
    }

    override fun getText(selector: TreeSelector): String {
        // The image must carry a real guid before it is labelled; with assertions on, a null guid
        // fails here.
        assert(modelImage.guid != CModelImageGuid.nullGuid())
        return modelImage.name + Messages.translate("CUB3-0317")
    }

    override fun getChildren(selector: TreeSelector): List<Any> {
        val list = CArrayList<Any>()
        // The children are fixed: inputFilter first, then inputFilterEnv.
        list.add(modelImage.inputFilter)
        list.add(modelImage.inputFilterEnv)

        return list
    }

}
