/*
 * Inspector tree node for an atlas list. It shows a texture icon and a translated label, and its
 * children are the list's atlases.
 */
package com.telvifen.cubism.doc.model.texture

import app.text.Messages
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon

/**
 * アトラスの一覧のノード。子はアトラス。
 */
class TextureAtlasListTreeAccess(private val list: TextureAtlasList) : ListTreeAccess(list) {
    override fun getIcon(selector: TreeSelector): CIcon = CIcon.textureIcon()

    /**
     * The label comes from a fixed message key, so every atlas list shows the same text.
     */
    override fun getText(selector: TreeSelector): String = Messages.translate("CUB3-0310")

    override fun getChildren(selector: TreeSelector): List<Any> = list.textureAtlases
}
