package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * アートパスツール 不透明度の調整: painting over the points of the art paths changes their opacity.
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_ArtPath_AdjustBrushOpacity : ArtPathToolBase(Messages.identity("Opacity")) {
    /** The brush of the tool (size, level, size by pen pressure). */
    @JvmStatic
    val AdjustBrushOpacitySetting: AppSetting.ArtPathSetting.BrushSetting_AdjustOpacity
        get() = AppSetting.tool.artPathSetting.brushSetting_adjustOpacity

    /**
     * Built once; it edits the opacity brush settings of AppSetting itself.
     */
    override val toolPanel: CWidget by lazy { inspectorPanel(AdjustBrushOpacitySetting) }
}
