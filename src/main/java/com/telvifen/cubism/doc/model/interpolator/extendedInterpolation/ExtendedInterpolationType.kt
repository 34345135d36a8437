/*
 * Lists the extended interpolation kinds. Each constant carries a translated label, which toString
 * returns, and a useParameter flag that only ELLIPSE sets. createInterpolator maps each constant
 * to its CurveInterpolator subclass.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import app.text.Messages
import com.telvifen.serialize.SerializableClass

/**
 * 拡張補間の補間種類を表す列挙型
 */
@SerializableClass
enum class ExtendedInterpolationType(
    
    /**
     * 各列挙子に対応する表示文字列
     */
    private val text: String,
    //---------------------------------------------------------------------------------------
    /**
     * アングルパラメータを利用するかどうか
     */
    val useParameter: Boolean) {
    
    // 列挙子
    //---------------------------------------------------------------------------------------
    
    /**
     * 線形補間
     */
    LINEAR(Messages.translate("CUB3-0268"), false),
    
    /**
     * 楕円弧補間
     */
    ELLIPSE(Messages.translate("CUB3-2286"), true),
    
    /**
     * スプライン補間
     */
    SNS_CURVE(Messages.translate("CUB3-2287"), false);
    
    //---------------------------------------------------------------------------------------
    override fun toString(): String {
        // The label is translated once, when the enum class is initialized, so it does not follow
        // later language changes.
        return text
    }
    
    //---------------------------------------------------------------------------------------
    fun createInterpolator(): CurveInterpolator {
        // The when must cover every constant to compile, so a new constant needs a branch here;
        // each call returns a fresh instance that holds its own point state.
        return when (this){
            LINEAR -> LinearInterpolator()
            SNS_CURVE -> SnsCurveInterpolator()
            ELLIPSE -> EllipseInterpolator()
        }
    }
}
