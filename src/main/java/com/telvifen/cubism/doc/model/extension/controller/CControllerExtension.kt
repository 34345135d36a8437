/*
 * Binds the vertices of art meshes to control curves and moves those vertices when the curves
 * change. bind reads each bound mesh's current keyform positions and maps them to canvas space
 * through the mesh's deformer transform. For each vertex it stores the nearest curve, the curve
 * parameter there and the offset from that curve point. apply evaluates each stored curve point
 * again, adds the offset, maps the result back to local space and moves the vertex in the current
 * keyform. needBind is the shared flag: topology changes, setNeedBind and copying can set it, bind
 * clears it, and apply and rebindIfDirty rebind first while it is set.
 */
package com.telvifen.cubism.doc.model.extension.controller

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.cubism.doc.model.extension.structureObserver.CTopologyObserverExtension
import com.telvifen.cubism.doc.model.extension.structureObserver.ITopologyObserver
import com.telvifen.cubism.doc.model.extension.structureObserver.TopologyChangedEvent
import com.telvifen.cubism.doc.model.extension.structureObserver.TopologyWillChangeEvent
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CControllerCurveGuid
import com.telvifen.type.CDrawableGuid
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.SimpleUndo

/**
 * コントローラ: 曲線（[controlCurves]）の制御点を動かすと、曲線に結んだアートメッシュ（持ち主と
 * [subArtMeshGuids]）の頂点がついて動く。頂点は [bind] のとき、いちばん近い曲線の位置とそこからの差で結ぶ。
 */
@SerializableClass
class CControllerExtension : ACExtension, ITopologyObserver {

    /**
     * Curves whose shape drives the vertices; bind ignores curves with fewer than two points and
     * recover deletes them.
     */
    @Serialize
    val controlCurves: CArrayList<CControllerCurve> = CArrayList()

    /**
     * Art meshes bound in addition to the owner; recover drops guids that no longer resolve in the
     * model.
     */
    @Serialize
    val subArtMeshGuids: CArrayList<CDrawableGuid> = CArrayList()

    /** 頂点と曲線の結び付き */
    @Serialize
    val bindings: CArrayList<Binding> = CArrayList()

    /**
     * True while the bindings may not match the meshes or curves; it starts true, so the first
     * apply binds.
     */
    @Serialize
    private var needBind: Boolean = true

    @Deprecated("for serialize")
    constructor() : super()

    constructor(owner: ACParameterControllableSource) : super(owner)

    override val isCopyPasteAvailable: Boolean
        get() = true

    override val isSingleExtensionInObject: Boolean
        get() = true

    /** 頂点ひとつの結び付き: 曲線 [curveGuid] の位置 [t] から [dx], [dy] ずれた所 */
    @SerializableClass
    class Binding() : ICopyable {
        @Serialize var meshGuid: CDrawableGuid? = null
        /**
         * Vertex number, i.e. the pair index into the flat x,y positions, so vertex i is at
         * positions[2i] and positions[2i+1].
         */
        @Serialize var index: Int = 0
        @Serialize var curveGuid: CControllerCurveGuid? = null
        /**
         * Curve parameter returned by nearestT for this vertex at bind time.
         */
        @Serialize var t: Float = 0f
        /**
         * Canvas-space offset from the curve point at t to the vertex, measured when bound.
         */
        @Serialize var dx: Float = 0f
        @Serialize var dy: Float = 0f

        override fun reinit(source: ICopyable, param: CopyParam) {
            val s = source as Binding
            // Each field is copied by assignment, so both bindings refer to the same guid objects.
            meshGuid = s.meshGuid; index = s.index; curveGuid = s.curveGuid; t = s.t; dx = s.dx; dy = s.dy
        }
    }

    /** Undo の作り方 */
    inner class Handler {
        fun createUndo(): ACUndoable = SimpleUndo("Controller", this@CControllerExtension)
    }

    @DontSerialize
    val handler: Handler = Handler()

    /**
     * True makes the next apply or rebindIfDirty rebind; false suppresses that until a topology
     * change sets it again.
     */
    fun setNeedBind(value: Boolean) {
        needBind = value
    }

    /** 曲線が結ぶアートメッシュ（持ち主と [subArtMeshGuids]） */
    fun boundArtMeshes(): List<CArtMeshSource> {
        // Without a model no guid can be resolved, so nothing is bound.
        val model = _owner?._modelSource ?: return emptyList()
        // The owner comes first, and only when it is itself an art mesh; sub guids that don't
        // resolve are skipped.
        return listOfNotNull(_owner as? CArtMeshSource) + subArtMeshGuids.mapNotNull { model.getArtMeshSource(it) }
    }

    /**
     * [model] のいまの形で、結ぶアートメッシュの各頂点をいちばん近い曲線の位置に結び直す。
     */
    fun bind(model: CModel) {
        // Every curve is set up and its inner curve rebuilt from the model before nearestT and
        // getPosOnCanvas are used.
        controlCurves.forEach { it.setup(this); it.updateInnerCurve(model) }
        // Old bindings are cleared even when no curve is usable, which leaves no vertex bound.
        bindings.clear()
        val curves = controlCurves.filter { it.points.size >= 2 }
        if (curves.isNotEmpty()) {
            for (mesh in boundArtMeshes()) {
                // Prefers the mesh's current keyform in the model and falls back to the source's
                // own positions.
                val p = (model.getObject(mesh.guid)?.currentKeyform as? CArtMeshForm)?.positions ?: mesh.positions
                val transform = model.getDeformerTransform(mesh.targetDeformerGuid)
                // Integer division ignores an odd trailing value; for example, 6 values give
                // vertices 0 to 2.
                for (i in 0 until p.size / 2) {
                    val local = GVector2(p[i * 2], p[i * 2 + 1])
                    // Without a deformer transform, local coordinates are used as canvas
                    // coordinates.
                    val pos = transform?.transformLocalToCanvas(local) ?: local
                    var best: Binding? = null
                    var bestDist = Float.MAX_VALUE
                    for (curve in curves) {
                        val t = curve.nearestT(pos)
                        // A curve that has no canvas position at t is skipped for this vertex.
                        val on = curve.getPosOnCanvas(t) ?: continue
                        // The squared distance is enough to pick the minimum, so no square root is
                        // taken.
                        val d = (pos.x - on.x) * (pos.x - on.x) + (pos.y - on.y) * (pos.y - on.y)
                        // Strict less-than keeps the earlier curve on a tie.
                        if (d < bestDist) {
                            bestDist = d
                            best = Binding().also { b ->
                                b.meshGuid = mesh.guid; b.index = i; b.curveGuid = curve.curveGuid; b.t = t
                                b.dx = pos.x - on.x; b.dy = pos.y - on.y
                            }
                        }
                    }
                    // A vertex stays unbound when every curve was skipped.
                    best?.let { bindings.add(it) }
                }
            }
        }
        // Cleared even if nothing was bound, so apply won't retry until the flag is set again.
        needBind = false
        // Registers for topology events on the meshes just bound, so a later mesh change marks the
        // bindings stale.
        resetTopologyObservers()
    }

    /**
     * 曲線のいまの形に合わせて、結んだ頂点を [model] の各アートメッシュのいまのキーフォームで動かす。
     */
    fun apply(model: CModel) {
        // Lazy rebind before moving anything.
        if (needBind) bind(model)
        // Needed when no bind ran; after a bind it repeats the same curve setup.
        controlCurves.forEach { it.setup(this); it.updateInnerCurve(model) }
        // Bindings whose curve guid is no longer here are skipped below.
        val curves = controlCurves.associateBy { it.curveGuid }
        // Grouping by mesh means the transform lookup and onModified happen once per mesh.
        for ((meshGuid, list) in bindings.groupBy { it.meshGuid }) {
            val mesh = model.getObject(meshGuid) ?: continue
            val form = mesh.currentKeyform ?: continue
            val refs = form.allPointRef
            val transform = model.getDeformerTransform(mesh.source.targetDeformerGuid)
            for (b in list) {
                val on = curves[b.curveGuid]?.getPosOnCanvas(b.t) ?: continue
                // Example: curve point (100, 50) with dx 3 and dy -2 puts the vertex at canvas
                // (103, 48).
                val canvas = GVector2(on.x + b.dx, on.y + b.dy)
                // Maps back to local space, the inverse of bind's mapping; an index beyond
                // allPointRef is ignored.
                refs.getOrNull(b.index)?.moveToOnLocal(transform?.transformCanvasToLocal(canvas) ?: canvas)
            }
            // Called for every mesh in the group, even when no vertex moved.
            mesh.source.onModified()
        }
    }

    /** 無くなったアートメッシュ・短すぎる曲線を除く */
    override fun recover() {
        val model = _owner?._modelSource
        // Sub meshes are checked only when a model is reachable.
        if (model != null) subArtMeshGuids.removeAll { model.getArtMeshSource(it) == null }
        controlCurves.removeAll { it.points.size < 2 }
        val curveGuids = controlCurves.map { it.curveGuid }.toSet()
        // Bindings go when their curve is gone or, with a model, when their mesh no longer
        // resolves.
        bindings.removeAll { it.curveGuid !in curveGuids || (model != null && model.getArtMeshSource(it.meshGuid) == null) }
    }

    /** 結ぶアートメッシュの構成が変わったら結び直すよう、各アートメッシュに通知を頼む */
    fun resetTopologyObservers() {
        for (mesh in boundArtMeshes()) {
            // Creates and attaches the topology observer extension when the mesh has none.
            val ext = mesh.findExtension<CTopologyObserverExtension>() ?: CTopologyObserverExtension(mesh).also { mesh.addExtension(it) }
            // bind runs this each time, so the check keeps this extension from being registered
            // twice.
            if (!ext.observers.contains(this)) ext.observers.add(this)
        }
    }

    override fun topologyWillChange(event: TopologyWillChangeEvent) {}

    override fun topologyChanged(event: TopologyChangedEvent) {
        // Only marks the bindings; rebinding waits for apply or rebindIfDirty.
        needBind = true
    }

    override fun setup(owner: ACParameterControllableSource) {
        super.setup(owner)
        // Curves are set up with this extension again whenever the owner is set.
        controlCurves.forEach { it.setup(this) }
    }

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        super.reinit(copyable, copyParam)
        val src = copyable as CControllerExtension
        controlCurves.clear()
        // Curves are deep-copied and set up with the new extension.
        src.controlCurves.mapTo(controlCurves) { (it.deepCopy(copyParam) as CControllerCurve).also { c -> c.setup(this) } }
        subArtMeshGuids.clear()
        // Guids are added as the same objects.
        subArtMeshGuids.addAll(src.subArtMeshGuids)
        bindings.clear()
        src.bindings.mapTo(bindings) { it.deepCopy(copyParam) as Binding }
        // A duplicate always rebinds, and so does a copy of a source that still needed rebinding.
        needBind = src.needBind || copyParam.isDuplicate()
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        // Shows the curve count, e.g. "Controller (3)".
        override fun getText(selector: TreeSelector): String = "Controller (${controlCurves.size})"
        override fun getChildren(selector: TreeSelector): List<Any> = emptyList()

        /** Bind (the vertices again to the curves as they are now) and Recover in the node's menu. */
        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
            // The parent's items and result come first; the two entries are added after them.
            val result = super.canShowMenu(menu, selector)
            menu.addMenuItem(CMenuItem("Bind").also { it.addOnAction(ControllerBindAction(selector, it, this@CControllerExtension)) })
            menu.addMenuItem(CMenuItem("Recover").also { it.addOnAction(ControllerRecoverAction(this@CControllerExtension, selector)) })
            return result
        }
    }

    /** 結び直しが要るときだけ、[model] の形で結び直す */
    fun rebindIfDirty(model: CModel) {
        if (needBind) bind(model)
    }
}
