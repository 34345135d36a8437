package com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * パラメータコントローラツール ライン: a drag from one marker to another connects them with a line.
 */
@NotSerializableClass
@DontObfuscate
object ToolMode_ParamCtrl_Line : AToolMode(Messages.identity("Line")) {
    override val toolGroup: AToolGroup
        get() = ToolGroup_ParamCtrl

    /**
     * Same settings as the other parameter controller modes; the lazy panel is created on first
     * read only.
     */
    override val toolPanel: CWidget by lazy { inspectorPanel(AppSetting.tool.paramCtrlSetting) }
}
