/*
 * Scene-graph node that owns a child list, a component list and a transform, and adds the
 * transform as its first component during construction. The renderer is looked up among the
 * components and cached. Both the renderer setter and internal_setRendererChanged clear that
 * cache, and the next read rebuilds it. Several accessor names share the one enabled field.
 * MetaData can record the creating stack so that createdBy can name the caller.
 */
package com.telvifen.graphics3d.entity

import com.telvifen.graphics3d.component.AGRenderer
import com.telvifen.graphics3d.component.GTransform
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.type.CIcon
import com.telvifen.util.DebugUtil

/**
 * シーングラフの節。子エンティティ、変換、コンポーネント（レンダラー、メッシュ、クリッピング…）を持つ。
 *
 * 変換 [transform] は常にコンポーネントの先頭にある。無効（[enabled] が false）なエンティティは
 * 子孫ごと描かれない。
 */
open class GEntity(entityName: String = "Untitled Entity") : ICTreeAccessible {

    open var entityName: String = entityName

    /** このエンティティを他と見分ける識別子（生成ごとに新しい） */
    val entityGuid: GEntityGuid = GEntityGuid()

    /** ツリー表示のアイコン */
    var entityIcon: CIcon? = null

    @get:JvmName("children_")
    val children: Entities = Entities(this)

    @get:JvmName("components_")
    val components: Components = Components(this)

    @get:JvmName("transform_")
    val transform: GTransform = GTransform()

    /** 生成の記録（エラー箇所の特定用） */
    val metaData: MetaData = MetaData()

    /**
     * This block runs after the field initializers above and before any subclass init block, so
     * the transform comes before every component a subclass adds.
     */
    init {
        components.addComponent(transform)
    }

    /** インスペクタのツリーでの表示（コンポーネントと子エンティティを並べる） */
    override val treeAccess: TreeAccess by lazy { GEntityTreeAccess(this) }

    fun getChildren(): Entities = children

    fun getComponents(): Components = components

    fun getTransform(): GTransform = transform

    @get:JvmName("parentEntity_")
    val parentEntity: GEntity?
        get() = children.parentEntity

    fun getParentEntity(): GEntity? = parentEntity

    //------------------------------------------------------------
    // enabled
    //------------------------------------------------------------

    /** false なら子孫ごと描かない */
    @get:JvmName("enabled_")
    @set:JvmName("enabled_")
    var enabled: Boolean = true

    /**
     * This is another name for enabled, and both read and write the same backing field.
     */
    @set:JvmName("isEnabled_")
    var isEnabled: Boolean
        get() = enabled
        set(v) {
            enabled = v
        }

    fun setEnabled(b: Boolean) {
        enabled = b
    }

    fun getEnabled(): Boolean = enabled

    /**
     * true なら、祖先の [com.telvifen.graphics3d.component.GGroupRenderer] でまとめて描かず、
     * グループの外で自分のレンダラーで描く（ギズモなど）。
     */
    @set:JvmName("ignoreGroupRenderer_")
    var ignoreGroupRenderer: Boolean = false

    fun setIgnoreGroupRenderer(b: Boolean) {
        ignoreGroupRenderer = b
    }

    //------------------------------------------------------------
    // renderer
    //------------------------------------------------------------

    private var cachedRenderer: AGRenderer? = null
    private var rendererChanged = true

    /**
     * コンポーネントの中のレンダラー（最初の一つ）。設定すると既存のレンダラーを外して置き換える。
     */
    @get:JvmName("renderer_")
    @set:JvmName("renderer_")
    var renderer: AGRenderer?
        get() {
            // The components are scanned only while the flag is set. If a renderer is added or
            // removed without calling internal_setRendererChanged, the old result stays cached.
            if (rendererChanged) {
                cachedRenderer = components.firstOrNull { it is AGRenderer } as AGRenderer?
                rendererChanged = false
            }
            return cachedRenderer
        }
        set(value) {
            // Removing through the iterator drops every other renderer in one pass and detaches
            // each one from this entity; the renderer being set is kept if it is already present.
            val it = components.getEntityIterator()
            while (it.hasNext()) {
                val c = it.next()
                if (c is AGRenderer && c !== value) {
                    it.remove()
                    c.internal_setEntity(null)
                }
            }
            // The new renderer is added only when it is not already attached here, so setting the
            // current renderer again does not duplicate it; null leaves the entity with no
            // renderer.
            if (value != null && value.entity !== this) {
                components.addComponent(value)
            }
            internal_setRendererChanged()
        }

    fun getRenderer(): AGRenderer? = renderer

    fun setRenderer(r: AGRenderer?) {
        renderer = r
    }

    /** コンポーネントのレンダラーが変わったときに呼ばれる */
    fun internal_setRendererChanged() {
        rendererChanged = true
    }

    //------------------------------------------------------------
    // traverse
    //------------------------------------------------------------

    /** 自分と子孫の全て（深さ優先、自分が先頭） */
    fun traverseAll(): Iterable<GEntity> = children.traverseAll()

    override fun toString(): String = "${javaClass.simpleName}($entityName)"

    /**
     * 生成時の呼び出し元。-DTRACE_MODE のときだけ記録する。
     */
    class MetaData {
        private val trace: Array<StackTraceElement>? =
            if (DebugUtil.traceMode) Throwable().stackTrace else null

        /**
         * The stack is captured in the field initializer, so its first frames belong to MetaData
         * and the entity constructors. The first frame that is neither a constructor nor a
         * MetaData frame is reported, which means a caller that is itself a constructor is skipped
         * too.
         */
        fun createdBy(): String {
            val t = trace ?: return "(unknown)"
            // GEntity とその派生のコンストラクタを飛ばした最初の呼び出し元
            return t.firstOrNull { !it.methodName.startsWith("<init>") && !it.className.endsWith("MetaData") }?.toString()
                ?: "(unknown)"
        }
    }

    companion object {
        /**
         * The entity is created on the first defaultEntity call and then shared by every caller.
         */
        private val DEFAULT by lazy { GEntity("Default Entity") }

        /** 所有者を指定しないコンテナの既定値として使う共有のエンティティ */
        fun defaultEntity(): GEntity = DEFAULT
    }
}
