/*
 * Root inspector tree node for the app settings: it shows the setting icon and lists the top-level
 * setting groups as its children.
 */
package com.telvifen.cubism.setting

import app.text.Messages
import icon.IconProvider
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon

class AppSettingTreeAccess internal constructor(appSetting: AppSetting, accessorName: String) : ListTreeAccess(appSetting, accessorName) {
    /**
     * The same icon is returned whatever the selector is.
     */
    override fun getIcon(selector: TreeSelector): CIcon {
        return IconProvider.settingIcon()
    }

    override fun getChildren(selector: TreeSelector): List<*> {
        // Most entries are the AppSetting group objects themselves; only the ArtMesh and deformer
        // groups are wrapped in a Pair with a Messages label first. The entries come back in this
        // fixed order.
        return listOf(
            AppSetting.draw,
            Pair(Messages.instance.identity("ArtMesh設定"), AppSetting.artMesh),
            Pair(Messages.instance.identity("デフォーマ設定"), AppSetting.deformer),
            AppSetting.tool,
            AppSetting.glue,
            AppSetting.gui,
            AppSetting.canvas,
            AppSetting.developer,
            AppSetting.animation
        )
    }
}
