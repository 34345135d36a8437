/*
 * Decides whether a given attribute should be shown as tracked by a parameter controller. The
 * feature must be enabled in both the timeline state and the animation settings. The attribute's
 * track must be a parameter-controller source. Finally, some controller group with a target
 * assessor must control a parameter whose Live2D attribute id matches an attribute carrying the
 * given attribute's guid.
 */
package com.telvifen.cubism.doc.animation.paramCtrl.track

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.type.Guid

/**
 * キャンバスからトラッキングするトラックの抽出を行うもの
 */
object ParamCtrlTrackingFilter {

    fun isTrackedByParamCtrl(attr: ICMvAttr): Boolean {
        // Any attribute other than CMvAttrF is never reported as tracked.
        val attrF = attr as? CMvAttrF ?: return false

        val timelineState = TimelineState.isParamCtrlEnabled()
        val appSetting = AppSetting.animation
        val isEnable = timelineState && appSetting.isShowParamCtrlTargetTracking
        if (!isEnable) {
            return false
        }

        val source = attrF.get_track() as? IParamCtrlSupportedTrackSource ?: return false

        // パラメータアトリビュートのリストを取得します
        val keyParam = source.keyParam
        val paramAttrList = keyParam?.attrList ?: return false

        // コントロールパラメータに対応するアトリビュートの Guid を集めます
        val paramCtrlGrpSet = source.paramCtrlGrpSet
        val isTrackedObjectExistsList = ArrayList<Guid>()
        for (attrGrp in paramCtrlGrpSet.paramCtrlMarkerList) {
            // Groups without a target assessor are skipped, so their control parameters never
            // count as tracked.
            val target = attrGrp.paramCtrlTargetAssessor ?: continue

            val param_attr_ids = attrGrp.controlParamIds.map {
                // Live2D パラメータアトリビュート ID
                CAttrId(CMvEffect_Live2DParameter.getAttrIdPrefix() + it)
            }
            for (param_attr_id in param_attr_ids) {
                // 存在するアトリビュートなら、トラッキングされるものとして追加
                for (paramAttr in paramAttrList) {
                    if (param_attr_id == paramAttr.id) {
                        // 同じ Guid は追加しない
                        val attrGuid = paramAttr.guid ?: break
                        if (!isTrackedObjectExistsList.contains(attrGuid)) {
                            isTrackedObjectExistsList.add(attrGuid)
                        }
                        break
                    }
                }
            }
        }
        // The guids of every matching attribute are collected first; only then is the given
        // attribute's guid tested against the whole set.
        return isTrackedObjectExistsList.contains(attrF.guid)
    }
}
