/*
 * Keeps, for each art path, a map from control point GUIDs to a triangle and barycentric weights
 * on an art mesh, so that the point can follow that mesh. refresh rebuilds every entry against the
 * path's first keyform and the mesh's first keyform (or its base positions). Entries whose mesh or
 * point can no longer be found are dropped. The companion functions run refresh or pruning over
 * every art path of a model. Each adds a SimpleUndo to the given group before it changes a map,
 * and the private ExtensionList snapshots a path's extension list so that removing an emptied
 * extension can be undone.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artMesh.PointInTriangleD
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArtPathPointGuid
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo

/**
 * アートパスの制御点を、アートメッシュの三角形の中の位置に結び付ける拡張。モデルの更新で、
 * 結び付けた制御点はアートメッシュの変形に付いて動く。
 */
@SerializableClass
class CArtPathPointToArtMeshExtension : ACExtension {

    /** 制御点の番号 → 結び付け先 */
    @Serialize
    @get:JvmName("artPathPointToPointInTriangle_")
    val artPathPointToPointInTriangle: HashMap<CArtPathPointGuid, CArtPathPointToArtMeshExtension_BindingData> = HashMap()

    /**
     * Returns the same live map as the property, not a copy, so a caller's edits change this
     * extension's bindings.
     */
    fun getArtPathPointToPointInTriangle(): HashMap<CArtPathPointGuid, CArtPathPointToArtMeshExtension_BindingData> = artPathPointToPointInTriangle

    @Deprecated("for serialize")
    constructor() : super()

    constructor(owner: CArtPathSource) : super(owner)

    @DontSerialize
    @HideInInspector
    override val isCopyPasteAvailable: Boolean
        get() = true

    @DontSerialize
    @HideInInspector
    override val isSingleExtensionInObject: Boolean
        get() = true

    /**
     * Gives the inspector tree a fixed label, whatever bindings the extension holds.
     */
    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        override fun getText(selector: com.telvifen.inspector.inspectorTree.TreeSelector): String = "ArtPath Point To ArtMesh"
    }

    /**
     * 制御点の結び付けを、いまのアートメッシュの形で求め直す: 既定のキーフォームの制御点の位置を
     * 含む（無ければもっとも近い）三角形を、結び付け先のアートメッシュの既定の形から探す。
     * アートメッシュが無くなった結び付けは外す。
     */
    fun refresh(modelSource: CModelSource) {
        // Returns without touching the map when the owner is not an art path or the path has no
        // keyform, so existing bindings survive in those cases.
        val path = owner as? CArtPathSource ?: return
        val form = path.keyforms.firstOrNull() ?: return
        // The map is copied before it is cleared so that the loop can rebuild it in place; any
        // entry that reaches a continue below is dropped for good.
        val entries = artPathPointToPointInTriangle.toMap()
        artPathPointToPointInTriangle.clear()
        for ((guid, data) in entries) {
            val mesh = modelSource.getArtMeshSource(data.drawableGuid) ?: continue
            // The control point is looked up by ctrlPtId in the first keyform only, so a point
            // missing there loses its binding.
            val point = form.positions.firstOrNull { it.ctrlPtId == guid } ?: continue
            // Uses the positions of the mesh's first keyform and falls back to the mesh's base
            // positions when it has no keyform.
            val meshPositions = mesh.keyforms.firstOrNull()?.positions ?: mesh.positions
            // When find returns null, the binding is dropped rather than kept with stale indices.
            val pit = PointInTriangleD.find(point.curvePointPosition.point, meshPositions, mesh.indices, 2, false) ?: continue
            // copy keeps drawableGuid and replaces only the triangle; the double weights are
            // narrowed to float.
            artPathPointToPointInTriangle[guid] = data.copy(pointInTriangle = CArtPathPointToArtMeshExtension_BindingData.TrianglePosition(
                pit.i0, pit.i1, pit.i2, pit.w0.toFloat(), pit.w1.toFloat(), pit.w2.toFloat()))
        }
    }

    override fun deepCopy(copyParam: CopyParam): CArtPathPointToArtMeshExtension = super.deepCopy(copyParam) as CArtPathPointToArtMeshExtension

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        // A source of any other type leaves this extension unchanged, including the base-class
        // state.
        if (copyable !is CArtPathPointToArtMeshExtension) return
        super.reinit(copyable, copyParam)
        // Clear followed by putAll refills the same map object that
        // getArtPathPointToPointInTriangle hands out; the entries are the source's immutable
        // binding objects.
        artPathPointToPointInTriangle.clear()
        artPathPointToPointInTriangle.putAll(copyable.artPathPointToPointInTriangle)
    }

    companion object {
        private fun extensionsOf(modelSource: CModelSource): List<CArtPathPointToArtMeshExtension> =
            modelSource.allArtPaths.flatMap { it.extensions.filterIsInstance<CArtPathPointToArtMeshExtension>() }

        /** すべてのアートパスの結び付けを求め直す（Undo は [undo] に加える） */
        fun refreshAll(modelSource: CModelSource, undo: GroupUndo?) {
            // Each extension gets its own undo entry, added before refresh rewrites its map; with
            // a null group the refresh still runs but nothing is recorded.
            for (extension in extensionsOf(modelSource)) {
                undo?.plusAssign(SimpleUndo("Refresh ArtPath Links", extension))
                extension.refresh(modelSource)
            }
        }

        /** 点を消したり加えたりした後に、結び付けを求め直す */
        fun refreshLinks(modelSource: CModelSource, undo: GroupUndo?) = refreshAll(modelSource, undo)

        /**
         * 結び付け先のアートメッシュや制御点が無くなった結び付けを外し、空になった拡張を
         * アートパスから外す。
         */
        fun checkAndRemoveAllArtPathPointSuppliers(modelSource: CModelSource, undo: GroupUndo?) {
            // Holds the GUIDs of all art meshes in the model, built once for the membership tests
            // below.
            val meshes = modelSource.allArtMeshes.map { it.guid }.toSet()
            for (path in modelSource.allArtPaths) {
                val extension = path.findExtension<CArtPathPointToArtMeshExtension>() ?: continue
                // When the path has no keyform, the point set is empty, so every binding on that
                // path counts as broken.
                val pointIds = path.keyforms.firstOrNull()?.positions?.map { it.ctrlPtId }?.toSet() ?: emptySet()
                // filter returns a new map, so removing its keys from the live map below does not
                // disturb the iteration.
                val broken = extension.artPathPointToPointInTriangle.filter { (guid, data) -> data.drawableGuid !in meshes || guid !in pointIds }
                // A path with nothing broken gets no undo entry.
                if (broken.isEmpty()) continue
                undo?.plusAssign(SimpleUndo("Remove ArtPath Links", extension))
                broken.keys.forEach { extension.artPathPointToPointInTriangle.remove(it) }
                if (extension.artPathPointToPointInTriangle.isEmpty()) {
                    // The extension-list snapshot is recorded before removeExtension so that the
                    // undo can put the extension back.
                    undo?.plusAssign(SimpleUndo("Remove ArtPath Links", ExtensionList(path)))
                    path.removeExtension(extension)
                }
            }
        }
    }

    /** アートパスの拡張の並び（Undo 用の取り分け） */
    private class ExtensionList(val path: CArtPathSource, val items: List<ACExtension>? = null) : ICopyable {
        /**
         * The copy captures the path's current extensions in a new list and shares the path
         * reference itself.
         */
        override fun deepCopy(param: CopyParam): ICopyable = ExtensionList(path, path.extensions.toList())

        override fun reinit(source: ICopyable, param: CopyParam) {
            // The cast fails for any other ICopyable. A snapshot without items restores nothing;
            // otherwise the path's list is cleared and refilled through addExtension in the saved
            // order.
            val items = (source as ExtensionList).items ?: return
            path.extensions.clear()
            items.forEach { path.addExtension(it) }
        }
    }
}
