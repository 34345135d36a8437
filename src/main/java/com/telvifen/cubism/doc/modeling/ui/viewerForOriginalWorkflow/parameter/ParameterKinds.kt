/*
 * Maps the input type names of physics3.json to an enum, ignoring case: "angle" gives `ANGLE`, and
 * null or an unknown name gives null.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.parameter

/**
 * 物理演算の入力の種類
 */
object ParameterKinds {
    enum class ParameterKind(val jsonName: String) {
        X("X"),
        Y("Y"),
        ANGLE("Angle");
    }

    /** physics3.json の入力の Type から。知らない種類は null */
    fun fromJsonName(type: String?): ParameterKind? = ParameterKind.entries.firstOrNull { it.jsonName.equals(type, true) }
}
