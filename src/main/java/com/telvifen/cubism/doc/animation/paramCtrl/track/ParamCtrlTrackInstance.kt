/*
 * Holds the per-track state needed to evaluate parameter controllers: a Jacobian calculator,
 * coordinate matrices in both directions between canvas and track, current parameters, art mesh
 * lookup and a partial model update. ParamCtrlSceneHost looks instances up by track guid, and
 * IParamCtrlSupportedTrackSource creates them for recovery. The target assessors pass them to the
 * marker position provider.
 */
package com.telvifen.cubism.doc.animation.paramCtrl.track

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Instance
import com.telvifen.cubism.doc.animation.paramCtrl.JacobianCalculator
import com.telvifen.cubism.doc.model.id.CAffecterId
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.graphics3d.type.GMatrix44

interface ParamCtrlTrackInstance {

    /** ヤコビアンの行列演算器 */
    val jacPCCalculator : JacobianCalculator

    /** 対象の操作対象トラックソース */
    val controllableTrackSource: IParamCtrlSupportedTrackSource

    /** 対象のトラックインスタンス */
    val trackInstance: ICMvTrack_Instance

    /** キャンバス座標系からトラックの局所的な画像座標系への変換行列 */
    val canvasToTrackMat: GMatrix44

    /** トラックの局所的な画像座標系からキャンバス座標系への変換行列 */
    val trackToCanvasMat: GMatrix44

    /** ヒットテスト用のオブジェクトとインデックスのペアのリスト */
    val hitTestObjectCache: List<Pair<CDrawableId, Int>>

    /** パラメータインスタンスのセット */
    val parameterSet: CParameterSet

    /** 描画要素IDに対応するメッシュ情報が保持された ArtMeshEntityを返します。　対応するものが無ければnullを返します */
    fun getArtMeshEntity(drawableId: CDrawableId): ArtMeshEntity?

    /** モデルを最小限アップデートします */
    fun minimumUpdateModel(
            paramSet: CParameterSet,
            drawableIdList: List<CDrawableId>,
            deformerIdList: List<CDeformerId>,
            affecterIdList: List<CAffecterId>
    )
}
