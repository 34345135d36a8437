package com.telvifen.cubism.doc.modeling

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.IFileContent
import com.telvifen.cubism.doc.files.SaveRetryHelper
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.ModelHandler
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CArrayList
import com.telvifen.type.FileContentInstanceGuid
import com.telvifen.type.Guid
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.log.AppLogger
import com.telvifen.util.verify.VerifyState
import java.io.File
import javax.swing.JFileChooser

/**
 * A model open in the editor: the [CModelSource] being edited, the file it is read from and saved
 * to, the views that show it and its edit modes (modeling, mesh editor, texture editor), each with
 * its undo history.
 *
 * The document is its own file content: one model file holds one model.
 *
 * @param modelSource the model; it is tied to this document ([CModelSource.document])
 */
class CModelingDocument(
    @HideInInspector val completePack: CECompletePack,
    modelSource: CModelSource
) : IDocument, IFileContent, ICTreeAccessible {

    /**
     * The JVM name keeps this property's getter from clashing with the explicit getModelSource()
     * below. Both would otherwise compile to the same method.
     */
    @get:JvmName("modelSource_")
    @HideInInspector
    val modelSource: CModelSource = modelSource

    /**
     * This is the function form for callers that use a getter call. It returns the same object as
     * the property.
     */
    fun getModelSource(): CModelSource = modelSource

    /** The file the model is read from and saved to; null until the model is first saved. */
    override var file: File? = null

    /** Guid of this loaded instance of the model file (copied data remembers where it came from). */
    val fileContentInstanceGuid: FileContentInstanceGuid = FileContentInstanceGuid()

    /** The views that show this document, the first one being its main modeling view. */
    @HideInInspector
    val viewContexts = ViewContextList()

    /**
     * This is renamed on the JVM so that getEditMode_modeling() below can keep the plain getter
     * name.
     */
    @get:JvmName("editMode_modeling_")
    val editMode_modeling: CModelingEditMode_Main

    fun getEditMode_modeling(): CModelingEditMode_Main = editMode_modeling

    /**
     * This is renamed on the JVM so that getEditMode_meshEdit() below can keep the plain getter
     * name.
     */
    @get:JvmName("editMode_meshEdit_")
    val editMode_meshEdit: CModelingEditMode_MeshEditor

    fun getEditMode_meshEdit(): CModelingEditMode_MeshEditor = editMode_meshEdit

    val editMode_textureEdit: CModelingEditMode_TextureEditor

    /**
     * Only internal_setEditMode changes this, and it starts as the modeling mode.
     */
    var _curEditMode: CModelingEditMode_Base
        private set

    /** When the document was last changed (milliseconds). */
    var lastModifiedTime: Long = 0L
        /**
         * This starts at 0 while lastSavedTime starts at the construction time, so a newly made or
         * read document is not modified until its first edit.
         */
        private set

    /** When the document was last saved or read (milliseconds). */
    var lastSavedTime: Long = System.currentTimeMillis()
        /**
         * Modification is a strict comparison with lastModifiedTime. An edit stamped 5000 after a
         * save stamped 5000 does not mark the document as changed; an edit at 5001 does.
         */
        private set

    /** Whether the hint about form animation views has been shown for this document. */
    var isFaHintDialogShown: Boolean = false

    /** Visibility of every object, kept by [saveVisibleMap] and brought back by [loadVisibleMap]. */
    private val visibleMap = HashMap<Guid, Boolean>()

    /**
     * The fields declared above are already set here. The modes receive this document while it is
     * still being built, so while CModelingEditMode_Main is constructed, editMode_meshEdit,
     * editMode_textureEdit and _curEditMode are not yet assigned and must not be read.
     */
    init {
        // The model is tied to this document before any mode is built, so the modes see the link
        // from the start.
        modelSource.document = this
        editMode_modeling = CModelingEditMode_Main(completePack, this)
        editMode_meshEdit = CModelingEditMode_MeshEditor(completePack, this)
        editMode_textureEdit = CModelingEditMode_TextureEditor(completePack, this)
        _curEditMode = editMode_modeling
    }

    /** Name of the model. */
    val modelName: String
        get() = modelSource.name

    /** Name of the file without its extension, or the model name while the model has no file. */
    val fileName: String
        get() = file?.nameWithoutExtension ?: modelName

    /** The handler that edits the model. */
    @HideInInspector
    val handler: ModelHandler
        get() = modelSource.handler

    /** The selector of the modeling mode. */
    @get:JvmName("selector_")
    @HideInInspector
    val selector: CModelingSelector_Main
        get() = editMode_modeling.selector

    /**
     * This is the function form of the selector property. The property's getter is renamed on the
     * JVM to avoid the clash.
     */
    fun getSelector(): CModelingSelector_Main = selector

    /** Whether the document has been changed since it was saved or read. */
    val isModifiedAfterSaving: Boolean
        get() = lastModifiedTime > lastSavedTime

    override fun getCurrentEditMode(): CModelingEditMode_Base = _curEditMode

    override fun getFileContent(): IFileContent = this

    /**
     * Wall-clock milliseconds are compared with lastSavedTime by isModifiedAfterSaving.
     */
    override fun updateLastModifiedTime() {
        lastModifiedTime = System.currentTimeMillis()
    }

    /**
     * Makes [mode] (one of this document's modes) the mode the document is edited in; its views
     * follow. The caller tells the main frame.
     */
    fun internal_setEditMode(mode: CModelingEditMode_Base) {
        // A mode of another document throws IllegalStateException, and nothing changes.
        check(mode.doc === this) { "edit mode of another document : $mode" }
        _curEditMode = mode
        // This iterates over a copy, so views added or removed while switching do not disturb the
        // loop.
        for (viewContext in viewContexts.toList()) {
            viewContext.internal_setEditMode(mode, null)
        }
    }

    /**
     * The model has been changed by an edit: its instances are rebuilt and the views that show it
     * are brought up to date.
     *
     * @param structureChanged objects were added or removed
     */
    fun fireModelChanged(structureChanged: Boolean) {
        // The structure notice comes before the instances are rebuilt. The palettes, inspector and
        // canvas are refreshed only after the rebuild, from the new instances.
        if (structureChanged) modelSource.notifyStructureChanged()
        modelSource.updateModelInstances()
        updateLastModifiedTime()
        completePack.updatePartPalette(structureChanged)
        completePack.updateDeformerPalette(structureChanged)
        completePack.updateParameter(structureChanged)
        completePack.updateInspector()
        completePack.repaintCanvas()
    }

    //------------------------------------------------------------
    // save, verify
    //------------------------------------------------------------

    /** Saves the model to its file (asking for one while it has none). */
    fun save(): Boolean = saveDocument(file)

    /** Writes the model over its file ([save]). */
    /** Brings the model's file up to date: saves it as [save] does (the project tree's save item). */
    fun update(): Boolean = save()

    /**
     * Writes the model to [target]; with a null [target] the user chooses the file (save as). The
     * written file becomes the document's file. A failed write is offered again until it succeeds
     * or the user gives up.
     *
     * @return false when no file was chosen or the model could not be written
     */
    fun saveDocument(target: File?): Boolean {
        // An explicit target skips the chooser. A cancelled chooser returns false before anything
        // is verified or written.
        val destination = target ?: chooseFileToSave() ?: return false
        // The model is verified and repaired before writing, so the file holds the repaired model.
        modelSource.verify(false)
        val saved = SaveRetryHelper.saveWithRetry(destination, false, SaveModelReference(modelSource))
        // On failure the document keeps its previous file and save time, so it stays marked as
        // changed.
        if (!saved) return false
        // The file is replaced only after a successful write, so after a save as, later saves go
        // to the new file.
        file = destination
        lastSavedTime = System.currentTimeMillis()
        AppLogger.info("model saved : ${destination.path}")
        return true
    }

    private fun chooseFileToSave(): File? {
        // With no file yet the parent is null, and the chooser opens at the user's default
        // directory.
        val chooser = JFileChooser(file?.parentFile)
        chooser.fileFilter = AppContext.modelFileFilter()
        // The suggested name is the file or model name plus the model extension, such as "hero"
        // giving "hero.<extension>".
        chooser.selectedFile = File(file?.parentFile, fileName + "." + AppContext.modelExtension())
        // Cancelling or closing the dialog gives null, and saveDocument then returns false.
        if (chooser.showSaveDialog(AppContext.awtFrame()) != JFileChooser.APPROVE_OPTION) return null
        val chosen = chooser.selectedFile ?: return null
        // When AppContext.isModelFile rejects the chosen file, the model extension is appended to
        // its path.
        return if (AppContext.isModelFile(chosen)) chosen else File(chosen.path + "." + AppContext.modelExtension())
    }

    /** Checks the model and repairs what is broken in it. */
    fun verify(checkFile: Boolean, state: VerifyState = VerifyState()) {
        modelSource.verify(checkFile, state)
    }

    //------------------------------------------------------------
    // visibility and lock of the objects
    //------------------------------------------------------------

    /** Keeps the visibility of every object, so that [loadVisibleMap] can bring it back. */
    fun saveVisibleMap() {
        // Each call replaces the previous snapshot. Since every setVisible method saves first,
        // loadVisibleMap restores only the state before the latest of them.
        visibleMap.clear()
        for (obj in modelSource.allObjects) visibleMap[obj.guid] = obj.isVisible
    }

    /** Brings back the visibility kept by [saveVisibleMap]. */
    fun loadVisibleMap() {
        for (obj in modelSource.allObjects) {
            // Objects not in the snapshot, such as ones added since, keep their current
            // visibility.
            visibleMap[obj.guid]?.let { obj.isVisible = it }
        }
    }

    /** The selected objects with the parts under them. */
    private fun selectedWithDescendants(): Set<ACParameterControllableSource> {
        // An ordered set keeps the selection order and drops objects reached twice, as when a
        // selected part contains another selected object.
        val result = LinkedHashSet<ACParameterControllableSource>()
        for (obj in selector.getSelectedObjects()) {
            result.add(obj)
            // Only parts bring the objects under them; other selected objects add just themselves.
            if (obj is CPartSource) result.addAll(obj.getAllDescendant(false))
        }
        return result
    }

    /** The selected objects, the objects under them and the parts above them. */
    private fun selectedWithRelatives(): Set<ACParameterControllableSource> {
        val result = LinkedHashSet<ACParameterControllableSource>(selectedWithDescendants())
        // Parents are included so that hiding or locking "the others" never reaches a part that
        // contains the selection.
        for (obj in selector.getSelectedObjects()) result.addAll(obj.getAllParents())
        return result
    }

    /** Shows ([visible]) or hides every object that is not selected (nor above or under one). */
    fun setVisibleNotSelectedParts(visible: Boolean) {
        // The snapshot is taken before anything changes, so loadVisibleMap can undo this call.
        saveVisibleMap()
        val keep = selectedWithRelatives()
        for (obj in modelSource.allObjects) {
            // The selection, its descendants and its parents keep their visibility whatever it
            // was.
            if (obj !in keep) obj.isVisible = visible
        }
    }

    /**
     * Shows the selected objects (and the parts above them, so that they can be seen); unless
     * [keepOthers], every other object is hidden.
     */
    fun setVisibleSelectedParts(keepOthers: Boolean) {
        saveVisibleMap()
        val shown = selectedWithRelatives()
        for (obj in modelSource.allObjects) {
            // Parents are shown too, because a selected object under a hidden part would stay
            // hidden in the hierarchy.
            if (obj in shown) obj.isVisible = true
            else if (!keepOthers) obj.isVisible = false
        }
    }

    /**
     * This shows or hides every object, not only parts, after keeping a snapshot for
     * loadVisibleMap.
     */
    fun setVisibleAllParts(visible: Boolean) {
        saveVisibleMap()
        for (obj in modelSource.allObjects) obj.isVisible = visible
    }

    /**
     * Locks ([lock]) or unlocks the selected objects and the objects under them; with no argument it unlocks, as
     * ModelingActions.unlockSelectedParts calls it.
     */
    fun setLockSelectedParts(lock: Boolean = false) {
        // Only the selection and the objects under it change; parts above it keep their lock.
        for (obj in selectedWithDescendants()) obj.isLocked = lock
    }

    /** Locks every object that is not selected (nor above or under one). */
    fun setLockNotSelectedParts() {
        // The selection and its relatives keep their lock state; they are not unlocked here.
        val keep = selectedWithRelatives()
        for (obj in modelSource.allObjects) {
            if (obj !in keep) obj.isLocked = true
        }
    }

    /** Unlocks every part; with [allObjects] every other object as well. */
    fun unlockAllParts(allObjects: Boolean) {
        // allParts covers only parts; allObjects also covers deformers and drawables.
        val targets = if (allObjects) modelSource.allObjects else modelSource.allParts
        for (obj in targets) obj.isLocked = false
    }

    /** Locks ([lock]) or unlocks every deformer. */
    fun setLockAllDeformer(lock: Boolean) {
        for (deformer: ACDeformerSource in modelSource.allDeformers) deformer.isLocked = lock
    }

    //------------------------------------------------------------
    // tree
    //------------------------------------------------------------

    @HideInInspector
    override val treeAccess: TreeAccess = object : ListTreeAccess(this) {
        // The tree row shows the file name, or the model name while there is no file.
        override fun getText(selector: TreeSelector): String = fileName

        override fun getChildren(selector: TreeSelector): List<Any> {
            val list = CArrayList<Any>()
            // Child order in the tree is the model, then the three modes, then the views in list
            // order.
            list.addAll(listOf(modelSource, editMode_modeling, editMode_meshEdit, editMode_textureEdit))
            list.addAll(viewContexts)
            return list
        }

        // The menu always gets the four items, and the tree is always told to show it.
        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
            menu.appendItem(CMenuItem(Messages.identity("Save"), null, SaveDocumentWithFileHandler(this@CModelingDocument)))
            menu.appendItem(CMenuItem(Messages.identity("Save As"), null, SaveDocumentHandler(this@CModelingDocument)))
            menu.appendItem(CMenuItem(Messages.identity("Save and refresh"), null, SaveAndCloseHandler(this@CModelingDocument, selector)))
            menu.appendItem(CMenuItem(Messages.identity("Verify"), null, VerifyDocumentHandler(selector, this@CModelingDocument)))
            return true
        }
    }

    override fun toString(): String = fileName

    /**
     * The views of the document. Inserting at an index outside the list (such as -1) adds the
     * view at the end.
     */
    class ViewContextList : ArrayList<CEViewContext>() {
        /**
         * The range includes size because ArrayList allows inserting at size. With 3 views, add(3,
         * v) inserts at the end, while add(-1, v) or add(7, v) appends instead of throwing
         * IndexOutOfBoundsException.
         */
        override fun add(index: Int, element: CEViewContext) {
            if (index in 0..size) super.add(index, element) else super.add(element)
        }
    }
}
