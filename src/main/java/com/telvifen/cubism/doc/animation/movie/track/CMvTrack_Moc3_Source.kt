/*
 * Defines a timeline track whose content is a model loaded from a moc3 file. The track holds the
 * linked resource, a Moc3Adapter that turns the loaded SDK model into a model source and binding
 * tables, and the effects that animate parameters, part visibility, lip sync, eye blink and
 * parameter-control groups. create() and reinit() install the resource through setMoc3() first,
 * because every modelSource access goes through the adapter and the resourceRef that call sets up.
 * resetAttrs() then reconciles the effect attributes with the model. createInstance() builds a
 * graphics entity tree with clipping, using a texture cache keyed by texture index that reloads
 * and dispose() rebuild or release.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.io.IMotion3Exportable
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_EyeBlink
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_LipSync
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DPartsVisible
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_ParamCtrlGroups
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault
import com.telvifen.cubism.doc.animation.movie.effect.CMvParameter_Group
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.binding.AffecterBinding
import com.telvifen.cubism.doc.animation.movie.track.binding.DeformerBinding
import com.telvifen.cubism.doc.animation.movie.track.binding.DrawableBinding
import com.telvifen.cubism.doc.animation.movie.track.binding.Moc3Adapter
import com.telvifen.cubism.doc.animation.movie.track.binding.ParentedBinding
import com.telvifen.cubism.doc.animation.movie.track.binding.ParameterBinding
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Moc3
import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef
import com.telvifen.cubism.doc.animation.movie.track.resource.ResourceCacheInfo
import com.telvifen.cubism.doc.animation.movie.track.resource.TrackResourceContext
import com.telvifen.cubism.doc.animation.movie.track.resource.event.CResourceEvent
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupLoader
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroupSet
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.EffectParameterType
import com.telvifen.cubism.doc.model.id.CAffecterId
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.id.CMvParameterGroupId
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWDrawableMeshEntity
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.getAlphaComposition
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.getColorComposition
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.isCullingEnabled
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.isInvertedMask
import com.telvifen.cubism.doc.webSocket.AppModelUidProvider
import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.cubism.view.palette.scene.parameterBookmark.ParameterBookmarkLabelSet
import com.telvifen.cubism.view.palette.timeline.loopAnimation.ILoopEditable
import com.telvifen.graphics3d.component.GClipping
import com.telvifen.graphics3d.component.GGroupRenderer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh2
import com.telvifen.graphics3d.rendering.RenderType
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.toRectF
import com.telvifen.graphics3d.type.toVector2
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.sdk.cubism.core.CubismDrawableView
import com.telvifen.sdk.cubism.core.CubismModel
import com.telvifen.sdk.cubism.core.CubismPartView
import com.telvifen.serialize.CustomSerialize
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.IXmlSerializable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import com.telvifen.type.CAffine
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CResourceGuid
import com.telvifen.type.CSize
import com.telvifen.type.CTrackGuid
import com.telvifen.type.Guid
import com.telvifen.util.log.AppLogger
import com.telvifen.util.verify.VerifyState
import java.io.File
import jp.lanlanex.graphics.GraphicsUtil
import jp.lanlanex.model3Dp.parts.range.PartsRange
import org.jdom.Element

/**
 * Track source for one moc3 model. Serialized fields are written by hand in serialize() and read
 * back in deserialize(), and paramCtrlGroupSet must be set up again after reading.
 */
@SerializableClass
class CMvTrack_Moc3_Source : ICMvTrack_Linked<CubismModel>, IMotion3Exportable, IParamCtrlSupportedTrackSource,
    ICubismModelCarrierTrack, ILoopEditable, IXmlSerializable {

    /**
     * Factory for a newly imported moc3 file; the no-argument constructor alone does not build a
     * usable track.
     */
    companion object {
        /**
         * Builds a track named after the file without its extension. setMoc3 must run before any
         * effect is built, because track.modelSource is produced from the adapter and resourceRef
         * that setMoc3 fills in. An existing CResource_Linked_Moc3 registered for the same file is
         * reused; otherwise a new one is made. Lip sync and eye blink effects are only created
         * when the model info has a non-empty parameter group of that type, so those fields stay
         * null otherwise. Parameter-control groups are loaded from the file before setup so that
         * setup can build their effect.
         */
        fun create(sceneSource: CSceneSource, moc3File: File): CMvTrack_Moc3_Source {
            val trackName = moc3File.nameWithoutExtension
            val track = CMvTrack_Moc3_Source(sceneSource, trackName)

            track.setMoc3(sceneSource.animation.resourceManager.getResourceFor(moc3File) as? CResource_Linked_Moc3 ?: CResource_Linked_Moc3(moc3File))
            // ビジュアルエフェクト追加
            val effect = CMvEffect_VisualDefault(track, auto_created = true)
            track.effectManager.addEffect(effect, 0)
            track.setVisualEffect(effect)
            // パーツ表示エフェクト
            val partsVisibleEffect = CMvEffect_Live2DPartsVisible(track, track.modelSource, PartsRange(), auto_created = true)
            track.effectManager.addEffect(partsVisibleEffect, 0)
            track.partsVisibleEffect = partsVisibleEffect
            // パラメータエフェクト
            val paramEffect = CMvEffect_Live2DParameter(track, track.modelSource, PartsRange(), auto_created = true)
            track.effectManager.addEffect(paramEffect, 0)
            track.keyParamEffect = paramEffect
            // リップシンクエフェクト(設定のみある)
            if (track.modelSource.modelInfo.effectParameterGroups.getParameterGroup(EffectParameterType.LIPSYNC).isNotEmpty()) {
                val effect = CMvEffect_LipSync(track, track.modelSource)
                track.effectManager.addEffect(effect, 0)
                track.lipSyncEffect = effect
            }
            // 目パチエフェクト(設定のみある)
            if (track.modelSource.modelInfo.effectParameterGroups.getParameterGroup(EffectParameterType.EYE_BLINK).isNotEmpty()) {
                val effect = CMvEffect_EyeBlink(track, track.modelSource)
                track.effectManager.addEffect(effect, 0)
                track.eyeBlinkEffect = effect
            }
            // パラメータ連動情報読み込み
            ParamCtrlGroupLoader.load(moc3File, track.paramCtrlGroupSet)

            track.setup(sceneSource)
            return track
        }
    }

    /**
     * Loaded again by setMoc3 and reloadPerformed. Supplies the model source, the deformer,
     * drawable and affecter binding maps, and the art mesh indices used by the lookups below.
     */
    @DontSerialize
    val moc3Adapter: Moc3Adapter = Moc3Adapter()

    /**
     * The effect holding one float attribute per model parameter. resetParameterAttrs keeps it in
     * step with parameterSourceSet, and reinit expects it to be non-null on the origin.
     */
    @Transient
    @CustomSerialize
    internal var keyParamEffect: CMvEffect_Live2DParameter? = null

    /**
     * The effect holding one float attribute per part, with value 1.0 or 0.0. resetPartsAttrs
     * keeps these attributes in part-hierarchy order.
     */
    @Transient
    @CustomSerialize
    var partsVisibleEffect: CMvEffect_Live2DPartsVisible? = null

    /**
     * Null when the model has no lip sync parameter group.
     */
    @CustomSerialize
    var lipSyncEffect: CMvEffect_LipSync? = null

    /**
     * Null when the model has no eye blink parameter group.
     */
    @CustomSerialize
    var eyeBlinkEffect: CMvEffect_EyeBlink? = null

    /**
     * serialize does not write this field. After loading, resetAttrParamCtrlGroup or
     * getOrAddParamCtrlGrpEffect find the effect again in the effect manager through its fixed
     * effect id.
     */
    @CustomSerialize
    var paramCtrlEffect: CMvEffect_ParamCtrlGroups? = null

    /**
     * Cache of GPU textures keyed by the drawable texture index, owned by this track. Entries are
     * disposed and cleared in recreateTextureInputs and dispose, and createArtMeshEntity adds
     * missing ones lazily.
     */
    @DontSerialize
    val textureInputs: HashMap<Int, GTexture2D> = HashMap()

    @CustomSerialize
    var parameterBookmarkLabelSet: ParameterBookmarkLabelSet = ParameterBookmarkLabelSet(this)

    @CustomSerialize
    var paramCtrlGroupSet: ParamCtrlGroupSet = ParamCtrlGroupSet(this)

    override val treeAccess: ListTreeAccess = TrackTreeAccess(this)

    /**
     * Made once per object and not serialized, so a loaded or copied track gets a fresh value.
     */
    @DontSerialize
    val externalAppModelUID: String = AppModelUidProvider.createUid()

    /**
     * Null whenever the resource reference is not valid, so every caller below handles the
     * no-model case.
     */
    @DontSerialize
    val sdkModel: CubismModel?
        get() = if (resourceRef.isValid) resourceRef.data else null

    /**
     * Narrows the inherited reference to the moc3 resource type. Reading it before setMoc3 has
     * called setResource fails at the non-null assertion.
     */
    @DontSerialize
    override val resourceRef: CResource_Linked_Moc3
        get() = super.resourceRef!! as CResource_Linked_Moc3

    /**
     * Used by deserialization and by deepCopy, which fills the object through reinit.
     */
    @Deprecated("for serialize")
    constructor() : super()

    /**
     * Each track built this way gets a newly generated CTrackGuid.
     */
    constructor(sceneSource: CSceneSource, name: String) : super(sceneSource, name, CTrackGuid())

    /**
     * Writes only the effect references, the bookmark labels and the parameter-control data.
     * paramCtrlEffect and the texture cache are not written.
     */
    override fun serialize(self: Element, writer: XmlWriter) {
        writer.writeObject(self, "keyParamEffect", keyParamEffect)
        writer.writeObject(self, "partsVisibleEffect", partsVisibleEffect)
        writer.writeObject(self, "lipSyncEffect", lipSyncEffect)
        writer.writeObject(self, "eyeBlinkEffect", eyeBlinkEffect)
        writer.writeObject(self, "parameterBookmarkLabelSet", parameterBookmarkLabelSet)
        // パラメータ連動は保存するデータがある場合のみ書き出す
        if (paramCtrlGroupSet.isSerializeDataExists) {
            writer.writeObject(self, "paramCtrlGroupSet", paramCtrlGroupSet)
        }
    }

    /**
     * A missing entry leaves the field as it was. For example, a file without lipSyncEffect keeps
     * null, and a file without paramCtrlGroupSet keeps the empty set from construction.
     */
    override fun deserialize(self: Element, reader: XmlReader) {
        // 読み込めなかった項目は現在の値を維持する
        keyParamEffect = read(reader, self, "keyParamEffect") ?: keyParamEffect
        partsVisibleEffect = read(reader, self, "partsVisibleEffect") ?: partsVisibleEffect
        lipSyncEffect = read(reader, self, "lipSyncEffect") ?: lipSyncEffect
        eyeBlinkEffect = read(reader, self, "eyeBlinkEffect") ?: eyeBlinkEffect
        parameterBookmarkLabelSet = read(reader, self, "parameterBookmarkLabelSet") ?: parameterBookmarkLabelSet
        paramCtrlGroupSet = read(reader, self, "paramCtrlGroupSet") ?: paramCtrlGroupSet
    }

    /**
     * Calls the IParamCtrlSupportedTrackSource implementation explicitly, then rebuilds the
     * derived parameter-control data against this track once all fields have been read.
     */
    override fun onDeserialized(self: Element, reader: XmlReader) {
        super<IParamCtrlSupportedTrackSource>.onDeserialized(self, reader)
        // シリアライズで読み込む際に復元したデータから必要なデータ更新
        paramCtrlGroupSet.setup(this)
    }

    /**
     * 表示用動画データ作成。
     */
    override fun createInstance(): CMvTrack_Moc3_Instance {
        // Without an SDK model the instance is returned with no entities.
        val instance = CMvTrack_Moc3_Instance(this)

        sdkModel?.let { model ->
            doCreateEntities(model, this, instance, null, instance)

            for (drawableViews in model.getDrawableViews()) {
                if (drawableViews.getMasks().isNotEmpty()) {
                    // クリッピング対象を子に登録
                    val entity = instance.getIdToDrawableEntity()[drawableViews.getId()]
                    if (entity != null) {
                        val clipping = GClipping("Clipping")
                        clipping.setInvert(drawableViews.isInvertedMask())
                        entity.getComponents().addComponent(clipping)

                        // Index -1 entries are dropped. Masks whose drawable view or entity cannot
                        // be found are dropped by mapNotNull, so a clip may end up with fewer
                        // masks than listed.
                        val maskEntities = drawableViews.getMasks().filter { it != -1 }
                            .mapNotNull { model.getDrawableViews()[it]?.let { parentDrawable -> instance.getIdToDrawableEntity().get(parentDrawable.getId()) } }
                        clipping.addClippingMasks(maskEntities)
                    }
                }
            }

            // パーツのクリッピング対象登録
            val partsWithClipping = model.getPartViews().filter { it.getOffscreenIndices() >= 0 }
            for (partsViews in partsWithClipping) {
                val offscreen = model.getOffscreenRenderingViews()[partsViews.getOffscreenIndices()]
                if (offscreen.getMasks().isNotEmpty()) {
                    // クリッピング対象を子に登録
                    val entity = instance.getIdToPartEntityMap()[partsViews.getId()] ?: continue
                    val clipping = GClipping("Clipping")
                    // The group clip's invert flag comes from isInvertedMask(), as does the
                    // drawable clipping above.
                    clipping.setInvert(offscreen.isInvertedMask())
                    entity.getComponents().addComponent(clipping)

                    val maskEntities = offscreen.getMasks().filter { it != -1 }
                        .mapNotNull { model.getDrawableViews()[it]?.let { parentDrawable -> instance.getIdToDrawableEntity().get(parentDrawable.getId()) } }
                    clipping.addClippingMasks(maskEntities)
                }
            }
        }

        return instance
    }

    /**
     * Every part gets an entity named by its id. A renderer is only attached when the part has an
     * offscreen view, so the part's content is then drawn as a group.
     */
    private fun createPartEntity(sdkModel: CubismModel, partView: CubismPartView): GEntity {
        val entity = GEntity()
        val offscreeenRenderingView = if (partView.getOffscreenIndices() >= 0) sdkModel.getOffscreenRenderingViews()[partView.getOffscreenIndices()] else null
        entity.entityName = partView.getId()
        offscreeenRenderingView?.let { offscreen ->
            val renderer = GGroupRenderer()
            // Offscreen render orders come after all drawable orders in the same array. For
            // example, with 40 drawables, offscreen index 2 reads render order entry 42.
            renderer.setOrderInLayer(sdkModel.getRenderOrders()[sdkModel.getDrawableViews().size + offscreen.getIndex()])
            // The group renderer is disabled when the part opacity is 0 or lower.
            renderer.setEnabled(partView.getOpacity() > 0f)
            renderer.material?.setShader(BlendCompatibility.getGroupShader(offscreen.getMasks().isNotEmpty(), offscreen.getColorComposition(), offscreen.getAlphaComposition(), RenderType.NORMAL))
            // オフスクリーンの不透明度をrendererに伝える
            val opacity = offscreen.getOpacity()
            // All four channels carry the opacity. For example, 0.5 gives (0.5, 0.5, 0.5, 0.5).
            renderer.material?.setColor("baseColor", CColor(opacity, opacity, opacity, opacity))
            entity.setRenderer(renderer)
        }
        return entity
    }

    /**
     * Turns one drawable into a mesh entity. Winding, UVs and positions are converted from SDK
     * space to this renderer's space, and the texture comes from the shared cache.
     */
    private fun createArtMeshEntity(sdkModel: CubismModel, drawableView: CubismDrawableView): OWDrawableMeshEntity {
        val entity = OWDrawableMeshEntity()
        entity.entityName = drawableView.getId()
        val container = entity.meshContainer
        container.mesh = GMesh2().apply {
            indices = ArrayList<Int>().apply {
                addAll(drawableView.getIndices().map { it.toInt() })
                // 三角形ごとに頂点の並び順を反転
                for (index in 0..drawableView.getIndices().size - 1 step 3) {
                    val first = this[index]
                    this[index] = this[index + 2]
                    this[index + 2] = first
                }
            }.toIntArray()

            positions = meshPositions(sdkModel, drawableView)
            // The arrays are interleaved u, v, so odd indices are flipped vertically. For example,
            // (0.25, 0.1) becomes (0.25, 0.9).
            uvs = drawableView.getVertexUvs().mapIndexed { index, value -> if (index % 2 == 0) value else 1 - value }.toFloatArray()
        }
        // The drawable's own index picks its render order.
        entity.meshRenderer.setOrderInLayer(sdkModel.getRenderOrders()[drawableView.getIndex()])
        entity.meshRenderer.setMaterial(GMaterial().apply {
            setShader(BlendCompatibility.getMeshShader(isMaskingTarget = drawableView.getMasks().isNotEmpty(), colorComposition = drawableView.getColorComposition(), alphaComposition = drawableView.getAlphaComposition(), cullingEnabled = drawableView.isCullingEnabled(), renderType = RenderType.NORMAL))
            val opacity = drawableView.getOpacity()
            setColor("baseColor", CColor(opacity, opacity, opacity, opacity))
            // Uses the cached texture for this index. Otherwise it makes one from the atlas's
            // cached image and stores it. When the atlas or its image is missing, the material
            // gets a null texture.
            val texture = textureInputs[drawableView.getTextureIndex()] ?: getModelSource().textureManager.textureAtlases.getOrNull(drawableView.getTextureIndex())?.let { textureAtlas ->
                textureAtlas.cachedAtlasImage?.let { txrImage ->
                    GTexture2D(txrImage).also { textureInputs[drawableView.getTextureIndex()] = it }
                }
            }
            setMainTexture(texture)
        })
        return entity
    }

    /**
     * Scales SDK units to pixels and negates every y. For example, with 100 pixels per unit,
     * vertex (0.5, 0.2) becomes (50, -20).
     */
    internal fun meshPositions(sdkModel: CubismModel, drawableView: CubismDrawableView): FloatArray {
        val pixelsPerUnit = sdkModel.getCanvasInfo().getPixelsPerUnit()
        return drawableView.getVertexPositions().mapIndexed { index, value -> pixelsPerUnit * if (index % 2 == 0) value else -value }.toFloatArray()
    }

    /**
     * Called after the resource changes. Old textures are disposed before the new model's textures
     * are made. One texture is created per distinct texture index used by the drawables, and
     * indices without an atlas or cached image are skipped.
     */
    private fun recreateTextureInputs() {
        // 古いテクスチャリソースのアンマウント
        textureInputs.forEach { (_, txrInput) -> txrInput.dispose() }
        textureInputs.clear()
        // モデルが未設定の場合は実施しない
        val model = sdkModel ?: return
        // テクスチャリソースの再作成
        model.getDrawableViews()
            .map { it.getTextureIndex() }
            .distinct()
            .forEach { textureIndex ->
                val textureAtlas = getModelSource().textureManager.textureAtlases.getOrNull(textureIndex) ?: return@forEach
                val image = textureAtlas.cachedAtlasImage ?: return@forEach
                textureInputs[textureIndex] = GTexture2D(image)
            }
    }

    /**
     * Hit test against the canvas rectangle only, not against mesh shapes.
     */
    override fun contains(framePos: FramePos, position: GVector2): Boolean {
        return getBounds(framePos).contains(position)
    }

    /**
     * Transforms the canvas rectangle with the affine through the graphics utility types, so the
     * result is the transformed rectangle converted back to GRectF.
     */
    override fun getBounds(framePos: FramePos, affine: CAffine): GRectF {
        val rect = getBounds(framePos)
        val resultLd = GraphicsUtil.transform(rect.toLDRecF(), affine.toLDAffineTransform())
        return resultLd.toRectF()
    }

    /**
     * The frame position does not affect the result. For example, a 1000 by 800 canvas with origin
     * (0, 0) gives x -500, y -400, width 1000, height 800.
     */
    override fun getBounds(framePos: FramePos): GRectF {
        // キャンバスサイズの矩形を原点中心に配置する
        val modelSource = this.modelSource
        val width: Float = modelSource.canvas.pixelWidth.toFloat()
        val height: Float = modelSource.canvas.pixelHeight.toFloat()
        return GRectF(originPoint.x - width / 2, originPoint.y - height / 2, width, height)
    }

    /**
     * @return 指定IDのパラメータのキーフォーム値を重複なしで返す。
     */
    override fun getKeyforms(paramId: CParameterId?): List<Float> {
        paramId ?: return emptyList()

        val sortedKeyformList = sdkModel?.getParameterViews()
            ?.filter { it.getId() == paramId.idString }
            ?.flatMap { it.getKeyValue().toList() }


        return sortedKeyformList?.distinct().orEmpty()
    }

    /**
     * Passes true to setDirty_exe and also marks the parameter-control groups dirty. update passes
     * false and leaves the groups alone.
     */
    override fun setDirty() {
        setDirty_exe(true)
        paramCtrlGroupSet.setDirty()
    }

    override fun update() {
        setDirty_exe(false)
    }

    /**
     * Releases the track's textures. The model source is only disposed when a resource guid is
     * set, and the base dispose runs last.
     */
    override fun dispose() {
        textureInputs.forEach { (_, txrInput) -> txrInput.dispose() }
        textureInputs.clear()
        if (_resourceGuid != null) {
            modelSource.dispose()
        }

        super.dispose()
    }

    /**
     * After the base verification, stale parameter-control effects are cleaned from this track,
     * then the remaining one, if any, is repaired.
     */
    override fun verify(forced: Boolean, verifyState: VerifyState) {
        super.verify(forced, verifyState)
        CMvEffect_ParamCtrlGroups.cleanUpEffects(this)
        paramCtrlEffect?.recover_CMv_ParamCtrlGroups()
    }

    /**
     * Repeats the setMoc3 steps on the current resource and then reconciles all attributes. On any
     * exception the track is logged and disposed, yet setDirty still runs afterwards.
     */
    override fun reloadPerformed(re: CResourceEvent) {
        super.reloadPerformed(re)

        try {
            resourceRef.init(TrackResourceContext.frame)
            moc3Adapter.load(sdkModel, resourceRef)
            recreateTextureInputs()
            resetAttrs()
        } catch (e: Exception) {
            AppLogger.error("Invalid Resource")
            dispose()
        }

        setDirty()
    }

    /**
     * Marks the parameter-control groups dirty before resetAttrs, whose last step may create their
     * effect and recompute dependencies.
     */
    override fun setup(sceneSource: CSceneSource) {
        super.setup(sceneSource)

        paramCtrlGroupSet.setDirty()
        resetAttrs()
    }

    /**
     * Copies go through the deprecated no-argument constructor, and reinit does all the work.
     */
    override fun deepCopy(copyParam: CopyParam): CMvTrack_Moc3_Source {
        val result = CMvTrack_Moc3_Source()
        result.reinit(this, copyParam)
        return result
    }

    /**
     * Returns without change for an origin of another type. The origin's effect ids are looked up
     * in this track's effect manager after super.reinit, so those effects must already exist here
     * under the same ids. The required effects use non-null assertions, while the optional ones
     * are only mapped when the origin has them.
     */
    override fun reinit(origin: ICopyable, copyParam: CopyParam) {
        if (origin !is CMvTrack_Moc3_Source) return
        super.reinit(origin, copyParam)

        // Moc3再設定
        setMoc3(origin.resourceRef)
        // ParamCtrl、エフェクト反映
        paramCtrlGroupSet.reinit(origin.paramCtrlGroupSet, copyParam)
        effectManager.getEffect(origin.keyParamEffect!!.id)!!.let { keyParamEffect = it as CMvEffect_Live2DParameter }
        effectManager.getEffect(origin.partsVisibleEffect!!.id)!!.let { partsVisibleEffect = it as CMvEffect_Live2DPartsVisible }
        if (origin.eyeBlinkEffect != null) {
            effectManager.getEffect(origin.eyeBlinkEffect!!.id)!!.let { eyeBlinkEffect = it as CMvEffect_EyeBlink }
        }
        if (origin.lipSyncEffect != null) {
            effectManager.getEffect(origin.lipSyncEffect!!.id)!!.let { lipSyncEffect = it as CMvEffect_LipSync }
        }
        if (origin.paramCtrlEffect != null) {
            effectManager.getEffect(origin.paramCtrlEffect!!.id)!!.let { paramCtrlEffect = it as CMvEffect_ParamCtrlGroups }
        }
        // Same reconciliation as resetAttrs without the parameter-control step.
        resetParameterAttrs()
        resetAttrParamGroup()
        resetPartsAttrs()

        // ResourceGuid対応
        copyParam.addPostProcess {
            _resourceGuid = (origin._resourceGuid?.let {
                if (copyParam.isDuplicate() && !copyParam.isPostProcessing()) error(copyParam.guideMessage)
                copyParam.oldNewMap?.get(it) as? CResourceGuid ?: it
            })
        }
    }

    /**
     * Order matters: the resource is initialized and attached before the adapter reads sdkModel
     * and resourceRef from it, and textures are rebuilt last. Any exception is logged and the
     * track is disposed.
     */
    fun setMoc3(resource: ICResourceRef<CubismModel>) {
        try {
            resource.init(TrackResourceContext.frame)
            setResource(resource)
            moc3Adapter.load(sdkModel, resourceRef)
            recreateTextureInputs()
        } catch (e: Exception) {
            AppLogger.error("Invalid Resource")
            dispose()
        }
    }

    /**
     * Parameter attributes are reconciled before parameter groups, because resetAttrParamGroup
     * assigns each existing attribute to its group.
     */
    private fun resetAttrs() {
        resetParameterAttrs()
        resetAttrParamGroup()
        resetPartsAttrs()
        // パラメータ連動のエフェクト更新
        resetAttrParamCtrlGroup()
    }

    /**
     * An attribute is removed when it is not a CMvAttrF, its id does not parse, or the model has
     * no such parameter. Removals are collected first so the list is not changed while it is
     * iterated. Then one attribute is added for each model parameter that has none. For example,
     * with model parameters A and B and attributes for A and C, C is removed, A is updated and B
     * is added.
     */
    private fun resetParameterAttrs() {
        // 歯抜けのエフェクト更新
        val deleteAttrsList = arrayListOf<ICMvAttr>()
        keyParamEffect?.attrList?.forEach { attr ->
            if (attr !is CMvAttrF) {
                deleteAttrsList.add(attr)
                return@forEach
            }
            val guid = CParameterIdParser.parse(attr.id)
            if (guid == null) {
                deleteAttrsList.add(attr)
                return@forEach
            }
            val parameter = modelSource.parameterSourceSet[guid]
            if (parameter == null) {
                deleteAttrsList.add(attr)
                return@forEach
            }
            // 情報更新
            local_update_paramAttrInfo(attr, parameter)
        }
        // 歯抜け分をエフェクトから削除
        deleteAttrsList.forEach { keyParamEffect?.removeAttr(it) }
        // 追加分をエフェクトに追加
        parameterSourceSet.getSources().forEach {
            val guid = it.getId()
            if (keyParamEffect?.attrList?.find { attr -> attr.id.idString == CMvEffect_Live2DParameter.getAttrIdPrefix() + guid.idString } == null) {
                keyParamEffect?.addAttr(it)
            }
        }
    }

    /**
     * Works like resetParameterAttrs for parts. The part id is taken by removing the attribute
     * prefix from the attribute id, and there is no parse step. Afterwards the attributes are
     * sorted by depth-first part order from the root.
     */
    private fun resetPartsAttrs() {
        // 歯抜けのエフェクト更新
        val deleteAttrsList = arrayListOf<ICMvAttr>()
        partsVisibleEffect?.attrList?.forEach { attr ->
            if (attr !is CMvAttrF) {
                deleteAttrsList.add(attr)
                return@forEach
            }
            val guid = attr.id.idString.replace(CMvEffect_Live2DPartsVisible.getAttrIdPrefix(), "").let(::CPartId)
            val parts = modelSource.partSourceSet[guid]
            if (parts == null) {
                deleteAttrsList.add(attr)
                return@forEach
            }
            // 情報更新
            local_update_partAttrInfo(attr, parts)
        }
        // 歯抜け分をエフェクトから削除
        deleteAttrsList.forEach { partsVisibleEffect?.removeAttr(it) }
        // 追加分をエフェクトに追加
        modelSource.partSourceSet.getSources().forEach { parts ->
            val guid = parts.id.idString.let(::CPartId)
            if (partsVisibleEffect?.attrList?.find { attr -> attr.id.idString == CMvEffect_Live2DPartsVisible.getAttrIdPrefix() + guid.idString } == null) {
                partsVisibleEffect?.addAttr(parts)
            }
        }
        // パーツの親子関係をIDで取得
        val idArray = CArrayList<Guid>().apply {
            findChildren(this, modelSource.rootPart.children)
        }
        // 表示パーツエフェクトの属性をパーツ階層順に並び替え
        partsVisibleEffect!!.attrList.let { childAttrChild ->
            if (childAttrChild.size > 1) {
                childAttrChild.sortWith(AttrGuidOrderComparatorC<Guid>(idArray))
            }
        }
    }

    /**
     * Drops effect groups that no longer exist in the model, adds missing ones, and refreshes each
     * group's guid. It then clears and re-links every attribute to the group whose guid equals its
     * parameter's parentGroupGuid. Attributes whose id does not parse, or whose parameter is
     * missing, are left with no group.
     */
    private fun resetAttrParamGroup() {
        val modelSource = this.modelSource
        val paramGroupSet = modelSource.parameterGroupSet.map { it.id }.toList()
        val outerFilter = keyParamEffect!!.parameterGroupList
        outerFilter.removeIf { !paramGroupSet.contains(it.id.toCParameterGroupId()) }

        val paramGroupIds = keyParamEffect!!.parameterGroupList.map { it.id.toCParameterGroupId() }
        modelSource.parameterGroupSet.forEach { group ->

            val id = group.id.idString.let(::CMvParameterGroupId)
            if (!paramGroupIds.contains(group.id)) {
                keyParamEffect!!.parameterGroupList.addIfNotExists(CMvParameter_Group(id, group.guid))
            }
            keyParamEffect!!.parameterGroupList.find { it.id == id }?.let { it.guid = group.guid }
        }
        keyParamEffect!!.attrList!!.forEach { attr ->
            attr.paramGroup = null
            CParameterIdParser.parse(attr.id)?.let { guid -> modelSource.parameterSourceSet[guid] }?.let { paramSource ->
                paramSource.parentGroupGuid.let { parentGuid ->
                    attr.paramGroup =
                        keyParamEffect!!.parameterGroupList.find { paramGroup -> paramGroup.guid == parentGuid }
                }
            }
        }
    }

    /**
     * Converts between the two id types by their id string.
     */
    private fun CMvParameterGroupId.toCParameterGroupId(): CParameterGroupId {
        return idString.let(::CParameterGroupId)
    }

    /////////////////////////////////////////////////////////////////////
    // インターフェース実装
    /////////////////////////////////////////////////////////////////////

    override fun getBookMarkLabelSet(): ParameterBookmarkLabelSet {
        return parameterBookmarkLabelSet
    }

    /**
     * The model source is obtained from the adapter on each call and is not stored by this class.
     */
    override fun getModelSource(): CModelSource {
        return moc3Adapter.toModelSource(sdkModel, resourceRef)
    }

    override fun getResourceGuidExportable(): CResourceGuid? {
        return _resourceGuid
    }

    override fun getTrackSource(): ICMvTrack_Source {
        return this
    }

    override fun getLipSync(): CMvEffect_LipSync? {
        return lipSyncEffect
    }

    override fun getEyeBlink(): CMvEffect_EyeBlink? {
        return eyeBlinkEffect
    }

    override fun getKeyParam(): CMvEffect_Live2DParameter? {
        return keyParamEffect
    }

    override fun getPartsVisible(): CMvEffect_Live2DPartsVisible? {
        return partsVisibleEffect
    }

    override fun getTrackVisualEffect(): CMvEffect_VisualDefault? {
        return getVisualEffect()
    }

    override fun getTrackUserData(): HashMap<Int, String>? {
        return getUserData()
    }

    override val parameterSourceSet: CParameterSourceSet
        get() = modelSource.parameterSourceSet

    override val paramCtrlGrpEffect: CMvEffect_ParamCtrlGroups?
        get() = paramCtrlEffect

    /**
     * Finds or lazily creates the parameter-control effect. A new effect is only created when the
     * effect manager holds none of that type; otherwise the existing one is fetched by its fixed
     * effect id.
     */
    override fun getOrAddParamCtrlGrpEffect(): CMvEffect_ParamCtrlGroups {
        if (paramCtrlEffect == null) {
            val effectManger = getEffectManager()
            this.paramCtrlEffect = if (effectManger.getEffectList().filterIsInstance<CMvEffect_ParamCtrlGroups>().isEmpty()) {
                CMvEffect_ParamCtrlGroups(trackSource = this).also {
                    effectManger.addEffect(it)
                }
            } else {
                effectManger.getEffect(CMvEffect_ParamCtrlGroups.getEffectId())!! as CMvEffect_ParamCtrlGroups
            }
        }
        return paramCtrlEffect!!
    }

    override val paramCtrlGrpSet: ParamCtrlGroupSet
        get() = paramCtrlGroupSet

    /**
     * Empty when no model is loaded.
     */
    override val artMeshIdList: List<CDrawableId>
        get() = sdkModel?.getDrawableViews()?.map { CDrawableId(it.getId()) }.orEmpty()

    /**
     * Empty when the id has no DrawableBinding.
     */
    override fun getArtMeshIndices(id: CDrawableId): IntArray {
        return (moc3Adapter.getDrawableBindings()[id] as? DrawableBinding)?.drawIndices ?: intArrayOf()
    }

    override fun getArtMeshName(id: CDrawableId): String {
        return id.idString
    }

    override val modelCanvasSize: CSize
        get() = CSize(modelSource.canvas.pixelWidth, modelSource.canvas.pixelHeight)

    override val modelOrigin: GVector2
        get() {
            val canvasInfo = sdkModel?.getCanvasInfo() ?: return GVector2(0f, 0f)
            return canvasInfo.getOriginInPixels().toVector2()
        }

    override val modelSourceFile: File?
        get() = resourceRef.srcFile

    /**
     * A deformer binding is tried first, then a drawable binding that has a parent. Null means no
     * parent deformer was found.
     */
    override fun getParentDeformerId(id: CParameterControllableId): CDeformerId? {
        val binding = (moc3Adapter.getDeformerBindings()[id] as? DeformerBinding) ?: (moc3Adapter.getDrawableBindings()[id] as? ParentedBinding)
        return binding?.parent?.deformerId
    }

    /**
     * The result lists parent deformers first, then affecters, then related drawables, then the id
     * itself, and distinct keeps the first occurrence of each.
     */
    override fun getRelatedObjectIdList(id: CDrawableId): List<CParameterControllableId> {
        // 1. 対象Drawableに関係するアフェクタを取得
        val affecterIdArray = getRelatedAffecterList(this, id)
        // 2. それらのアフェクタに関係するDrawableを重複なしで取得
        val affectedDrawableIdList = mutableListOf<CDrawableId>().apply {
            affecterIdArray.forEach { affecter ->
                addAll(getRelatedDrawableByAffecter(this@CMvTrack_Moc3_Source, affecter))
            }
        }.distinct()
        // 3. 2と対象Drawableの親デフォーマを全て取得
        (affectedDrawableIdList + id).flatMap { targetDrawableId ->
            getAllParentDeformerId(this, targetDrawableId)
        }.let {
            // 4. 3+1+2+対象を重複なしで返す
            return@getRelatedObjectIdList (it + affecterIdArray + affectedDrawableIdList + id).distinct()
        }
    }

    /**
     * Deformer bindings take precedence, then affecter bindings, then drawable bindings. An id
     * with none of these gives an empty list.
     */
    override fun getKeyformParameterIdList(id: CParameterControllableId): List<CParameterId> {
        val binding: ParameterBinding? = (moc3Adapter.getDeformerBindings()[id] as? DeformerBinding)
            ?: (moc3Adapter.getAffecterBindings()[id] as? AffecterBinding)
            ?: (moc3Adapter.getDrawableBindings()[id] as? ParameterBinding)
        return binding?.parameterIds.orEmpty()
    }

    /**
     * Does nothing when there are no parameter-control groups. Otherwise it ensures one effect
     * exists and refreshes the scene's calculation order and last-modified time only when
     * resetDependency reports a change. The effect properties are updated in either case.
     */
    override fun resetAttrParamCtrlGroup() {
        if (paramCtrlGroupSet.paramCtrlGroup.isNotEmpty()) {
            val effectManger = getEffectManager()
            if (effectManger.getEffectList().filterIsInstance<CMvEffect_ParamCtrlGroups>().isEmpty()) {
                paramCtrlEffect = CMvEffect_ParamCtrlGroups(trackSource = this).also {
                    effectManger.addEffect(it)
                }
            }

            if (paramCtrlEffect == null) {
                paramCtrlEffect = getEffectManager().getEffect(CMvEffect_ParamCtrlGroups.getEffectId())!! as CMvEffect_ParamCtrlGroups
            }

            if (paramCtrlGroupSet.resetDependency()) {
                sceneSource.paramCtrlCalculationOrderSet.refresh(sceneSource)

                // 最終更新時間変更
                sceneSource.editMode?.updateLastModifiedTime()
            }
            paramCtrlEffect?.updateEffectProperties()
        }
    }

    override fun isResourceFileExists(): Boolean = isResourceFileExists

    /**
     * Recovery uses a normal instance built from the current model.
     */
    override fun createInstanceForRecovery(): ParamCtrlTrackInstance {
        return createInstance()
    }

    override val resourceCacheInfo: ResourceCacheInfo
        get() = resourceRef.currentCacheInfo

    /**
     * Values are null for effects this track does not have, for example lip sync on a model
     * without that group.
     */
    override fun getCMvEffectParams(): HashMap<String, ICMvEffect?> {
        return hashMapOf<String, ICMvEffect?>().apply {
            set(ILoopEditable.getKeyParamKey(), keyParamEffect)
            set(ILoopEditable.getPartsVisibleKey(), partsVisibleEffect)
            set(ILoopEditable.getVisualKey(), getVisualEffect())
            set(ILoopEditable.getLipSyncKey(), lipSyncEffect)
            set(ILoopEditable.getEyeBlinkKey(), eyeBlinkEffect)
            set(ILoopEditable.getParamCtrlKey(), paramCtrlEffect)
        }
    }

    /**
     * Logs a warning and returns null when the named entry is absent. The cast to T is unchecked.
     */
    private fun <T> read(reader: XmlReader, element: Element, name: String): T? {
        val value = reader.readObject<Any>(element, name)
        if (value == null) {
            AppLogger.warn("$name not found.")
        }
        @Suppress("UNCHECKED_CAST")
        return value as T?
    }

    /**
     * Builds the tree recursively by parent part index, with -1 meaning the root. At each level
     * child parts are created and descended into first, then the drawables owned by that part.
     * Every entity is added under createdEntity and recorded in the instance's id maps, which
     * createInstance later reads for clipping.
     */
    private fun doCreateEntities(model: CubismModel, track: CMvTrack_Moc3_Source, moc3Instance: CMvTrack_Moc3_Instance, targetPart: CubismPartView? = null, createdEntity: GEntity) {
        val partsIndex = targetPart?.getIndex() ?: -1
        val children = model.getPartViews().filter { it.getParentPartIndex() == partsIndex }
        val drawables = model.getDrawableViews().filter { it.getParentPartIndex() == partsIndex }

        children.forEach { partsView ->
            val entity = track.createPartEntity(model, partsView).also {
                createdEntity.getChildren().add(it)
                moc3Instance.getIdToPartEntityMap()[partsView.getId()] = it
            }
            doCreateEntities(model, track, moc3Instance, partsView, entity)
        }
        drawables.forEach { drawableView ->
            val entity = track.createArtMeshEntity(model, drawableView).also {
                createdEntity.getChildren().add(it)
                moc3Instance.getIdToDrawableEntity()[drawableView.getId()] = it
            }
        }
    }

    /**
     * 1つのパラメータに対しての更新
     */
    private fun local_update_paramAttrInfo(attr: CMvAttrF, param: CParameterSource) {
        // Falls back to the id string when the parameter has no name.
        attr.name = param.name ?: param.getId().idString
        attr.setRepeat(param.isRepeat)
        attr.setRangeMax(param.getRangeMax())
        attr.setRangeMin(param.getRangeMin())
        attr.getValueData()?.setBaseValue(param.getDefaultValue())
        // リピートの場合は値域を無制限にし、パラメータの範囲をリピート範囲とする
        if (attr.isRepeat) {
            attr.setRangeMax(Double.MAX_VALUE)
            attr.setRangeMin(-Double.MAX_VALUE)
            attr.setRepeatMax(param.getRangeMax())
            attr.setRepeatMin(param.getRangeMin())
        }
    }

    private fun local_update_partAttrInfo(attr: CMvAttrF, parts: CPartSource) {
        // Uses the id string when the local name is empty. Visibility becomes base value 1.0 or
        // 0.0.
        val name = parts.getLocalName().ifEmpty { parts.id.idString }
        attr.setName(name)
        attr.getValueData()!!.setBaseValue(if (parts.isVisible()) 1.0 else 0.0)
        attr.setGuid(parts.guid)
    }


    /**
     * 子パーツのGUIDを再帰で取得する
     */
    private fun findChildren(idArray: CArrayList<Guid>, children: List<ACParameterControllableSource>) {
        for (child in children) {
            if (child is CPartSource) {
                idArray.add(child.guid)
                findChildren(idArray, child.children)
            }
        }
    }

    /**
     * 指定ターゲットに関係するアフェクタIDリストの取得
     */
    private fun getRelatedAffecterList(track: CMvTrack_Moc3_Source, target: CDrawableId): List<CAffecterId> {
        return track.moc3Adapter.getAffecterBindings().values.filter { it.sourceDrawable == target || it.targetDrawable == target }
            .map { it.affecterId }
    }

    /**
     * 指定アフェクタに関連するDrawable IDの取得
     */
    private fun getRelatedDrawableByAffecter(track: CMvTrack_Moc3_Source, target: CAffecterId): List<CDrawableId> {
        val affecter = track.moc3Adapter.getAffecterBindings()[target] ?: return emptyList()
        return listOf(affecter.sourceDrawable, affecter.targetDrawable).filterNotNull()
    }

    /**
     * Walks up the parent chain through getParentDeformerId, nearest deformer first, and stops at
     * the first null.
     */
    private fun getAllParentDeformerId(track: CMvTrack_Moc3_Source, target: CParameterControllableId): List<CDeformerId> {
        val result = mutableListOf<CDeformerId>()
        var upperElement = track.getParentDeformerId(target)
        while (upperElement != null) {
            result.add(upperElement)
            upperElement = track.getParentDeformerId(upperElement)
        }
        return result
    }

}
