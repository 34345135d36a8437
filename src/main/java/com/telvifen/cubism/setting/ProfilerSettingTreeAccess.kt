/*
 * Inspector tree node for the profiler developer setting, labelled with translated text.
 */
package com.telvifen.cubism.setting

import app.text.Messages
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

class ProfilerSettingTreeAccess internal constructor(setting: AppSetting.DeveloperSetting.ProfilerSetting) : TreeAccess(setting) {
    /**
     * The label comes from Messages.translate with a key rather than from literal text.
     */
    override fun getText(selector: TreeSelector): String = Messages.instance.translate("CUB3-0438")
}
