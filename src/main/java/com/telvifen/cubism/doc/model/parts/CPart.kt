/*
 * Holds the runtime state of one part in a model: forms from keyform interpolation, deformation
 * and animation, plus inspector properties that mostly read from its CPartSource. setupShader sets
 * up group rendering. Without offscreen use, it disposes and drops any renderer. Otherwise it
 * ensures a GGroupRenderer exists. Target versions below CUBISM_5_3 get the legacy shader. Newer
 * ones rebuild the clipping component from the source's clip guids and pick a shader from
 * clipping, color and alpha composition and render type. The part offers no point references to
 * selection queries.
 */
package com.telvifen.cubism.doc.model.parts

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.cubism.setting.SettingIcons
import com.telvifen.doc.selection.DistancedPoint
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.component.GClipping
import com.telvifen.graphics3d.component.GGroupRenderer
import com.telvifen.graphics3d.component.GRemovableClipping
import com.telvifen.graphics3d.component.group.IGroupRenderable
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.rendering.RenderType
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.inspector.StringDef
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.Simple_TreeAccessible
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CIcon
import com.telvifen.type.CPartGuid
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.log.AppLogger

class CPart : ACParameterControllable, IGroupRenderable {

    /**
     * エンティティ名(変更不可)
     */
    @StringDef(
        `const` = true, order = 100
    )
    /**
     * The getter appends the instance suffix to the source text; the fallback to the class name
     * applies only if that text is null.
     */
    override var entityName: String
        get() = (source.toString() ?: javaClass.simpleName) + AppSetting.gui.instanceSuffix

        set(s) {
            // Assignments are only logged as errors, and the name keeps coming from the source.
            AppLogger.instance.error("failed to change entityName to $s")
        }

    /**
     * draw order(upper is front)
     */
    @IntDef(order = 100)
    val drawOrder: Int
        get() = calculatedForm.getDrawOrder()

    /**
     * opacity of all [CDrawable]s as group
     */
    @FloatDef(min = 0.0f, max = 1.0f, sliderStep = 0.01f, decimalPlace = 2, order = 150)
    var partsOpacity: Float = 1.0f


    /**
     * 初期状態
     */
    @BooleanDef(order = 200)
    var isVisible: Boolean = true

    /**
     * source_guid
     */
    @ObjectDef(order = 250)
    val sourceGuid: CPartGuid
        get() = source.guid

    /**
     * static data
     */
    @ObjectDef(maxStackCount = 3, folding = true, order = 300)
    override val source: CPartSource
        get() = get_source() as CPartSource

    /**
     * relative draw order(the bigger the front) or (shift amount of draw order)
     */
    @IntDef(order = 301)
    override var relativeDrawOrder: Int = 0


    /**
     * Not serialized, so it holds -1 after construction or loading until assigned.
     */
    @DontSerialize
    var copiedStructureVersion = -1

    /**
     * keyform補間後のフォーム
     */
    @HideInInspector
    override var interpolatedForm: CPartForm = CPartForm()

    /**
     * deformerによる変形後のフォーム
     * interpolatedForm（keyform補間後）の current_form からのアクセス用。
     * interpolatedFormからDeformerでの変形を考慮した値を参照する場合はこちらを用いる。
     */
    @HideInInspector
    override var deformedForm: CPartForm? = null

    /**
     * 計算済みのパラメータ群
     */
    @HideInInspector
    override val calculatedForm: CPartForm
        get() = super.calculatedForm as CPartForm

    /**
     * Parts report no affected form.
     */
    @HideInInspector
    override val affectedForm: ACForm?
        get() = null

    /**
     * 変形後のパーツの位置が入る
     */
    @HideInInspector
    override var animatedForm: CPartForm? = null


    /**
     * ローカルペアレントで定義された値を元に値をもとめたものがここに入る
     *
     */
    @HideInInspector
    override var localAnimatedForm: CPartForm? = null

    /**
     * The safe cast yields null when the inherited keyform is not a CPartForm.
     */
    override val currentKeyform: CPartForm?
        get() = super.currentKeyform as? CPartForm

    override val id: CPartId
        get() = source.id


    /**
     * Builds the inspector node: labelled pairs for the source, transform, interpolated form and
     * deformed form (which may be null), then a separator, then the part's real children.
     */
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String {
            return entityName
        }

        override fun getIcon(selector: TreeSelector): CIcon {
            return entityIcon ?: SettingIcons.IconProvider.partIcon()
        }

        override fun getChildren(selector: TreeSelector): List<*> {
            val list = CArrayList<Any>()

            list.add(Pair<String, Any>("(Static)", source))
            list.add(Pair<String, Any>("transform", transform))
            list.add(Pair<String, Any>("interpolated Form", interpolatedForm))
            list.add(Pair<String, Any?>("deformed Form", deformedForm))
            list.add(
                Simple_TreeAccessible(
                    "--- children ---",
                    CIcon.separatorIcon()
                )
            )
            list.addAll(this@CPart.getChildren())

            return list
        }

        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
            // Menu handling is left to the inherited tree access.
            return super@CPart.treeAccess.canShowMenu(menu, selector)
        }
    }


    /**
     * コンストラクタ(deserialize専用)
     */
    constructor()

    /**
     * コンストラクタ
     */
    constructor(model: CModel, partSource: CPartSource) : super(model, partSource) {
        // Replaces the default empty form with one built from the source and this entity; the
        // deserialization constructor keeps the empty one.
        interpolatedForm = CPartForm(source, this as GEntity)
    }


    override fun getAllPointRefEx(): List<IPointRefEx> {
        return emptyList()
    }

    override fun getNearestPointRefEx(posOnCanvas: GVector2): DistancedPoint<IPointRefEx>? {
        return null
    }

    /**
     * Adds nothing; ret is a read-only List anyway.
     */
    override fun getPointRefsInRange(
        posOnCanvas: GVector2,
        range: Float,
        ret: List<DistancedPoint<IPointRef>>
    ) {
    }


    /**
     * animatedFormをセットする。
     */
    override fun setAnimatedForm(form: ACForm?) {
        // A non-null form that is not a CPartForm makes this cast throw.
        animatedForm = form as CPartForm?
    }

    /**
     * localAnimatedFormをセットする。
     */
    override fun setLocalAnimatedForm(form: ACForm?) {
        localAnimatedForm = form as CPartForm?
    }

    /**
     * シェーダーの取得
     *
     * @param guidToInstance GUIDからdrawableへの対応表(nullの場合はモデルから取得)
     */
    fun setupShader(guidToInstance: Map<CDrawableGuid, ACDrawable>? = null) {
        // Without offscreen use, the renderer is disposed and cleared, and clipping components and
        // the render-target flag are left as they are.
        if (!source.getUseOffscreen()) {
            val renderer = getRenderer()
            renderer?.dispose()

            setRenderer(null)
            return
        }

        // An existing GGroupRenderer is reused; any other renderer, or none, is replaced by a new
        // one.
        var groupRenderer: GGroupRenderer?
        run {
            val renderer = getRenderer()
            groupRenderer = renderer as? GGroupRenderer
        }

        if (groupRenderer == null) {
            groupRenderer = GGroupRenderer("PartGroupRenderer")

            setRenderer(groupRenderer)
        }

        // Older target versions only get the legacy shader; clipping and the missing-target flag
        // below are skipped.
        if (source.getModelSource().getTargetVersion().getVersionNo() < CETargetVersion.Version.CUBISM_5_3.getVersionNo()) {
            groupRenderer!!.getCurMaterial().setShader(BlendCompatibility.legacyShader())
        } else {
            val clipping: GRemovableClipping = GRemovableClipping("Removable Clipping")
            // Masks are collected only for NORMAL rendering. Each guid is looked up in the given
            // map first, then in the model, and unresolved guids are skipped.
            if (model.renderType == RenderType.NORMAL) {
                val clipGuidList: CArrayList<CDrawableGuid> = source.getClipGuidList()
                for (guid in clipGuidList) {
                    val clippingMask = guidToInstance?.get(guid) ?: model.getDrawable(guid)
                    if (clippingMask == null) continue

                    clippingMask.setClipper(true)
                    clipping.get_clippingMasks().add(clippingMask)
                }
            }
            // Clipping counts as on if at least one mask resolved; for example, two guids with one
            // missing still give one mask.
            val clippingEnabled = !clipping.get_clippingMasks().isEmpty()

            // Remove old clipping components
            run {
                // Every GClipping component is removed through the iterator, so elements can be
                // dropped mid-loop, whether or not a new clipping is added next.
                val components = components
                val iterator = components.componentIterator()
                while (iterator.hasNext()) {
                    val component = iterator.next()
                    if (component is GClipping) {
                        iterator.remove()
                    }
                }
            }

            // The invert setting from the source is applied only when the new clipping is
            // attached.
            if (clippingEnabled) {
                clipping.setInvert(source.getInvertClippingMask())
                components.addComponent(clipping)
            }

            groupRenderer!!.getCurMaterial().setShader(
                BlendCompatibility.getShader(
                    clippingEnabled,
                    source.getColorComposition(),
                    source.getAlphaComposition(),
                    model.renderType
                )
            )

            // The offscreen check is always true here after the early return. The flag is set when
            // the color composition needs a render target or the alpha composition is not OVER,
            // and the source is not offscreen rendered. For example, a non-OVER alpha composition
            // with isOffscreenRendered false sets it to true.
            setRenderTargetMissing(
                source.getUseOffscreen() && (source.getColorComposition().requiresRenderTarget() || source.getAlphaComposition() != AlphaComposition.OVER) && !source.isOffscreenRendered()
            )
        }
    }
}
