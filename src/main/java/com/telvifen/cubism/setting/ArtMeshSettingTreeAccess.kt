/*
 * Inspector tree list node for the ArtMesh setting; it lists three labelled sub-settings:
 * selection display, the subdivision GUI setting and the mesh editor.
 */
package com.telvifen.cubism.setting

import app.text.Messages
import com.telvifen.cubism.doc.model.drawable.artMesh.DrawEntity_ArtMesh_Selection
import com.telvifen.cubism.doc.model.drawable.artMesh.subdivision.SubDivisionDef
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

class ArtMeshSettingTreeAccess internal constructor(mesh: AppSetting.ArtMesh, accessorName: String) : ListTreeAccess(mesh, accessorName) {

    override fun getChildren(selector: TreeSelector): List<*> {
        // Each child is a Pair of a Messages label and its setting object. The second label comes
        // from translate with a key, and the other two come from identity. No entry is null, so
        // listOfNotNull keeps all three.
        return listOfNotNull(
            Pair(Messages.instance.identity("ArtMesh選択表示設定"), DrawEntity_ArtMesh_Selection.SelectionDisplaySetting.instance),
            Pair(Messages.instance.translate("CUB3-0462"), SubDivisionDef.GuiSetting),
            Pair(Messages.instance.identity("メッシュ編集設定"), AppSetting.ArtMesh.meshEditor)
        )
    }
}
