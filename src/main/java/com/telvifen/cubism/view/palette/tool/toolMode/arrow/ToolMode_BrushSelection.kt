package com.telvifen.cubism.view.palette.tool.toolMode.arrow

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * ブラシ選択ツール: painting over points selects them with a weight that falls off towards the
 * edge of the brush ([AppSetting.tool] brushSelectionSetting: shape, size, hardness, level).
 */
@NotSerializableClass
@DontObfuscate
object ToolMode_BrushSelection : AToolMode(Messages.identity("Brush Selection")) {
    /**
     * A getter avoids reading the group while either object is still being initialised.
     */
    override val toolGroup: AToolGroup
        get() = ToolGroup_BrushSelection

    /**
     * Built once, on first display. Edits go straight into the brush selection settings of
     * AppSetting.
     */
    override val toolPanel: CWidget by lazy { inspectorPanel(AppSetting.tool.brushSelectionSetting) }
}
