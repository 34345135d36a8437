/*
 * Inspector tree node for the JoeSetting developer setting, shown with a fixed label from
 * Messages.identity.
 */
package com.telvifen.cubism.setting

import app.text.Messages
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * No accessor name is passed, so only the setting reaches the TreeAccess constructor.
 */
class JoeSettingTreeAccess internal constructor(setting: AppSetting.DeveloperSetting.JoeSetting) : TreeAccess(setting) {
    override fun getText(selector: TreeSelector): String = Messages.instance.identity("Sam設定")
}
