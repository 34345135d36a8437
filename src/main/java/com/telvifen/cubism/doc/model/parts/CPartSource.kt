/*
 * Defines a part: a node in the model's object tree that owns keyforms and keeps its children as
 * an ordered list of GUIDs, resolved through the linked model source. addChild and removeChild
 * keep three things in step: this list, the child's parent link and the model's object registry.
 * The descendant walk goes depth-first with a visited set. Offscreen settings control compositing
 * and count only when the model's target version supports them. Copying goes through the base
 * class; reinit then copies the child GUIDs, and remapGuids narrows them to the copies made in the
 * same operation.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.doc.model.drawable.ColorComposition
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CFormGuid
import com.telvifen.type.CParameterControllableGuid
import com.telvifen.type.CPartGuid

/**
 * パーツ: 描画オブジェクト・デフォーマ・子パーツをまとめる。子は GUID の並びで持ち（並びが描画の
 * 既定の重なり順）、モデルから引く。オフスクリーンにまとめて描くときは、クリッピングと合成の
 * 設定を持つ。
 */
@SerializableClass
class CPartSource() : ACParameterControllableSource() {

    @Serialize
    override var guid: CPartGuid = CPartGuid()

    @Serialize
    override var id: CPartId = CPartId.notInitialized

    /**
     * create starts a part with exactly one keyform, which is also the keyform grid's initial
     * keyform.
     */
    @Serialize
    override val keyforms: CArrayList<CPartForm> = CArrayList()

    /** 子の GUID（並び順） */
    @Serialize
    val childGuids: CArrayList<CParameterControllableGuid> = CArrayList()

    /** 下書き用のパーツ（書き出さない） */
    @Serialize
    var isSketch: Boolean = false

    /** 子の描画順をこのパーツの中でまとめる */
    @Serialize
    var enableDrawOrderGroup: Boolean = false

    /** 子をオフスクリーンにまとめて描く */
    @Serialize
    @get:JvmName("useOffscreen_")
    @set:JvmName("useOffscreen_")
    var useOffscreen: Boolean = false

    /** まとめて描いたものを切り抜くマスク */
    @Serialize
    @get:JvmName("clipGuidList_")
    val clipGuidList: CArrayList<CDrawableGuid> = CArrayList()

    @Serialize
    @get:JvmName("invertClippingMask_")
    @set:JvmName("invertClippingMask_")
    var invertClippingMask: Boolean = false

    @Serialize
    @get:JvmName("colorComposition_")
    @set:JvmName("colorComposition_")
    var colorComposition: ColorComposition = ColorComposition.NORMAL

    @Serialize
    @get:JvmName("alphaComposition_")
    @set:JvmName("alphaComposition_")
    var alphaComposition: AlphaComposition = AlphaComposition.OVER

    @DontSerialize
    @Transient
    private var _handler: PartHandler? = null

    /**
     * Built on first access and then kept for the life of this part object.
     */
    override val handler: PartHandler
        get() = _handler ?: PartHandler(this).also { _handler = it }

    fun getUseOffscreen(): Boolean = useOffscreen

    fun getClipGuidList(): CArrayList<CDrawableGuid> = clipGuidList

    fun getInvertClippingMask(): Boolean = invertClippingMask

    fun getColorComposition(): ColorComposition = colorComposition

    fun getAlphaComposition(): AlphaComposition = alphaComposition

    /** オフスクリーンに描かれる（使う設定で、モデルの対象バージョンが対応している）とき true */
    fun isOffscreenRendered(): Boolean =
        useOffscreen && (_modelSource?.let { isOffscreenRenderingSupported(it.targetVersion) } ?: true)

    fun getPartSelection(): PartSelection = handler.selection

    //------------------------------------------------------------
    // children
    //------------------------------------------------------------

    /** 子（並び順）。モデルに無い GUID は飛ばす */
    val children: List<ACParameterControllableSource>
        get() {
            // Without a linked model there is nothing to resolve GUIDs against, so the list is
            // empty.
            val model = _modelSource ?: return emptyList()
            return childGuids.mapNotNull { model.getObject(it) }
        }

    /** 子パーツ */
    val childParts: List<CPartSource>
        get() = children.filterIsInstance<CPartSource>()

    /**
     * Returns -1 for null and for a GUID that is not among the children.
     */
    fun indexOf(guid: CParameterControllableGuid?): Int = if (guid == null) -1 else childGuids.indexOf(guid)

    /** コピー＆ペースト用: 子の一覧だけを空にする（子のオブジェクトには触れない） */
    fun internal_removeAllChildren__forCopyPaste() {
        // The children keep their own parent links and their model registration.
        childGuids.clear()
    }

    /**
     * [child] を [index] の位置（-1 なら末尾）の子にする。前の親からは外し、モデルにまだ無ければ
     * モデルに加える。
     */
    fun addChild(child: ACParameterControllableSource, index: Int = -1) {
        // A different previous parent loses the child first, so this call does not leave the child
        // listed under two parts.
        child.parent?.takeIf { it !== this }?.childGuids?.remove(child.guid)
        // Removing from this list as well makes re-adding a move: children A, B, C with
        // addChild(A, 1) become B, A, C.
        childGuids.remove(child.guid)
        childGuids.addOrInsertAt(child.guid, index)
        child.internal_setParent(this)
        // Linking and registration happen only when this part already has a model; an unlinked
        // part only records the GUID and parent.
        _modelSource?.let {
            child.setup(it)
            it.registerObject(child)
        }
    }

    /** [child] を子から外し、[unregister] ならモデルからも除く */
    fun removeChild(child: ACParameterControllableSource, unregister: Boolean = true): Boolean {
        val removed = childGuids.remove(child.guid)
        // The parent link is cleared only if it still points here, so a child already moved
        // elsewhere keeps its new parent.
        if (removed && child.parentGuid == guid) child.internal_setParent(null)
        // With unregister false the child stays in the model's registry and only leaves this list.
        if (removed && unregister) _modelSource?.unregisterObject(child)
        return removed
    }

    /** 子孫（深さ優先・親が先）。[includeSelf] なら先頭に自分 */
    fun getAllDescendant(includeSelf: Boolean): List<ACParameterControllableSource> {
        val ret = ArrayList<ACParameterControllableSource>()
        if (includeSelf) ret.add(this)
        // Parts already visited are not walked again, which also stops cycles in the child lists.
        // A non-part child reachable twice is still listed twice.
        val visited = HashSet<CPartSource>()
        fun walk(part: CPartSource) {
            if (!visited.add(part)) return
            for (child in part.children) {
                ret.add(child)
                if (child is CPartSource) walk(child)
            }
        }
        walk(this)
        return ret
    }

    //------------------------------------------------------------
    // instance, copy
    //------------------------------------------------------------

    override fun createInstance(model: CModel): ACParameterControllable = CPart(model, this)

    override fun newGuid(): CParameterControllableGuid = CPartGuid()

    override fun assignGuid(guid: CParameterControllableGuid) {
        // The cast throws when a GUID of another object kind is passed; assignId does the same for
        // IDs.
        this.guid = guid as CPartGuid
    }

    override fun assignId(id: CParameterControllableId) {
        this.id = id as CPartId
    }

    /**
     * The clip list is copied as GUIDs, so both parts refer to the same mask drawables until
     * remapGuids rewrites them. Children are not copied here.
     */
    override fun copyBasicSettings(from: ACParameterControllableSource, to: ACParameterControllableSource) {
        super.copyBasicSettings(from, to)
        if (from is CPartSource && to is CPartSource) {
            to.isSketch = from.isSketch
            to.enableDrawOrderGroup = from.enableDrawOrderGroup
            to.useOffscreen = from.useOffscreen
            to.clipGuidList.clear()
            to.clipGuidList.addAll(from.clipGuidList)
            to.invertClippingMask = from.invertClippingMask
            to.colorComposition = from.colorComposition
            to.alphaComposition = from.alphaComposition
        }
    }

    override fun deepCopy(param: CopyParam): CPartSource = super.deepCopy(param) as CPartSource

    override fun reinit(source: ICopyable, param: CopyParam) {
        super.reinit(source, param)
        val src = source as CPartSource
        // Child GUIDs are copied unchanged; remapGuids narrows them to the copied children.
        childGuids.clear()
        childGuids.addAll(src.childGuids)
    }

    override fun remapGuids(map: Map<Any, Any>) {
        super.remapGuids(map)
        // The copy holds the copies of the children copied with it; the others stay with the source part.
        val copies = childGuids.mapNotNull { map[it] as? CParameterControllableGuid }
        // With children A, B, C and a map that holds only A to A2 and C to C2, the copy ends with
        // A2, C2.
        childGuids.clear()
        childGuids.addAll(copies)
        // Masks that were not copied keep pointing at the original drawables, whereas unmapped
        // children are dropped.
        clipGuidList.replaceAll { map[it] as? CDrawableGuid ?: it }
    }

    companion object {
        /**
         * True from the CUBISM_5_3 target version on, as judged by isAtLeast.
         */
        fun isOffscreenRenderingSupported(version: CETargetVersion.Version): Boolean =
            ACParameterControllableSource.isAtLeast(version, CETargetVersion.Version.CUBISM_5_3)

        /**
         * 名前 [name]・ID [id] の新しいパーツ（キーフォーム一つ）を作り、[modelSource] に結ぶ。
         * どのパーツの子にもしない。
         */
        fun create(name: String, modelSource: CModelSource?, id: CPartId, guid: CPartGuid = CPartGuid()): CPartSource {
            val part = CPartSource()
            part.guid = guid
            part.id = id
            part.localName = name
            val form = CPartForm(part, null)
            form.guid = CFormGuid()
            part.keyforms.add(form)
            // The single keyform becomes the grid's initial keyform.
            part.keyformGridSource = KeyformGridSource(part).also { it.setInitialKeyform(form.guid) }
            // With a null model source the part stays unlinked, and no parent is set in either
            // case.
            modelSource?.let { part.setup(it) }
            return part
        }
    }

    @JvmName("setSketchValue")
    fun setSketch(v: Boolean) {
        isSketch = v
    }

    @JvmName("setEnableDrawOrderGroupValue")
    fun setEnableDrawOrderGroup(v: Boolean) {
        enableDrawOrderGroup = v
    }

    /** Whether [effect] has an attribute (a form animation) of this part or of an object under it. */
    fun hasFormEditObject(effect: com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_FormEdit): Boolean {
        // The part itself and all its descendants are included, so an attribute on any nested
        // object counts.
        val guids = getAllDescendant(true).map { it.guid }.toSet()
        // Matches by GUID; the set is built once, so each attribute check is a hash lookup.
        return effect.attrList.any { it.guid in guids }
    }
}
