package com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * パラメータコントローラツール 追加: a click adds a marker at the cursor to the selected parameter controller track.
 */
@NotSerializableClass
@DontObfuscate
object ToolMode_ParamCtrl_Add : AToolMode(Messages.identity("Add")) {
    override val toolGroup: AToolGroup
        get() = ToolGroup_ParamCtrl

    /**
     * Shares AppSetting.tool.paramCtrlSetting with the other modes of the group; only this panel
     * instance is its own.
     */
    override val toolPanel: CWidget by lazy { inspectorPanel(AppSetting.tool.paramCtrlSetting) }
}
