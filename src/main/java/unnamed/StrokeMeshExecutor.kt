/*
 * Turns drawn strokes into meshes on the selected entries while keeping a backup of those meshes
 * to restore from. One shared EditMeshMemory holds deep copies made by captureTargetMeshes, and
 * restoreTargetMeshes writes them back by position. generateStrokeMeshes restores before building,
 * so each regeneration starts from the pre-stroke mesh rather than adding onto earlier output.
 * endStrokeEdit restores the backup, clears the strokes and closes the edit, optionally undoing
 * it; refreshStrokeEdit drops both backup and strokes.
 */
package unnamed

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathContext
import com.telvifen.cubism.doc.model.drawable.artPath.Line.Utils.PathMeasure
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.action.LineMeshSetting
import com.telvifen.cubism.view.context.action.LineMeshSettingProvider
import com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh.StrokeMeshGenerator
import com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh.StrokeWeightSampler
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.toArrayList
import app.text.Messages

/**
 * 線メッシュ用
 */
object StrokeMeshExecutor {
    /**
     * Shared by every call: captures replace its list, clearing empties it, and restores read it
     * by index.
     */
    private var editMemory = EditMeshMemory()

    /**
     * undo情報を加える
     */
    fun addUndoEdit(z: SelectionGroupAction) {
        // edit undo
        val groupUndo = z.undoContext().getCurrentUndo()
            ?: throw IllegalStateException(Messages.identity("beginEditのあとで呼び出して下さい : "))
        // グループにいれる
        val meshEditUndo = SimpleUndo(
            Messages.translate("CUB3-2908"),
            editMemory
        )
        // undo/redo時のリスナーを設定
        meshEditUndo.addUndoRedoListener { }
        // Reached only when a current group undo exists; otherwise the lookup above throws
        // IllegalStateException and nothing is added.
        groupUndo.addEdit(meshEditUndo, true)
    }

    /**
     * 編集対象メッシュ有無
     */
    fun hasTargetMeshes(): Boolean {
        // Entries without a mesh are skipped at capture, so this can be false even right after a
        // capture.
        return editMemory.targetMeshes.isNotEmpty()
    }

    /**
     * 編集対象と線をクリアして再描画する
     */
    fun refreshStrokeEdit(pack: CECompletePack) {
        // Each missing piece ends the call early, before anything is cleared.
        val z = RefreshTask.findAction(pack) ?: return
        val view = z.viewContext() ?: return
        // 線セット情報取得
        val strokeDataManager = view.strokeDataManager ?: return
        // メッシュ情報初期化
        clearTargetMeshes()
        // 線をクリア
        strokeDataManager.clearPaths()
        // Runs after the backup and paths are cleared, so the redraw shows no strokes.
        PackRefresher.refresh(pack)
        pack.repaintCanvas() // 再描画
    }

    /**
     * 編集対象メッシュをクリア
     */
    private fun clearTargetMeshes() {
        editMemory.targetMeshes.clear()
    }

    /**
     * メッシュをとっておく
     */
    fun captureTargetMeshes(z: SelectionGroupAction) {
        // 編集対象のメッシュを覚えておく
        editMemory.targetMeshes = z.checkableEntries()
            .mapNotNull { it.mesh()?.deepCopy() as GEditableMesh2? }
            .toArrayList()
    }

    /**
     * メッシュをとっておく
     */
    fun captureTargetMeshes(list:List<SelectionGroupAction.CheckableEntry>){
        // 編集対象のメッシュを覚えておく
        editMemory.targetMeshes = list
            .mapNotNull { it.mesh()?.deepCopy() as GEditableMesh2? }
            .toArrayList()
    }

    /**
     * メッシュを復元
     */
    private fun restoreTargetMeshes(list:List<SelectionGroupAction.CheckableEntry>): Boolean {
        // 保存したメッシュから復元
        if (!hasTargetMeshes()) {
            // 未取得なら現在のメッシュを覚えておく
            captureTargetMeshes(list)
        }
        // Pairs entry i with backup i, so the backup must have been taken from this same list, in
        // the same order, with every entry holding a mesh.
        for ((i, entry) in list.withIndex()) {
            val entryMesh = entry.mesh()
            // Overwrites the live mesh in place, discarding whatever geometry earlier generation
            // put there.
            entryMesh.reinit(editMemory.targetMeshes[i])
        }
        return true
    }

    /**
     * 線からメッシュを生成する
     */
    fun generateStrokeMeshes(z: SelectionGroupAction, list: List<SelectionGroupAction.CheckableEntry> ) {
        // 線から、メッシュを作成する
        val view = z.viewContext()
        val strokeDataManager = view.strokeDataManager
        // The merged path is index 0 and each separate path follows; with two separate paths there
        // are three outlines.
        val mergedLines = listOf(strokeDataManager.getMergedPath()) + strokeDataManager.strokeData.separatePaths
        val weightSource = strokeDataManager.getWeightPairs()
        val image = LineMeshSettingProvider.currentSetting()

        // The first element of each is the outline and the second the per-point
        // widths; both are passed on together, so their lengths match. Each path is a band.
        val outlines = mergedLines.map { computeStrokeOutline(image, it, weightSource) }
        applyStrokeMeshes(list, outlines, image)
    }

    /**
     * 線から形成したアウトラインと各ポイントの幅情報を返す
     */
    private fun computeStrokeOutline(
        setting: LineMeshSetting,
        mergedLine: ArrayList<GVector2>,
        weightSource: ArrayList<Pair<Float, Float>>
    ): Pair<ArrayList<GVector2>, ArrayList<Float>> {
        val artPath = ArtPathContext()
        mergedLine.forEach { artPath.addPoint(it, 0f) }
        // Only the last value is used, as the length passed to divisionCount; an empty result
        // counts as 0f.
        val array = PathMeasure.length(mergedLine)

        val driver = LineMeshSetting.divisionCount(array.lastOrNull() ?: 0f, setting.meshStepPixel)
        val width = setting.width
        val outline = artPath.subdivide(driver).points()
        val normalizedWeights = StrokeWeightSampler.sampleWeights(outline, weightSource)
        // Sampled weights are scaled by the setting width, so a weight of 0.5 with width 20
        // becomes 10.
        val scaledWeights = normalizedWeights.map { it.toFloat() * width }.toArrayList()
        return outline to scaledWeights
    }

    /**
     * アウトラインと線幅を各対象に適用する
     */
    private fun applyStrokeMeshes(
        list: List<SelectionGroupAction.CheckableEntry>,
        outlines: List<Pair<ArrayList<GVector2>, ArrayList<Float>>>,
        setting: LineMeshSetting
    ) {
        val restored = restoreTargetMeshes(list)
        // restoreTargetMeshes only returns true, and this assert runs only with JVM assertions
        // enabled; the call above must stay, because it resets the meshes.
        assert(restored)

        // Entries are the outer loop and outlines the inner one, so every entry gets every
        // outline; the last argument is false only for index 0, the merged path.
        list.forEach {
            outlines.forEachIndexed { i, (outline, scaledWeights) ->
                StrokeMeshGenerator.buildMesh(it, outline, scaledWeights,
                    setting, i > 0
                )
            }
        }
    }

    /**
     * 線メッシュ作成終了
     * @param isUndo undoするかどうか
     */
    fun endStrokeEdit(pack:CECompletePack, isUndo: Boolean = false) {
        val z = RefreshTask.findAction(pack) ?: return
        // Starts an edit only when none is active, so the restore below happens inside an edit
        // that endEdit then closes.
        if (!z.undoContext().isEditing) {
            StrokeMeshGenerator.beginEdit(z)
        }
        val meshes = z.checkableEntries()
        // 編集前の状態に復元
        restoreTargetMeshes(meshes)
        // 線をクリア
        val strokeDataManager = z.viewContext().strokeDataManager
        strokeDataManager.clearPaths()
        StrokeMeshGenerator.endEdit(z)
        // Undo runs after the edit is closed, and only when it was requested and the manager has
        // something to undo.
        if (isUndo && z.undoContext().undoManager.canUndo()) {
            z.undoContext().undoManager.undo()
        }
    }

    /**
     * メッシュのバックアップ
     */
    class EditMeshMemory : ICopyable {
        /**
         * Holds copies made with deepCopy, not the live meshes themselves.
         */
        var targetMeshes = ArrayList<GEditableMesh2>()

        // コピー対象メンバの保存
        override fun reinit(
            otherObj: ICopyable,
            copyParam: CopyParam
        ) {
            val dest: EditMeshMemory =
                otherObj as? EditMeshMemory ?: throw IllegalStateException("reinit type mismatch : $otherObj")

            // Replaces the list rather than merging into it, copying each mesh with deepCopy.
            targetMeshes.clear()
            for (mesh in dest.targetMeshes) {
                targetMeshes.add(mesh.deepCopy() as GEditableMesh2)
            }
        }

        override fun deepCopy(copyParam: CopyParam): EditMeshMemory {
            val copy = super.deepCopy(copyParam)!!
            return copy as EditMeshMemory
        }

        override fun equals(other: Any?): Boolean {
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return super.hashCode()
        }

        override fun toString(): String {
            return super.toString()
        }
    }
}
