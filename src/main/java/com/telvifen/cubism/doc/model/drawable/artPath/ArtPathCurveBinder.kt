/*
 * Binds the control points of the first selected art path to the nearest points on the controller
 * curves of the first selected art mesh, then moves those points to follow the curves.
 * addKeyformUndo rebuilds the binding cache and records a keyform undo when bindings exist.
 * refreshBindings reads that same singleton cache, so it does nothing until an update has filled
 * it. clearCache empties the cache between edits.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.model.extension.controller.CControllerCurve
import com.telvifen.cubism.doc.model.extension.controller.CControllerExtension
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CArtPathPointGuid
import com.telvifen.type.CControllerCurveGuid
import com.telvifen.undo.GroupUndo
import com.telvifen.util.listOrNullIfEmpty
import unnamed.ControllableChecker

object ArtPathCurveBinder {

    /**
     * One point's binding: which curve it follows, the curve parameter of its nearest point, and
     * the canvas offset from that curve point to the control point.
     */
    private data class TempBinding(
        val curveGuid: CControllerCurveGuid,
        val totalT: Float,
        val diffVecOnCanvas: GVector2
    )

    private object CurveBindingCache {
        /**
         * Keyed by control point id and shared by every call on the object, so it holds the
         * bindings from the most recent update.
         */
        private val bindings = hashMapOf<CArtPathPointGuid, TempBinding>()

        fun hasBindings(): Boolean = bindings.isNotEmpty()
        fun isBound(guid: CArtPathPointGuid): Boolean = bindings.containsKey(guid)

        fun update(handler: ControlCurveHandler): Boolean {
            // Clears first, so any early return below leaves the cache empty rather than holding
            // bindings from the last art path.
            clear()

            if (isBindingRestricted(handler)) return false

            // Refreshes the curves before measuring distances, so nearest points come from their
            // current shape.
            handler.updateAllCurves()
            val curves = handler.controlCurves.listOrNullIfEmpty() ?: return false

            val pointGuidToTempBinding =
                handler.selectedArtPath.calculatedForm.positions.map { cArtPathFormPoint ->
                    val point = cArtPathFormPoint.curvePointPosition.point
                    // 点からカーブへの距離が最短となるカーブを選ぶ
                    val nearest = curves
                        .mapNotNull { it.getNearestPoint(point) }
                        .minByOrNull { it.distance }
                        ?: return false

                    cArtPathFormPoint.ctrlPtId to TempBinding(
                        curveGuid = nearest.curveGuid,
                        totalT = nearest.totalT,
                        diffVecOnCanvas = point - nearest.pos
                    )
                }
            bindings.putAll(pointGuidToTempBinding)

            // True only when at least one point was bound; an art path with no calculated points
            // yields false.
            return bindings.isNotEmpty()
        }

        fun clear() = bindings.clear()

        fun find(guid: CArtPathPointGuid): TempBinding? = bindings[guid]

        /**
         * Keeps only point refs whose source control point has a cached binding, which the lookups
         * in refreshBindings depend on.
         */
        fun getMatchingPointRefs(
            model: CModel,
            form: CArtPathForm
        ): List<ArtPathPointRefEx> = form.getAllPointRefEx(model)
            .filterIsInstance<ArtPathPointRefEx>()
            .filter { isBound(it.sourcePoint.ctrlPtId) }
    }

    private data class ControlCurveHandler(
        val selectedArtPath: CArtPath,
        val selectedArtMesh: CArtMesh,
        val model: CModel
    ) {
        /**
         * Recomputed on every access from the mesh's controller extensions, so it reflects curves
         * added or removed since the cache was built.
         */
        val controlCurves: List<CControllerCurve>
            get() = selectedArtMesh.source.extensions.filterIsInstance<CControllerExtension>()
                .flatMap { it.controlCurves }

        fun findCurveByBinding(binding: TempBinding): CControllerCurve? =
            controlCurves.firstOrNull { it.curveGuid == binding.curveGuid }

        /**
         * Returns null when the bound curve no longer exists; otherwise, for example, a curve
         * position of (10, 20) at totalT plus an offset of (3, -1) gives (13, 19).
         */
        fun getBindingPosition(binding: TempBinding): GVector2? =
            findCurveByBinding(binding)?.getPosOnCanvas(binding.totalT)?.plus(binding.diffVecOnCanvas)

        fun updateAllCurves() {
            controlCurves.forEach { it.updateInnerCurve(model) }
        }
    }

    /**
     * Returns null unless there is a current model, a selected art path and a selected art mesh;
     * only the first of each selection is used.
     */
    private fun findHandler(context: ActionContext2): ControlCurveHandler? {
        val model = context.editMode().currentModel ?: return null
        val artPath = context.selectedArtPaths()?.firstOrNull() ?: return null
        val artMesh = context.selectedArtMeshes()?.firstOrNull() ?: return null
        return ControlCurveHandler(artPath, artMesh, model)
    }

    private fun isBindingRestricted(handler: ControlCurveHandler) =
        ControllableChecker.isRestricted(handler.model, handler.selectedArtPath.source)

    /**
     * ArtPathの制御点のバインディングのUndoを追加します。
     */
    fun addKeyformUndo(context: ActionContext2, undo: GroupUndo) {
        val handler = findHandler(context) ?: return
        if (CurveBindingCache.update(handler)) {
            // The undo is added only after the cache has been filled successfully, so a failed
            // binding adds no undo entry.
            undo += handler.selectedArtPath.handler.createUndo_forKeyformEdit()
        }
    }

    fun refreshBindings(context: ActionContext2) {
        val handler = findHandler(context) ?: return
        if (!CurveBindingCache.hasBindings()) return
        // Updates the curves before reading positions, so points follow the curves' latest shape.
        handler.updateAllCurves()

        // 対象CArtPathのうちバインドされた制御点一覧
        val form = context.findForm(handler.selectedArtPath.guid) as? CArtPathForm ?: return
        val selectedPoints = CurveBindingCache.getMatchingPointRefs(
            model = handler.model,
            form = form
        ).listOrNullIfEmpty() ?: return

        selectedPoints.forEach { pointRefEx ->
            val binding = CurveBindingCache.find(pointRefEx.sourcePoint.ctrlPtId)!!
            // Skips a point whose curve has disappeared and leaves that point where it is.
            val bindingPosition = handler.getBindingPosition(binding) ?: return@forEach
            pointRefEx.moveToOnCanvas(bindingPosition)
        }
    }

    fun clearCache() = CurveBindingCache.clear()
}
