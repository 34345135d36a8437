/*
 * Holds the element names used to read and write physics preset XML; readPreset expects the root
 * element to be named physicsTag.
 */
package com.telvifen.cubism.appCtrlImpl.ui.physicsPreset

object PresetXmlNames {

    val physicsTag = "physics"
    val presetTag = "preset"
    val groupTag = "group"
    val itemTag = "item"
    val nameTag = "name"
    val valueTag = "value"

    val inputTag = "input"
    val outputTag = "output"
    val physicsModelTag = "physics_model"

    val sourceTag = "source"

    val weightTag = "weight"

    val typeTag = "type"
    val reflectTag = "reflect"
    val destinationTag = "destination"

    val indexTag = "index"
    val scaleTag = "scale"
    /**
     * Same string as weightTag, and likewise the other vertex tags match their plain counterparts,
     * so each pair cannot be told apart by string alone.
     */
    val vertexWeightTag = "weight"
    val vertexTypeTag = "type"
    val vertexReflectTag = "reflect"
    val vertexIndexTag = "index"

    val positionXTag = "position_x"
    val positionYTag = "position_y"
    val mobilityTag = "mobility"
    val delayTag = "delay"
    val accelerationTag = "acceleration"
    val radiusTag = "radius"
    val normalizeTag = "normalize"
    val minTag = "min"
    val maxTag = "max"
    val midTag = "mid"
}
