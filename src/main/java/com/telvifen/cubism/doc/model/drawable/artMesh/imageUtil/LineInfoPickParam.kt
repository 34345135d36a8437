/*
 * Holds the thresholds for picking line strokes out of an image, plus three factory presets that
 * start from the defaults and override some fields. reflectCopy copies every field from another
 * instance, so a new field must be added there as well as to any preset that needs it.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh.imageUtil

import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.IntDef

/**
 * 画像から線画（アートパスにする線）を拾うときの条件。
 */
class LineInfoPickParam {

    /** 条件の決まった組み合わせ */
    object Preset {
        enum class Mode {
            /** 既定 */
            Default,

            /** 線だけの画像 */
            LineOnly,

            /** 塗りを含む一枚絵 */
            OnePicture
        }
    }

    /** 線とみなす濃さ（0..1、これより暗い画素を線とする） */
    @FloatDef(min = 0f, max = 1f, sliderStep = 0.01f, order = 100)
    var lineThreshold: Float = 0.5f

    /** 線とみなす不透明度（0..1） */
    @FloatDef(min = 0f, max = 1f, sliderStep = 0.01f, order = 110)
    var alphaThreshold: Float = 0.1f

    /** 拾う線の最小の長さ（ピクセル） */
    @IntDef(min = 1, max = 1000, order = 120)
    var minLineLength: Int = 10

    /** 線を単純化するときの許容誤差（ピクセル） */
    @FloatDef(min = 0f, max = 20f, sliderStep = 0.1f, order = 130)
    var simplifyTolerance: Float = 1.5f

    /** 線の太さの最大（ピクセル） */
    @FloatDef(min = 1f, max = 200f, sliderStep = 0.5f, order = 140)
    var maxLineWidth: Float = 20f

    /** [source] の値を写す */
    fun reflectCopy(source: LineInfoPickParam) {
        lineThreshold = source.lineThreshold
        alphaThreshold = source.alphaThreshold
        minLineLength = source.minLineLength
        simplifyTolerance = source.simplifyTolerance
        maxLineWidth = source.maxLineWidth
    }

    companion object {
        /**
         * Returns a fresh instance on each call, so callers may change it freely.
         */
        fun defaultParam(): LineInfoPickParam = LineInfoPickParam()

        /** 線だけの画像用: 薄い線も拾う */
        fun lineOnlyParam(): LineInfoPickParam = LineInfoPickParam().apply {
            // Only these three fields change; simplifyTolerance and maxLineWidth keep their
            // defaults.
            lineThreshold = 0.8f
            alphaThreshold = 0.05f
            minLineLength = 5
        }

        /** 一枚絵用: 濃い線だけを拾い、短い線を捨てる */
        fun onePictureParam(): LineInfoPickParam = LineInfoPickParam().apply {
            // Compared with the defaults, the darkness and opacity thresholds are stricter, the
            // minimum length is longer and simplification is looser; maxLineWidth stays at 20.
            lineThreshold = 0.3f
            alphaThreshold = 0.5f
            minLineLength = 20
            simplifyTolerance = 2.5f
        }
    }
}
