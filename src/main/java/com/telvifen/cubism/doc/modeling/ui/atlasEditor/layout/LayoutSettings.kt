package com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout

import com.telvifen.util.UUConfig

class LayoutSettings {

    // Distance between parts
    var layerMargin = 3

    // Can be rotated
    var rotateAvailable = true

    // Model uses image rectangle
    var modelImageLayout = false

    // Assigned magnification
    // 0 means automatic calculation
    // e.g. 0.5 means to reduce by half
    // 2.0 means to make it twice as large.
    var layoutScale = 0.0


    companion object {

        fun createDefault() = LayoutSettings().also {
            val s = it
            // Each value is read from UUConfig with the current field as default, and a stored
            // value of another type fails the cast.
            s.layerMargin = UUConfig.instance.get("AtlasAutoLayoutSetting.layerMargin", s.layerMargin) as Int

            s.modelImageLayout = UUConfig.instance.get("AtlasAutoLayoutSetting.isModelImageLayout", s.modelImageLayout) as Boolean

            // 0.0 keeps automatic scaling; any positive value sets both the final scale and the
            // bounds limits.
            s.layoutScale = UUConfig.instance.get("AtlasAutoLayoutSetting.layoutScale", s.layoutScale) as Double

            s.rotateAvailable = UUConfig.instance.get("AtlasAutoLayoutSetting.isRotateAvailable", s.rotateAvailable) as Boolean
        }

    }
}
