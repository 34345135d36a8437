package com.telvifen.cubism.doc.animation.paramCtrl.scene

import com.telvifen.cubism.doc.animation.movie.track.TrackReference
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.type.CTrackGuid

/**
 * Supplies the live track instances, while sourceProvider supplies the serialized data behind
 * them.
 */
interface ParamCtrlSceneHost {
    /**
     * 対象のトラックガイドを持っているトラックインスタンスを取得します
     * @param trackGuid : 対象
     * @return 存在しなければ null
     */
    fun getParamCtrlTrackInstance(trackGuid: CTrackGuid): ParamCtrlTrackInstance?

    /** このホストが依存するトラックデータを提供するもの */
    val sourceProvider: IParamCtrlTrackSourceProvider

    /**
     * パラメータコントローラの参照を更新します
     *
     * @param sceneNumber 更新後のシーン番号
     * @param trackReference 対象の TrackReference
     */
    fun updateAllParamCtrlReference(sceneNumber: Int, trackReference: TrackReference)
}
