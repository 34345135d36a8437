/*
 * Attribute row for parameter-control attributes that shows the value on a slider with zero
 * decimal places, ranging from 0 to 100. The row's name is set to the group's default attribute
 * name. update reads the float value at the current frame, passes it through
 * MathUtil.roundToDigits with 3, scales it by 100 and pushes it to the slider. It skips all of
 * this while playback suppresses updates, or when the row is outside the draw area or not showing.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_ParamCtrlGroups
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineGuiUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineManager
import com.telvifen.cubism.view.palette.timeline.insidePanel.effect.EffectRowEditPanel
import com.telvifen.util.MathUtil

/**
 * パラメータ制御用のアトリビュート用の行パネルクラス
 *
 */
class ParamCtrlAttributeRowPanel(attr: ICMvAttr, parentRowEditPanel: EffectRowEditPanel) :
    AttributeRowPanel(attr, parentRowEditPanel) {

    init {
        // スライダを整数で扱いたい
        val floatField = slidableFloat
        // Zero decimal places with the 0 to 100 range make the slider step in whole numbers.
        floatField.setKeta(0)
        floatField.setMin(0f)
        floatField.setMax(100f)

        this.attrNameLabel.setToolTipText(attr.name)//tooltipのせっと
    }

    // ラベル名変更用
    override fun setAttrName() {
        this.getAttr().setName(CMvEffect_ParamCtrlGroups.getDefaultAttrName())

    }

    override fun update() {


        if (TimelineManager.getController().isPlaying() && TimelineManager.isUpdateSuppressed()) {
            return
        }

        if (!this.isGUIInDrawArea) {//GUIがエリア外にいたら実行しない
            return
        }

        if (!this.isShowing) {
            return
        }

        val frame = TimelineManager.getCurrentFrame()

        //valueの設定。
        val valueSeq = (this.getAttr() as CMvAttrF).valueData

        val floatField = slidableFloat
        // The attribute must be a CMvAttrF, and valueSeq!! throws if it has no value data.
        TimelineGuiUtils.setSliderValue(
            floatField,
            100 * MathUtil.roundToDigits(valueSeq!!.getDoubleValue(frame), 3).toFloat()
        )

        updateSelectedColor()
    }
}
