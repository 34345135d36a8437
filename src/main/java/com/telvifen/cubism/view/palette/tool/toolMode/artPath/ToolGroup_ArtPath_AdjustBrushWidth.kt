package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.ui.CWidget

/**
 * アートパスツール 線幅の調整: painting over the points of the art paths changes their width.
 */
@NotSerializableClass
@DontObfuscate
object ToolGroup_ArtPath_AdjustBrushWidth : ArtPathToolBase(Messages.identity("Width")) {
    /** The brush of the tool (size, level, size by pen pressure). */
    @JvmStatic
    val AdjustBrushWidthSetting: AppSetting.ArtPathSetting.BrushSetting_AdjustWidth
        get() = AppSetting.tool.artPathSetting.brushSetting_adjustWidth

    /**
     * Built once; it edits the width brush settings of AppSetting itself.
     */
    override val toolPanel: CWidget by lazy { inspectorPanel(AdjustBrushWidthSetting) }
}
