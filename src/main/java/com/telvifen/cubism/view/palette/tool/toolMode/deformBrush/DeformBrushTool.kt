package com.telvifen.cubism.view.palette.tool.toolMode.deformBrush

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * 膨張ブラシ: holding the button spreads the points of the selected objects under the brush away from its centre (with Shift towards it).
 */
@NotSerializableClass
@DontObfuscate
object DeformBrushTool : AToolMode(Messages.identity("Expansion Brush")) {
    /**
     * A getter, not a stored value, so this object and ToolGroup_DeformBrush, whose tools list
     * names it, can initialise in either order.
     */
    override val toolGroup: AToolGroup
        get() = ToolGroup_DeformBrush

    override val toolPanel: CWidget by lazy { inspectorPanel(AppSetting.tool.expansionBrushSetting) }
}
