package com.telvifen.cubism.view.palette.tool.toolMode

import com.telvifen.type.CColor

/**
 * A brush setting with the default values; a brush overrides (and keeps) only the values it
 * uses.
 */
abstract class ABrushSettingDefault : IBrushSetting {
    /**
     * These defaults are neither clamped nor stored; a subclass that persists a value overrides
     * its property.
     */
    override var brushShapeType: BrushShapeType = BrushPresets.Defaults.brushShape
    override var brushRotate: Float = 0f
    override var brushSize: Float = 100f
    override var brushHardness: Float = 0.3f
    override var brushLevel: Float = 1f
    override var isChangeBrushSizeByPressure: Boolean = false
    override var selectionColor: CColor = BrushPresets.Defaults.color
}
