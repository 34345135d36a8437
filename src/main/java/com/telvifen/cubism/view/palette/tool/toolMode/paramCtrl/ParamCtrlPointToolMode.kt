package com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * パラメータコントローラツール ポイント: edits the points of the parameter controllers (the positions their markers move between).
 */
@NotSerializableClass
@DontObfuscate
object ParamCtrlPointToolMode : AToolMode(Messages.identity("Point")) {
    override val toolGroup: AToolGroup
        get() = ToolGroup_ParamCtrl

    /**
     * Each mode of the group builds its own panel, but all of them edit the same
     * AppSetting.tool.paramCtrlSetting values.
     */
    override val toolPanel: CWidget by lazy { inspectorPanel(AppSetting.tool.paramCtrlSetting) }
}
