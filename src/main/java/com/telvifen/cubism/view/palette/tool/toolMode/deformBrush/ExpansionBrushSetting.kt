/*
 * Holds the expansion brush's six settings. Each is loaded once from UUConfig at construction
 * under an ExpansionBrushSetting key, and its setter saves it back. The float setters run the
 * value through a clamp before storing it, and UUConfig.set saves the clamped field, not the raw
 * value; the shape and the pressure flag are stored unchanged. The level defaults to 0.1, lower
 * than the 0.5 of the other brush settings here.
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
 * The settings of the expansion brush, which spreads the points under it away from its centre.
 * The values are kept in the configuration under "AppSetting.tool.ExpansionBrushSetting".
 */
@InspectableClass
class ExpansionBrushSetting : ABrushSettingDefault() {

    @EnumDef(order = 100)
    override var brushShapeType: BrushShapeType = UUConfig.get("AppSetting.tool.ExpansionBrushSetting.shapeType", BrushShapeType.CIRCLE)
        set(value) {
            field = value
            UUConfig.set("AppSetting.tool.ExpansionBrushSetting.shapeType", field)
        }

    @FloatDef(order = 110)
    override var brushRotate: Float = UUConfig.get("AppSetting.tool.ExpansionBrushSetting.rotate", 0.0f)
        set(value) {
            field = clampRotate(value)
            UUConfig.set("AppSetting.tool.ExpansionBrushSetting.rotate", field)
        }

    @FloatDef(order = 120)
    override var brushSize: Float = UUConfig.get("AppSetting.tool.ExpansionBrushSetting.size", 100.0f)
        set(value) {
            field = clampSize(value)
            // Because the field is saved after clampSize, setting 20000 saves 10000 to the
            // configuration.
            UUConfig.set("AppSetting.tool.ExpansionBrushSetting.size", field)
        }

    @FloatDef(order = 130)
    override var brushHardness: Float = UUConfig.get("AppSetting.tool.ExpansionBrushSetting.hardness", 0.3f)
        set(value) {
            // Hardness runs from 0 (soft edge) to 1 (hard edge), so setting -0.2 stores 0.
            field = clampHardness(value)
            UUConfig.set("AppSetting.tool.ExpansionBrushSetting.hardness", field)
        }

    @FloatDef(order = 140)
    override var brushLevel: Float = UUConfig.get("AppSetting.tool.ExpansionBrushSetting.level", 0.1f)
        set(value) {
            field = clampLevel(value)
            UUConfig.set("AppSetting.tool.ExpansionBrushSetting.level", field)
        }

    @BooleanDef(order = 150)
    override var isChangeBrushSizeByPressure: Boolean = UUConfig.get("AppSetting.tool.ExpansionBrushSetting.sizeByPressure", false)
        set(value) {
            // A plain flag: any Boolean is valid, so it is saved without a clamp.
            field = value
            UUConfig.set("AppSetting.tool.ExpansionBrushSetting.sizeByPressure", field)
        }
}
