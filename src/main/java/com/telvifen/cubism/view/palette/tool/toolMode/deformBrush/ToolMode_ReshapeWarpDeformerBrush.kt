package com.telvifen.cubism.view.palette.tool.toolMode.deformBrush

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * ワープデフォーマ整形ブラシ: a drag moves the grid points of the selected warp deformer under the brush without moving its contents.
 */
@NotSerializableClass
@DontObfuscate
object ToolMode_ReshapeWarpDeformerBrush : AToolMode(Messages.identity("Reshape Warp Deformer Brush")) {
    override val toolGroup: AToolGroup
        get() = ToolGroup_DeformBrush

    /**
     * Lazily built panel on reshapeWarpDeformerBrushSetting, a settings object separate from the
     * expansion brush's, so the two brushes keep their own values.
     */
    override val toolPanel: CWidget by lazy { inspectorPanel(AppSetting.tool.reshapeWarpDeformerBrushSetting) }
}
