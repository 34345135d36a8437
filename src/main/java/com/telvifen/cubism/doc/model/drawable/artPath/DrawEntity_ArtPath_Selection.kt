/*
 * Holds process-wide switches and the colour and size settings for drawing the selected art path;
 * the two flags are read and written only through the functions below.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.type.CColor

/**
 * 選んだアートパスの表示（制御点と、線の太さなどの付加表示）の設定と切り替え。
 */
object DrawEntity_ArtPath_Selection {

    /**
     * Volatile so that a change made on one thread is seen by the thread that draws.
     */
    @Volatile
    private var showControl: Boolean = true

    @Volatile
    private var showOption: Boolean = true

    /** 制御点と曲線を描くとき true */
    fun isShowControl(): Boolean = showControl

    fun setShowControl(value: Boolean) {
        showControl = value
    }

    /** 線の太さ・不透明度などの付加表示を描くとき true */
    fun isShowOption(): Boolean = showOption

    fun setShowOption(value: Boolean) {
        showOption = value
    }

    /** 選んだアートパスの描き方 */
    object SelectionSetting {
        /**
         * order places the field among the inspector fields; these settings run from 100 to 140 in
         * steps of 10.
         */
        @ObjectDef(order = 100)
        var curveColor: CColor = CColor(0.2f, 0.5f, 1f, 0.9f)

        /**
         * The inspector slider keeps the width within 0..10 in steps of 0.01; the point size below
         * uses 0..20 in steps of 0.1.
         */
        @FloatDef(min = 0f, max = 10f, sliderStep = 0.01f, order = 110)
        var curveWidth: Float = 1f

        @ObjectDef(order = 120)
        var pointColor: CColor = CColor(0.2f, 0.5f, 1f, 1f)

        @ObjectDef(order = 130)
        var selectedPointColor: CColor = CColor(1f, 1f, 0f, 1f)

        @FloatDef(min = 0f, max = 20f, sliderStep = 0.1f, order = 140)
        var pointSize: Float = 6f
    }
}
