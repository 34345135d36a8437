/*
 * Keeps the moc3 model's drawable and part entities in maps keyed by id string, plus one parameter
 * set for the model. The frame update reads the key parameter curves into that set, and the
 * parameter-control path copies a given set into it. Either path then calls updateMeshes, which
 * pushes the values into the SDK model, updates it and writes each drawable's new vertex positions
 * into its mesh. Hit testing reads the same drawable entities.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.paramCtrl.JacobianCalculator
import com.telvifen.cubism.doc.animation.paramCtrl.track.ArtMeshEntity
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.doc.model.id.CAffecterId
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWDrawableMeshEntity
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.type.GMatrix44
import com.telvifen.graphics3d.type.GVector2

/**
 * The entity of a moc3 track: one entity per part and per drawable of the moc3 model (filled by
 * the track source), with the parameter values the track gives them.
 */
class CMvTrack_Moc3_Instance(override val source: CMvTrack_Moc3_Source) : ICMvTrack_Instance(source.name), ParamCtrlTrackInstance {

    /**
     * Lookups for art meshes, hit testing and mesh updates all use this map; ids missing from it
     * are skipped.
     */
    private val idToDrawableEntity = HashMap<String, OWDrawableMeshEntity>()

    private val idToPartEntity = HashMap<String, GEntity>()

    fun getIdToDrawableEntity(): HashMap<String, OWDrawableMeshEntity> = idToDrawableEntity

    fun getIdToPartEntityMap(): HashMap<String, GEntity> = idToPartEntity

    override val jacPCCalculator: JacobianCalculator = JacobianCalculator()

    override val controllableTrackSource: IParamCtrlSupportedTrackSource
        get() = source

    override val trackInstance: ICMvTrack_Instance
        get() = this

    /**
     * Gives a newly constructed GMatrix44 when there is no canvas-to-track matrix.
     */
    override val canvasToTrackMat: GMatrix44
        get() = getCanvasToTrackMatrix() ?: GMatrix44()

    override val trackToCanvasMat: GMatrix44
        get() = getTrackToCanvasMatrix()

    /** Every drawable with its draw order, for picking the topmost one. */
    override val hitTestObjectCache: List<Pair<CDrawableId, Int>>
        get() = idToDrawableEntity.map { (id, entity) -> CDrawableId(id) to entity.meshRenderer.orderInLayer }

    /**
     * Built once from the track's model source, so it holds one entry per parameter of that model.
     */
    override val parameterSet: CParameterSet = CParameterSet(source.getModelSource())

    override fun getArtMeshEntity(drawableId: CDrawableId): ArtMeshEntity? = idToDrawableEntity[drawableId.idString]

    /** Takes the values of [paramSet], moves the meshes to them and marks the given drawables to be updated. */
    override fun minimumUpdateModel(
        paramSet: CParameterSet,
        drawableIdList: List<CDrawableId>,
        deformerIdList: List<CDeformerId>,
        affecterIdList: List<CAffecterId>
    ) {
        // When the caller passes this instance's own set, the values are already in place and the
        // copy is skipped.
        if (paramSet !== parameterSet) parameterSet.setValuesById(paramSet)
        updateMeshes()
        // Only the listed drawables are flagged, but updateMeshes has already written positions
        // for every drawable in the map.
        for (id in drawableIdList) idToDrawableEntity[id.idString]?.vertexPositionsDidChange = true
        source.setDirty()
    }

    /** Whether [pos] (track coordinates) lies on a visible drawable. */
    fun hitTest(pos: GVector2): Boolean = idToDrawableEntity.values.any { entity ->
        entity.hasNonZeroOpacity() && containsPoint(entity.getPositions(), entity.getIndices(), pos)
    }

    /**
     * Reads indices in triples as triangles; p interleaves x and y, so vertex i is at p[2i],
     * p[2i+1]. Triangles with an index past p are skipped, and leftover indices after the last
     * full triple are ignored.
     */
    private fun containsPoint(p: FloatArray, indices: IntArray, q: GVector2): Boolean {
        var t = 0
        while (t + 2 < indices.size) {
            val a = indices[t] * 2
            val b = indices[t + 1] * 2
            val c = indices[t + 2] * 2
            t += 3
            if (maxOf(a, b, c) + 1 >= p.size) continue
            val d1 = sign(q.x, q.y, p[a], p[a + 1], p[b], p[b + 1])
            val d2 = sign(q.x, q.y, p[b], p[b + 1], p[c], p[c + 1])
            val d3 = sign(q.x, q.y, p[c], p[c + 1], p[a], p[a + 1])
            val neg = d1 < 0 || d2 < 0 || d3 < 0
            val pos = d1 > 0 || d2 > 0 || d3 > 0
            // Inside means no two signs differ, and a zero sign (on an edge) counts as inside. For
            // a=(0,0), b=(1,0), c=(0,1) and q=(0.2,0.2), d1=0.2, d2=0.6 and d3=0.2, so q is
            // inside.
            if (!(neg && pos)) return true
        }
        return false
    }

    /**
     * Cross product of p−b and a−b; its sign tells which side of the line through a and b the
     * point p lies on.
     */
    private fun sign(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float =
        (px - bx) * (ay - by) - (ax - bx) * (py - by)

    override fun updateTrackInstance_testImpl(canvasView: com.telvifen.cubism.view.context.CEViewContext?, framePos: FramePos, trackRef: TrackReference) {
        super.updateTrackInstance_testImpl(canvasView, framePos, trackRef)
        // Without a key parameter effect, neither the parameters nor the meshes are updated.
        val keyParam = source.getKeyParam() ?: return
        for (attr in keyParam.attrList) {
            val id = CParameterIdParser.parse(attr.id) ?: continue
            val f = attr as? com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF ?: continue
            // Curve values are evaluated at the frame and narrowed to Float; attributes that are
            // not CMvAttrF or whose ids fail to parse are skipped.
            parameterSet.setValue(id, f.getDoubleValue(framePos.framePos).toFloat())
        }
        updateMeshes()
    }

    /** The moc3 model takes the values of [parameterSet], and the meshes the vertex positions it gives them. */
    private fun updateMeshes() {
        val model = source.sdkModel ?: return
        // Only parameters that are both in the SDK model and in parameterSet are copied.
        for (view in model.parameterViews) parameterSet[view.id]?.let { view.value = it.value }
        // The model must be updated before the drawable positions are read below.
        model.update()
        for (view in model.drawableViews) {
            idToDrawableEntity[view.id]?.meshContainer?.mesh?.positions = source.meshPositions(model, view)
        }
    }
}
