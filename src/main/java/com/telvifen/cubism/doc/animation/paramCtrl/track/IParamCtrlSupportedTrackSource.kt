/*
 * Describes a track whose model can be driven by parameter controllers. It exposes the model's
 * parameters, controller groups with their effect, canvas size and origin, source file, and art
 * mesh and deformer structure. It can also create a calculation instance for recovery. The nested
 * utility object only forwards to the helpers of the two parent interfaces, so implementations can
 * call these helpers through this type.
 */
package com.telvifen.cubism.doc.animation.paramCtrl.track

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_ParamCtrlGroups
import com.telvifen.cubism.doc.animation.movie.track.resource.ResourceCacheInfo
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupSet
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.ParameterBookmarkTrackAdapter
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.IXmlSerializable_postProcess
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.XmlReader
import com.telvifen.type.CSize
import com.telvifen.type.CTrackGuid
import java.io.File
import org.jdom.Element

/**
 * Implementations must also satisfy IParameterBookmarkHolder and IXmlSerializable_postProcess.
 * keyParam, which ParamCtrlTrackingFilter reads from a source, is not declared in this interface.
 */
@SerializableClass
interface IParamCtrlSupportedTrackSource : IParameterBookmarkHolder, IXmlSerializable_postProcess {

    /** 復元用の計算インスタンスを生成する */
    fun createInstanceForRecovery(): ParamCtrlTrackInstance

    /** リソースキャッシュ情報 */
    val resourceCacheInfo: ResourceCacheInfo


    /** 既に生成されている effect を取得する(生成されていない場合 null) */
    val paramCtrlGrpEffect: CMvEffect_ParamCtrlGroups?
    /** effect を取得(無ければ生成して返す) */
    fun getOrAddParamCtrlGrpEffect(): CMvEffect_ParamCtrlGroups
    /** effect のアトリビュートを初期化 */
    fun resetAttrParamCtrlGroup()

    /** パラメータコントローラグループのセット */
    val paramCtrlGrpSet: ParamCtrlGroupSet


    /** パラメータデータのセット */
    val parameterSourceSet: CParameterSourceSet

    /** モデルキャンバスサイズ */
    val modelCanvasSize: CSize
    /** 原点位置(モデルキャンバスにおける原点オフセット) */
    val modelOrigin: GVector2

    /** モデルファイルパス */
    val modelSourceFile: File?
    /** モデルリソースファイルパスが存在するか */
    fun isResourceFileExists(): Boolean


    /** 描画要素 ID のリスト */
    val artMeshIdList: List<CDrawableId>
    /** 対象の描画要素インデックス(頂点バッファインデックス) */
    fun getArtMeshIndices(id: CDrawableId): IntArray
    /** 対象のアートメッシュの名前 */
    fun getArtMeshName(id: CDrawableId): String

    /** 対象(パラメータ制御可能要素)のキーフォームを定義するパラメータの ID リスト */
    fun getKeyformParameterIdList(id: CParameterControllableId): List<CParameterId>
    /** 対象(描画要素)に関係するパラメータ制御可能要素のIDリストを取得します */
    fun getRelatedObjectIdList(id: CDrawableId): List<CParameterControllableId>
    /**
     * 対象の親にあたる変形器を返します
     * 親が存在しない場合は null を返します
     */
    fun getParentDeformerId(id: CParameterControllableId): CDeformerId?


    /** ユーティリティ関数など */
    object ParamCtrlTrackSourceUtils {
        // Returns whatever the bookmark holder helper derives from the source; no track guid is
        // stored here.
        fun getTrackGuid(source: IParamCtrlSupportedTrackSource): CTrackGuid {
            return IParameterBookmarkHolder.ParameterBookmarkHolderUtils.getTrackGuid(source)
        }

        // The adapter comes from the same bookmark holder helper that getTrackGuid uses.
        fun getBookmarkAdapter(source: IParamCtrlSupportedTrackSource): ParameterBookmarkTrackAdapter {
            return IParameterBookmarkHolder.ParameterBookmarkHolderUtils.getBookmarkAdapter(source)
        }


        // Passes the element and reader unchanged to the shared XML post-process helper, with the
        // source as the object being processed.
        fun postProcess(e: IParamCtrlSupportedTrackSource, element: Element, reader: XmlReader){
            IXmlSerializable_postProcess.XmlPostProcessUtils.postProcess(e, element, reader)
        }
    }
}
