/*
 * Shows one texture atlas model image entry as an inspector tree node: its image's icon, a label
 * joining the image name and the entry guid, and the image itself as the only child.
 */
package com.telvifen.cubism.doc.model.texture.textureAtlas

import app.text.Messages
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon

class ModelImageEntryTreeAccess(private val entry: CTextureAtlas.ModelImageEntry) : ListTreeAccess(entry) {
    override fun getIcon(selector: TreeSelector): CIcon {
        return entry.modelImage.icon16 ?: super.getIcon(selector)
    }

    override fun getText(selector: TreeSelector): String {
        // A null entry guid still yields a label, with the text null after the slash.
        val s = entry.modelImage.name + " / " + entry.modelImageGuid?.toString()
        return s ?: Messages.translate("CUB3-0244")
    }

    override fun getChildren(selector: TreeSelector): List<Any> {
        return listOfNotNull(entry.modelImage)
    }

}
