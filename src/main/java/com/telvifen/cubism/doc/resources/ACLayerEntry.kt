/*
 * Defines the serializable base of a layer in a layered image: its identity, parent group, name,
 * memo, opacity, visibility, clipping and blend settings, and walks over its descendants. Opacity
 * is stored as an integer from 0 to 255, and the inspector sees a float view derived from it. The
 * owning image is kept in a nullable field so the no-argument serialize constructor can leave it
 * unset; layeredImage and handler throw until that field is filled. traverse, iterable and
 * iterableForHitTest all build a LayerTreeIterator, which collects the descendants into a list in
 * advance.
 */
package com.telvifen.cubism.doc.resources

import com.telvifen.graphics.psd.blend.ACBlend
import com.telvifen.graphics.psd.blend.CBlend_Normal
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.inspector.StringDef
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CLayerGuid
import com.telvifen.ui.IAbstractOption
import com.telvifen.util.verify.IVerifiable
import com.telvifen.util.verify.VerifyState

/**
 * 抽象レイヤー。
 */
@SerializableClass
abstract class ACLayerEntry : IAbstractOption,
    IVerifiable {

    /**
     * 識別情報
     */
    @Serialize
    @HideInInspector
    var guid: CLayerGuid = CLayerGuid.invalid()

    /**
     * 所属する親グループ
     */
    @Serialize
    @HideInInspector
    open var group: CLayerGroup? = null

    /**
     * レイヤー名
     */
    @Serialize
    @StringDef(order = 100)
    open var name: String = "not init"

    /**
     * MEMO テキスト
     */
    @Serialize @StringDef(
        lineCount = 3,
        name = "##CUBI-0145",
        order = 101
    )
    var memo: String = ""

    /**
     * 不透明度[0,255]
     */
    @HideInInspector
    @Serialize
    var opacity255: Int = 255

    /**
     * 不透明度.
     *
     *  - ▶ [0.0, 1.0]
     *  - ▶ 1.0が不透明.
     */
    @FloatDef(
        name = "##CUBI-0742",
        min = 0f,
        max = 1f,
        sliderStep = 0.01f,
        order = 200
    )
    /**
     * The setter rounds to the nearest integer: 0.5 gives 0.5*255+0.5 = 128.0, so 128 is stored,
     * and the getter then returns 128/255, about 0.502.
     */
    @DontSerialize
    var opacity: Float
    get() = opacity255 / 255f
    set(value) {opacity255 =  (value * 255f + 0.5f).toInt()}

    /**
     * 表示状態
     */
    @Serialize
    @BooleanDef(name = "##CUBI-1258", order = 300)
    var isVisible = true

    /**
     * クリッピング状態
     */
    @Serialize
    @BooleanDef(name = "##CUB3-0392", order = 301)
    var isClipping = false

    /**
     * ブレンド情報
     */
    @Serialize
    @ObjectDef(order = 302)
    var blend: ACBlend = ACBlend.create(CBlend_Normal.instance())

    /**
     * レイヤーが透過シェイプを持つかどうかのフラグ
     */
    @HideInInspector
    @Serialize
    var isTransparencyShapesLayer = true

    /**
     * レイヤーエントリーが使用しているメモリサイズ
     */
    @DontSerialize
    @IntDef(min=500)
    open val memorySize: Int
        get()
        {
            // It is open, so a subclass can override this value; the base entry reports zero.
            return 0
        }

    /**
     * Backing map for IAbstractOption; it starts as an empty map rather than null.
     */
    @Serialize
    override var _optionOfIOption : HashMap<Any,Any?>? = HashMap()

    /**
     * Serialized backing store for the owning image; read it through layeredImage, which throws
     * while it is null.
     */
    @HideInInspector
    @Serialize
    var _layeredImage: CLayeredImage? = null

    /**
     * 所属するレイヤー画像
     */
    @DontSerialize
    @HideInInspector
    val layeredImage : CLayeredImage
    get() = _layeredImage!!

    /**
     * レイヤー全体管理のハンドラ
     */
    @DontSerialize
    val handler : LayeredImageHandler
        get() = layeredImage.getHandler()

    /**
     * Leaves guid invalid and _layeredImage null, and verify asserts that both are set, so they
     * must be filled before verify runs.
     */
    @Deprecated("for serialize")
    constructor()

    /**
     * Normal creation path: replaces the invalid GUID with a newly constructed one and binds the
     * owning image.
     */
    constructor(layeredImage: CLayeredImage) {
        guid = CLayerGuid()
        _layeredImage = layeredImage
    }

    /**
     * 破棄処理
     */
    abstract fun dispose()

    /**
     * Checks only identity and ownership; force and state are not read. Kotlin assert throws only
     * when JVM assertions are enabled.
     */
    override fun verify(force: Boolean, state: VerifyState) {
        assert(guid != CLayerGuid.invalid())
        assert(_layeredImage != null)
    }

    /**
     * ルート以下のレイヤーを探索するイテレーター（ルート自身は含まない）
     *
     * @param preAdd
     * - true : 親を子より先に返す
     * - false : 子を親より先に返す
     *
     * @return イテレーター
     */
    fun traverse(preAdd: Boolean = true): Iterator<ACLayerEntry> {
        // The receiver is left out. For a root R with children G and C, where G holds A, true
        // yields G, A, C and false yields A, G, C.
        return LayerTreeIterator(this, preAdd, false)
    }

    /**
     * traverse(false) で走査する Iterable
     */
    fun iterableForHitTest(): Iterable<ACLayerEntry> {
        // Children come before their group here, as in the false case of traverse.
        return LayerIterable(this, false)
    }

    /**
     * traverse(true) で走査する Iterable
     */
    fun iterable(): Iterable<ACLayerEntry> {
        return LayerIterable(this, true)
    }

    /**
     * Each call to iterator() starts a new walk, so the Iterable can be looped over more than once
     * and reflects the tree at that moment.
     */
    class LayerIterable(private val comp: ACLayerEntry, private val preAdd: Boolean): Iterable<ACLayerEntry> {
        override fun iterator(): Iterator<ACLayerEntry> {
            return comp.traverse(preAdd)
        }
    }

    /**
     * 木全体を走査するイテレータ。 走査順は preAdd で制御する。
     */
    class LayerTreeIterator(
        private val rootLayer: ACLayerEntry,
        preAdd: Boolean,
        includeRoot: Boolean) : Iterator<ACLayerEntry> {

        /**
         * A list of the descendants in visit order, taken at construction; later changes to the
         * tree are not seen.
         */
        private val layers = ArrayList<ACLayerEntry>()
        private var index = 0

        init {
            // ルート自身を除いた全子孫を走査順に集める
            collectLayers(layers, rootLayer, preAdd)
        }

        /**
         * Depth-first recursion that descends only into CLayerGroup entries; whether the add comes
         * before or after the recursion decides pre-order or post-order.
         */
        private fun collectLayers(list: ArrayList<ACLayerEntry>, entry: ACLayerEntry, preAdd: Boolean) {

            // The != check compares with equals, which keeps the root itself out of the list in
            // both orders.
            if(preAdd && entry != rootLayer) {
                list.add(entry)
            }

            if(entry is CLayerGroup) {
                entry.children.forEach { collectLayers(list, it, preAdd) }
            }

            if(!preAdd && entry != rootLayer) {
                list.add(entry)
            }
        }

        override fun hasNext(): Boolean {
            return layers.size > index
        }

        override fun next() : ACLayerEntry {
           return layers[index++]
        }
    }
}
