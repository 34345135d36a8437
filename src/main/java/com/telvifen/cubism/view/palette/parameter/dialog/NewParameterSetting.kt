package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef

/**
 * 新規パラメータの設定: what the parameter palette's new parameter item asks for, edited in an
 * inspector dialog (the range and default value start as those of a new CParameterSource).
 */
@InspectableClass
class NewParameterSetting(
    @StringDef(name = "ID", order = 100)
    var id: String
) {
    /**
     * Starts as the constructor's ID; changing id later does not change name.
     */
    @StringDef(order = 101)
    var name: String = id

    /**
     * New parameters default to the range -1 to 1, with 0 as the default value.
     */
    @FloatDef(order = 200)
    var minValue: Float = -1f

    @FloatDef(order = 201)
    var maxValue: Float = 1f

    @FloatDef(order = 202)
    var defaultValue: Float = 0f

    /** 値を繰り返す (the values wrap round from the maximum to the minimum). */
    @BooleanDef(order = 300)
    var repeat: Boolean = false

    /** モーフターゲットの重みにする (in a cmo3 model). */
    @BooleanDef(order = 301)
    var morphTarget: Boolean = false
}
