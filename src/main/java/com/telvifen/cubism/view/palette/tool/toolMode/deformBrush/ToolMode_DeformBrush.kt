package com.telvifen.cubism.view.palette.tool.toolMode.deformBrush

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * 変形ブラシ: a drag moves the points of the selected objects under the brush with it, weighted by the brush.
 */
@NotSerializableClass
@DontObfuscate
object ToolMode_DeformBrush : AToolMode(Messages.identity("Deform Brush")) {
    override val toolGroup: AToolGroup
        get() = ToolGroup_DeformBrush

    /**
     * Built on first read, so the inspector over AppSetting.tool.deformBrushSetting is only
     * created when the panel is first asked for.
     */
    override val toolPanel: CWidget by lazy { inspectorPanel(AppSetting.tool.deformBrushSetting) }
}
