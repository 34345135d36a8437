/*
 * Holds the settings of the warp deformer reshape brush: shape, rotation, size, hardness, level
 * and the pressure flag. Each starts from UUConfig under a ReshapeWarpDeformerBrushSetting key
 * with its default (circle, 0, 100, 0.3, 0.5, false), and every set saves it back. The float
 * setters clamp before storing, and the stored field is what gets saved, so the configuration
 * receives the clamped value.
 */
package com.telvifen.cubism.view.palette.tool.toolMode.deformBrush

import com.telvifen.cubism.view.palette.tool.toolMode.ABrushSettingDefault
import com.telvifen.cubism.view.palette.tool.toolMode.BrushShapeType
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.EnumDef
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.InspectableClass
import com.telvifen.util.UUConfig

/**
 * The settings of the brush that reshapes the grid of a warp deformer.
 * The values are kept in the configuration under "AppSetting.tool.ReshapeWarpDeformerBrushSetting".
 */
@InspectableClass
class ReshapeWarpDeformerBrushSetting : ABrushSettingDefault() {

    @EnumDef(order = 100)
    override var brushShapeType: BrushShapeType = UUConfig.get("AppSetting.tool.ReshapeWarpDeformerBrushSetting.shapeType", BrushShapeType.CIRCLE)
        set(value) {
            field = value
            UUConfig.set("AppSetting.tool.ReshapeWarpDeformerBrushSetting.shapeType", field)
        }

    @FloatDef(order = 110)
    override var brushRotate: Float = UUConfig.get("AppSetting.tool.ReshapeWarpDeformerBrushSetting.rotate", 0.0f)
        set(value) {
            // clampRotate cuts the value off at the ends instead of wrapping it, so setting -270
            // stores -180.
            field = clampRotate(value)
            UUConfig.set("AppSetting.tool.ReshapeWarpDeformerBrushSetting.rotate", field)
        }

    @FloatDef(order = 120)
    override var brushSize: Float = UUConfig.get("AppSetting.tool.ReshapeWarpDeformerBrushSetting.size", 100.0f)
        set(value) {
            // The initializer assigns the field directly, so a size loaded from UUConfig skips
            // clampSize; a later set of 0.01 stores 0.1.
            field = clampSize(value)
            UUConfig.set("AppSetting.tool.ReshapeWarpDeformerBrushSetting.size", field)
        }

    @FloatDef(order = 130)
    override var brushHardness: Float = UUConfig.get("AppSetting.tool.ReshapeWarpDeformerBrushSetting.hardness", 0.3f)
        set(value) {
            field = clampHardness(value)
            UUConfig.set("AppSetting.tool.ReshapeWarpDeformerBrushSetting.hardness", field)
        }

    @FloatDef(order = 140)
    override var brushLevel: Float = UUConfig.get("AppSetting.tool.ReshapeWarpDeformerBrushSetting.level", 0.5f)
        set(value) {
            // Level stays within 0 to 1, so setting 2 stores 1.
            field = clampLevel(value)
            UUConfig.set("AppSetting.tool.ReshapeWarpDeformerBrushSetting.level", field)
        }

    @BooleanDef(order = 150)
    override var isChangeBrushSizeByPressure: Boolean = UUConfig.get("AppSetting.tool.ReshapeWarpDeformerBrushSetting.sizeByPressure", false)
        set(value) {
            field = value
            UUConfig.set("AppSetting.tool.ReshapeWarpDeformerBrushSetting.sizeByPressure", field)
        }
}
