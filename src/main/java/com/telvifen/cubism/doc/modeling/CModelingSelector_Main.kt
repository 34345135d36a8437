/*
 * Holds the modeling document's current selection of parameter-controllable objects and the points
 * picked inside them. Objects enter through the addSelected overloads, and the id overload looks
 * the object up first. The point methods add the owning object's selection before touching its
 * pointSelector. The addSelected_exe override records the last target deformer and part. Readers
 * resolve selected guids against the document's model source or a given model, dropping any guid
 * that no longer resolves. One bounding box instance lives as long as the selector and is returned
 * by every bounding box accessor.
 */
package com.telvifen.cubism.doc.modeling

import com.telvifen.core.id.Id
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformerSelection
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.drawable.artMesh.ArtMeshSelection
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.extension.controller.CControllerExtension
import com.telvifen.cubism.doc.model.parts.ArtPathSelection
import com.telvifen.cubism.doc.selection.ACGuidSelector
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.boundingBox.CBoundingBox_forModel
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.ISelection
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CPartGuid
import com.telvifen.util.log.AppLogger

class CModelingSelector_Main(val doc: CModelingDocument) : ACGuidSelector<ACParameterControllableSelection>(),
    Iterable<ACParameterControllableSelection> {

    //最後にターゲットとしたデフォーマ
    var lastTargetDeformerGuid: CDeformerGuid = CDeformerGuid.nullGuid()

    //最後に選択したパーツ
    var lastPartGuid: CPartGuid? = null

    //これを使い回す
    override val boundingBox = CBoundingBox_forModel()

    /** Same as [boundingBox]. */
    val boundingBox_2: CBoundingBox_forModel
        get() = boundingBox


    //public
    //=================================================================
    /**選択中のポイント　を編集可能なものを返す**/
    fun getSelectedEditablePoints(g: ActionContext2): List<IPointRef> {
        // Keeps only selections whose source is editable in its hierarchy and editable in context
        // g. It then flattens each one's pointSelector into one list, so points of objects failing
        // either check are left out.
        return this@CModelingSelector_Main.get_selected()
                .filter { selection ->
                    //編集可能なもののみ
                    selection.source.isEditableInHierarchy &&
                    g.isEditable(selection.source)

                }
                .flatMap { selection ->
                    selection.pointSelector
                }
    }

    /**
     * Only parameter-controllable selections pass; addSelected_exe asserts this before its cast.
     */
    override fun validateSelectedItem(s: ISelection): Boolean {
        return s is ACParameterControllableSelection
    }


    /**
     * Resolves each selected guid in the given model, not the document's model source. Guids that
     * model lacks are dropped, so the list can be shorter than the selection.
     */
    fun getAllSelectedObjects(model: CModel): List<ACParameterControllable> {
        return this@CModelingSelector_Main.get_selected()
                .mapNotNull { selection ->
                    model.getObject(selection.guid)
                }
    }

    /**
     * Does the same lookup as getAllSelectedObjects, but against doc.modelSource, returning
     * sources.
     */
    fun getSelectedObjects(): List<ACParameterControllableSource> {
        return get_selected()
                .mapNotNull { selection ->
                    doc.modelSource.getObject(selection.guid)
                }
    }

    /**選択したArtMesh取得**/
    fun getSelectedArtMeshes(): List<CArtMeshSource> {
        // Selections of other kinds, or whose handler gives no art mesh source, are skipped, so a
        // mixed selection yields only its art meshes.
        return this@CModelingSelector_Main.get_selected()
                .mapNotNull { selection: ACParameterControllableSelection ->
                    (selection as? ArtMeshSelection)?.handler?.artMeshSource
                }
    }

    /**選択したArtPath取得**/
    fun getSelectedArtPathes(): List<CArtPathSource> {
        return this@CModelingSelector_Main.get_selected()
                .mapNotNull { selection: ACParameterControllableSelection ->
                    (selection as? ArtPathSelection)?.handler?.artPathSource
                }
    }

    fun getSelectedDeformers(): List<ACDeformerSource> {
        // Only ACDeformerSelection items contribute, and a null deformerSource is dropped.
        return get_selected().mapNotNull { selection ->
            (selection as? ACDeformerSelection)?.deformerSource
        }
    }

    /** The selected objects, as a property ([getSelectedObjects]). */
    @get:JvmName("selectedObjects_")
    val selectedObjects: List<ACParameterControllableSource>
        get() = getSelectedObjects()

    /**
     * Like selectedObjects, these properties rename their JVM getters with a trailing underscore,
     * since a plain getter would be named like the matching function and clash with it. Every read
     * rebuilds the list.
     */
    @get:JvmName("selectedArtMeshes_")
    val selectedArtMeshes: List<CArtMeshSource>
        get() = getSelectedArtMeshes()

    @get:JvmName("selectedArtPathes_")
    val selectedArtPathes: List<CArtPathSource>
        get() = getSelectedArtPathes()

    @get:JvmName("selectedDeformers_")
    val selectedDeformers: List<ACDeformerSource>
        get() = getSelectedDeformers()

    /** The selection becomes [selections]. */
    fun replaceSelected(selections: List<ISelection>) = clearAndAddAllSelected(selections)

    /** The selection becomes [selections]. */
    fun setSelection(selections: List<ISelection>) = clearAndAddAllSelected(selections)

    /** Adds [selection] to the selection. */
    fun addSelection(selection: ISelection) = addSelected(selection)

    /** The selection becomes the objects [sources]. */
    @JvmName("selectSources")
    fun select(sources: List<ACParameterControllableSource>) = clearAndAddAllSelected(sources.map { it.selection })


    /**add 選択に加える**/
    override fun addSelected_exe(s: ISelection, index: Int) {
        // A wrong selection type fails this assertion, or the cast below when assertions are off.
        assert(validateSelectedItem(s)) { "validation error : $s" }
        s as ACParameterControllableSelection

        super.addSelected_exe(s, index)

        // lastTargetDeformerGuid always follows the latest added selection. lastPartGuid changes
        // only when the source's parent guid is a CPartGuid, so a source with no parent or a
        // non-part parent keeps the previous part; it stays null until a part parent is seen.
        lastTargetDeformerGuid = (s.handler).source.targetDeformerGuid
        ((s.handler).source.parent?.guid as? CPartGuid)?.let { lastPartGuid = it }
    }

    /* 追加
    **/
    fun addSelected__partsDataNode___testImpl(obj: Any?, index: Int = -1): ACParameterControllableSelection {
        // Only ACParameterControllableSource objects can be added this way; anything else, null
        // included, throws IllegalStateException.
        return when (obj) {
            is ACParameterControllableSource -> addSelected(obj)
            else -> throw IllegalStateException("Not impl : $obj")
        }
    }

    fun addSelected(obj: ACParameterControllableSource, index: Int = -1): ACParameterControllableSelection {
        // Returns the selection read from the source, so the caller gets the object handed to the
        // base addSelected.
        val selection = obj.selection
        addSelected(selection, index)
        return selection
    }

    fun addSelected(id: Id, index: Int = -1): ACParameterControllableSelection? {
        // A linear search over every object of the model source, where the first id match wins; a
        // missing id is logged and yields null instead of throwing.
        val item = doc.modelSource.allObjects.firstOrNull { it.id == id }
        if (item == null) {
            AppLogger.error("error at addSelected : object for $id not exists")
            return null
        }

        return addSelected(item, index)
    }

    /**
     * Adds each reference in list order through addSelectedPoint. An unsupported owner throws part
     * way, and the earlier points stay added.
     */
    fun addAllSelectedPoint(pointsRefs: List<IPointRef>) {
        pointsRefs.forEach { addSelectedPoint(it) }
    }

    /**
     * Removes each reference in turn; owners stay selected even when their last point is removed.
     */
    fun removeAllSelectedPoint(pointsRefs: List<IPointRef>) {
        pointsRefs.forEach { removeSelectedPoint(it) }
    }

    /**
     * Adding a point selects its owning object too. The owner is either a parameter-controllable
     * source or a controller extension, for which the extension's _owner source is used; any other
     * owner throws UnsupportedOperationException.
     */
    fun addSelectedPoint(pointsRef: IPointRef) {
        val owner = pointsRef.owner
        if (owner is ACParameterControllableSource) {
            if (!isSelected(owner.selection)) {
                addSelected(owner.selection)
            }
            // Removing before adding means a point that was already selected is re-added instead
            // of being added on top of itself.
            owner.selection.pointSelector.remove(pointsRef)
            owner.selection.pointSelector.add(pointsRef)
        } else if (owner is CControllerExtension) {
            // The extension must have an owner; a null _owner throws here.
            val m: ACParameterControllableSource = owner._owner!!
            if (!isSelected(m.selection)) {
                addSelected(m.selection)
    }
            m.selection.pointSelector.remove(pointsRef)
            m.selection.pointSelector.add(pointsRef)

        } else {
            throw UnsupportedOperationException("not implemented : $pointsRef")
        }
    }

    fun removeSelectedPoint(pointsRef: IPointRef) {
        val owner = pointsRef.owner
        if (owner is ACParameterControllableSource) {
            owner.selection.pointSelector.remove(pointsRef)
        } else if (owner is CControllerExtension) {
            val m: ACParameterControllableSource = owner._owner!!
            m.selection.pointSelector.remove(pointsRef)

        } else {
            throw UnsupportedOperationException("not implemented : $pointsRef")
        }
    }

    /**
     * Unlike addSelectedPoint, this does not handle controller extension owners, so they throw.
     */
    fun selectPoint(pointsRef: IPointRef, isShiftDown: Boolean) {
        val owner = pointsRef.owner
        if (owner is ACParameterControllableSource) {
            if (!isSelected(owner.selection)) {
                addSelected(owner.selection)
            }
            owner.selection.pointSelector.select(pointsRef, isShiftDown)
        } else {
            throw UnsupportedOperationException("not implemented : $pointsRef")
        }
    }

    /** The selections, in selection order. */
    override fun iterator(): Iterator<ACParameterControllableSelection> = getSelected().iterator()

    /** The bounding box of the selection (the same instance as [boundingBox]). */
    val cachedBoundingBox: CBoundingBox_forModel
        get() = boundingBox

    /** The bounding box of the selection ([boundingBox]). */
    @JvmName("boundingBoxFunc")
    fun getBoundingBox(): CBoundingBox_forModel = boundingBox
}
