/*
 * Inspector tree node for the warp deformer setting, shown with a fixed label from
 * Messages.identity.
 */
package com.telvifen.cubism.setting

import app.text.Messages
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * Only the setting is passed to TreeAccess, with no accessor name.
 */
class WarpDeformerSettingTreeAccess internal constructor(deformer: AppSetting.WarpDeformer) : TreeAccess(deformer) {
    override fun getText(selector: TreeSelector): String = Messages.instance.identity("ワープデフォーマ設定")
}
