/*
 * Holds the source data of an art path drawable: its GUID and ID, keyforms of control points, and
 * curve settings (closed flag, division count, algorithm, brush GUID, editor draw order). The
 * brush and the target deformer are looked up through the model source, which the second
 * constructor sets, so both read null when it is absent. createInstance builds the runtime
 * CArtPath from this source, and copyBasicSettings copies the curve settings between two art path
 * sources. After a copy, reinit rewrites each control point's owner GUID to this path's GUID.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.parts.ArtPathSelection
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CParameterControllableGuid
import com.telvifen.type.Guid

/**
 * アートパス: 制御点を結ぶ曲線に、ブラシ（[CArtPathBrush]）で描いた線。
 *
 * キーフォーム（[CArtPathForm]）は制御点を持ち、曲線は [algorithm] で制御点の間を [divNum]+1 に
 * 分けて作る。[isClosed] なら最後の点から最初の点へもつなぐ。
 */
@SerializableClass
class CArtPathSource() : ACDrawableSource() {

    @Serialize
    override var guid: CDrawableGuid = CDrawableGuid()

    @Serialize
    override var id: CDrawableId = CDrawableId()

    @Serialize
    override val keyforms: CArrayList<CArtPathForm> = CArrayList()

    /** 最初に作られたキーフォーム（すべての制御点を持つ） */
    val defaultKeyForm_2: CArtPathForm
        get() = keyforms.first()

    /**
     * The JvmName annotations keep these accessors apart from the explicit isClosed() and
     * setClosed() functions below, which would otherwise clash in JVM signatures.
     */
    @Serialize
    @get:JvmName("isClosed_")
    @set:JvmName("setClosed_")
    var isClosed: Boolean = false

    fun isClosed(): Boolean = isClosed

    /** [isClosed] と同じ */
    var closed: Boolean
        get() = isClosed
        /**
         * Renamed so that this setter does not clash with setClosed(Boolean) below.
         */
        @JvmName("setClosedValue")
        set(value) {
            isClosed = value
        }

    fun setClosed(value: Boolean) {
        isClosed = value
    }

    /** 制御点の間を分ける数 */
    @Serialize
    var divNum: Int = DEFAULT_DIV_NUM

    @Serialize
    var algorithm: LineAlgorithm = LineAlgorithm.SNS

    /** 使うブラシ（モデルのブラシの設定の中の GUID） */
    @Serialize
    var brushGuid: Guid? = null

    /** 新しい点を加えるときの描画順（エディタ用） */
    @Serialize
    private var defaultOrder_forEditor: Int = 500

    fun getDefaultOrder_forEditor(): Int = defaultOrder_forEditor

    fun setDefaultOrder_forEditor(order: Int) {
        defaultOrder_forEditor = order
    }

    /**
     * Not serialized; it is created on the first read of handler and reused for this instance
     * after that.
     */
    @DontSerialize
    @Transient
    private var _handler: ArtPathHandler? = null

    /**
     * Creates the handler on the first read and caches it in _handler.
     */
    override val handler: ArtPathHandler
        get() = _handler ?: ArtPathHandler(this).also { _handler = it }

    /** このアートパスの選択状態 */
    val selection_2: ArtPathSelection
        get() = handler.artPathSelection

    /**
     * Stores the model source through which brush and targetDeformerSource look up their values.
     */
    constructor(modelSource: CModelSource) : this() {
        _modelSource = modelSource
    }

    /** 使うブラシ（見つからなければ null） */
    val brush: CArtPathBrush?
        get() = _modelSource?.artPathBrushesSetting?.getBrush(brushGuid)

    /** このアートパスを動かすデフォーマ（ルートなら null） */
    val targetDeformerSource: ACDeformerSource?
        get() = _modelSource?.getDeformerSource(targetDeformerGuid)

    /** 既定のキーフォームの制御点 */
    val allPointRef: List<ArtPathPointRef>
        get() = keyforms.firstOrNull()?.allPointRef ?: emptyList()

    /**
     * Creates the runtime counterpart that a model builds from this source.
     */
    override fun createInstance(model: CModel): ACParameterControllable = CArtPath(model, this)

    override fun newGuid(): CParameterControllableGuid = CDrawableGuid()

    /**
     * The cast throws when a GUID of another type is passed; assignId below behaves the same way
     * for IDs.
     */
    override fun assignGuid(guid: CParameterControllableGuid) {
        this.guid = guid as CDrawableGuid
    }

    override fun assignId(id: CParameterControllableId) {
        this.id = id as CDrawableId
    }

    /**
     * The curve settings are copied only when both sides are art path sources; otherwise only the
     * base settings are copied.
     */
    override fun copyBasicSettings(from: ACParameterControllableSource, to: ACParameterControllableSource) {
        super.copyBasicSettings(from, to)
        if (from is CArtPathSource && to is CArtPathSource) {
            to.isClosed = from.isClosed
            to.divNum = from.divNum
            to.algorithm = from.algorithm
            to.brushGuid = from.brushGuid
            to.defaultOrder_forEditor = from.defaultOrder_forEditor
        }
    }

    /**
     * This runs on every reinit, so after the base copy each point in every keyform is owned by
     * whatever guid this source holds.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        super.reinit(source, param)
        // 複製では制御点の持ち主を新しい GUID にする
        keyforms.forEach { form -> form.positions.forEach { it.ownerGuid = guid } }
    }

    override fun deepCopy(param: CopyParam): CArtPathSource = super.deepCopy(param) as CArtPathSource

    /** 既定のキーフォーム（作ったときの最初のキーフォーム） */
    val defaultKeyForm: CArtPathForm
        get() = keyforms.first()

    companion object {
        // Default for divNum; with 10, each span between control points is split into 11 parts.
        const val DEFAULT_DIV_NUM = 10
    }
}
