package com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * パラメータコントローラツール 選択: a click selects the marker under the cursor, a drag moves the selected markers.
 */
@NotSerializableClass
@DontObfuscate
object ToolMode_ParamCtrl_Select : AToolMode(Messages.identity("Select")) {
    /**
     * A getter rather than a stored reference, since ToolGroup_ParamCtrl names this object both in
     * tools and as currentTool.
     */
    override val toolGroup: AToolGroup
        get() = ToolGroup_ParamCtrl

    override val toolPanel: CWidget by lazy { inspectorPanel(AppSetting.tool.paramCtrlSetting) }
}
