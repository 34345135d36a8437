/*
 * Supplies the parameter-controller track sources of one scene, along with their calculation order
 * and a lookup by track guid. It and ParamCtrlSceneHost reference each other:
 * instanceProviderForCalculation returns the host, and the host's sourceProvider returns the
 * provider.
 */
package com.telvifen.cubism.doc.animation.paramCtrl.scene

import com.telvifen.cubism.doc.ACEditMode
import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlCalculationOrderSet
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CSceneGuid
import com.telvifen.type.CTrackGuid

@SerializableClass
interface IParamCtrlTrackSourceProvider {
    /** パラメータコントローラトラックデータの計算順 */
    val paramCtrlCalculationOrderSet: ParamCtrlCalculationOrderSet

    /** このソースプロバイダからサポートする全てのトラックソース */
    val allParamCtrlTrackSource: List<IParamCtrlSupportedTrackSource>

    /**
     * 対象のトラックガイドを持っているトラックソースを取得します
     *
     * @param trackGuid : 対象
     * @return 存在しなければ null
     */
    fun getParamCtrlTrackSource(trackGuid: CTrackGuid): IParamCtrlSupportedTrackSource?

    /// その他情報
    val instanceProviderForCalculation: ParamCtrlSceneHost

    val providerGuid: CSceneGuid

    /**
     * Nullable, so callers must handle a provider that has no edit mode.
     */
    val editMode: ACEditMode?
}
