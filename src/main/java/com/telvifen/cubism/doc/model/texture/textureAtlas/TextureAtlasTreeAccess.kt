/*
 * Gives the inspector tree the label and children of one texture atlas node; the atlas's model
 * image entries become its children.
 */
package com.telvifen.cubism.doc.model.texture.textureAtlas

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CTextureAtlasGuid

class TextureAtlasTreeAccess(private val atlas: CTextureAtlas) : ListTreeAccess(atlas) {

    override fun getText(selector: TreeSelector): String {
        // The atlas must carry a real guid before it is labelled; with assertions on, a null guid
        // fails here.
        assert(atlas.guid != CTextureAtlasGuid.nullGuid())
        return atlas.name + Messages.translate("CUB3-0321")
    }

    override fun getChildren(selector: TreeSelector): List<Any> {
        // In developer mode and in user mode alike, the children are the atlas's modelImages list
        // itself.
        if (AppSetting.isUserMode_developer) {
            //開発者モード
            return atlas.modelImages
        } else {
            //ユーザーモード
            return atlas.modelImages
        }
    }

}
