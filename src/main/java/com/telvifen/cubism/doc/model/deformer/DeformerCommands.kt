/*
 * Moves objects between deformers and removes deformers, adding each change to a GroupUndo.
 * setTargetDeformer does the real work: the two wrappers forward to it, and removeDeformer calls
 * it to move each child up to the removed deformer's own target. removeDeformers calls
 * removeDeformer for each deformer, deepest first. Transforms come from the model, and the
 * identity transform is used when the model returns none.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.ModelHandler
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo

/**
 * デフォーマの付け替えと削除。
 *
 * 付け替えでは、オブジェクトのキーフォームの点を古いデフォーマのローカル座標からキャンバス座標へ、
 * そこから新しいデフォーマのローカル座標へ写す（いまのパラメータでの形を保つ）。
 */
object DeformerCommands {

    /**
     * [source] を動かすデフォーマを [guid] にする。[keepShape] ならキャンバス上の形を保つ。
     * Undo は [undo] に加える。デフォーマを自分自身やその子孫に付けることはしない。
     */
    fun setTargetDeformer(model: CModel, source: ACParameterControllableSource, guid: CDeformerGuid, undo: GroupUndo?, keepShape: Boolean) {
        // An unchanged target returns at once, and no undo is recorded.
        if (source.targetDeformerGuid == guid) return
        // A deformer whose new target is itself or one of its descendants is refused silently,
        // before any undo entry is added.
        if (source is ACDeformerSource && createsCycle(model, source, guid)) return

        val handler = source.handler
        // Both undo entries are added before any point or the target guid is changed.
        undo?.plusAssign(handler.createUndo_forBasicSetting("Change Target Deformer"))
        if (keepShape) {
            undo?.plusAssign(handler.createUndo_forKeyformEdit("Change Target Deformer"))
            // Both transforms are fetched before the guid changes; a guid without a transform maps
            // points unchanged.
            val from = transformOf(model, source.targetDeformerGuid)
            val to = transformOf(model, guid)
            val forms = source.keyforms.toList()
            for (form in forms) {
                for (point in form.allPointRef) {
                    // A point that either transform cannot map keeps its old local position, and
                    // the remaining points still move.
                    val canvas = from.transformLocalToCanvas(point.pos) ?: continue
                    val local = to.transformCanvasToLocal(canvas) ?: continue
                    // Example: if the old deformer sends local (0.5, 0.5) to canvas (200, 300),
                    // the point is written at whatever local position the new target's transform
                    // gives for (200, 300).
                    point.moveToOnLocal(GVector2(local.x, local.y))
                }
            }
        }
        source.targetDeformerGuid = guid
        source.onModified()
    }

    /** [setTargetDeformer] と同じ（Undo は任意） */
    fun setParentDeformer(model: CModel, source: ACParameterControllableSource, guid: CDeformerGuid, undo: GroupUndo?, keepShape: Boolean = true) =
        setTargetDeformer(model, source, guid, undo, keepShape)

    /** [source] を、形を保ったままデフォーマ [guid] の下へ移す */
    fun moveUnder(model: CModel, source: ACParameterControllableSource, guid: CDeformerGuid, undo: GroupUndo?) =
        setTargetDeformer(model, source, guid, undo, true)

    /**
     * デフォーマ [guid] を削除する。それを動かすデフォーマに子を形を保ったまま付け替え、
     * モデルと親のパーツから外す。
     */
    fun removeDeformer(model: CModel, guid: CDeformerGuid): ACUndoable {
        val undo = GroupUndo("Remove Deformer")
        val modelSource = model.source
        // An unknown guid returns an empty group undo instead of failing.
        val deformer = modelSource.getDeformerSource(guid) ?: return undo
        val newTarget = deformer.targetDeformerGuid
        // Example: removing B from the chain root → A → B → mesh puts mesh under A, and its canvas
        // shape is kept.
        for (child in deformer.deformerChildren) {
            setTargetDeformer(model, child, newTarget, undo, true)
        }
        // The deformer is taken out of its parent part first, and that undo joins the same group.
        deformer.parent?.let { undo += it.handler.removePartChild(deformer) }
        // The contains check skips the set removal when the deformer has already left the set,
        // which can follow from removing it from its part.
        if (modelSource.deformerSourceSet.contains(deformer)) {
            // forceRedo runs the removal at once; the undo object is what performs the change.
            undo += ModelHandler.Undo_AddOrRemove_Deformer(modelSource, deformer, -1, false).also { it.forceRedo() }
        }
        // Instances are rebuilt once, after every change in this call.
        modelSource.updateModelInstances()
        return undo
    }

    /**
     * デフォーマ [guids] を削除する。[isRemoveRelatedObjects] なら、それらが動かしていた
     * オブジェクトも削除する（そうでなければ、残すデフォーマへ付け替える）。
     */
    fun removeDeformers(model: CModel, guids: List<CDeformerGuid>, isRemoveRelatedObjects: Boolean = false): ACUndoable {
        val undo = GroupUndo("Remove Deformers")
        val modelSource = model.source
        if (isRemoveRelatedObjects) {
            val removing = guids.toSet()
            // Related objects are non-deformers with any removed deformer anywhere in their chain
            // of parent deformers, not only as their direct target.
            val related = modelSource.allObjects.filter { it !is ACDeformerSource && it.allParentDeformers.any { d -> d.guid in removing } }
            if (related.isNotEmpty()) undo += modelSource.handler.removeObjects(related, model)
        }
        // 子から順に削除すると、付け替え先がすでに消えていることが無い
        val ordered = guids.mapNotNull { modelSource.getDeformerSource(it) }
            .sortedByDescending { it.allParentDeformers.size }
        for (deformer in ordered) {
            // Each removal adds its own GroupUndo inside this one.
            undo += removeDeformer(model, deformer.guid)
        }
        return undo
    }

    /** [deformer] を [target] に付けると循環するとき true（[target] が自分か自分の子孫） */
    internal fun createsCycle(model: CModel, deformer: ACDeformerSource, target: CDeformerGuid): Boolean {
        // Walks up from target, following each deformer's target until it reaches the root;
        // visited ends the walk if the existing hierarchy already loops.
        var guid = target
        val visited = HashSet<CDeformerGuid>()
        while (guid != CDeformerGuid.root() && visited.add(guid)) {
            if (guid == deformer.guid) return true
            // A guid with no deformer source ends the walk as no cycle.
            guid = model.source.getDeformerSource(guid)?.targetDeformerGuid ?: return false
        }
        // Root gives false. A repeated guid gives true, even when the existing loop does not
        // contain deformer. Example: target C in the chain C → D → root, for deformer A, reaches
        // root and gives false.
        return guid != CDeformerGuid.root()
    }

    private fun transformOf(model: CModel, guid: CDeformerGuid): ITransformBetweenLocalAndCanvas =
        model.getDeformerTransform(guid) ?: ITransformBetweenLocalAndCanvas.identity
}
