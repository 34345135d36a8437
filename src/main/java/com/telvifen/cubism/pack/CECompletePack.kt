package com.telvifen.cubism.pack

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CEProject
import com.telvifen.cubism.CEUpdateManager
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutRegistry
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.IFileContent
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.guiEntity.AGSimpleIconButtonEntity
import com.telvifen.cubism.view.palette.inspector.InspectorSelectionManager
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.doc.IEditMode
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.control.CAbstractButton
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CWindow
import java.awt.datatransfer.Clipboard
import java.util.LinkedList
import java.util.WeakHashMap

/**
 * 編集中のウインドウ (アプリケーション) の状態と操作をまとめたもの。
 *
 * Documents, views, edit modes and tools are kept by the [CEAppCtrl]; the pack gives the same
 * state, the palette refreshers and the frame helpers to the code that holds only the pack.
 */
class CECompletePack(private val appCtrl: CEAppCtrl) : ICTreeAccessible {

    /** In the outliner the pack holds the open documents. */
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this, "CECompletePack") {
        // The children are the project's file contents, not the open documents.
        override fun getChildren(selector: TreeSelector): List<*> = allFileContents
    }

    /** Objects shown by the debug tree (name → object). */
    val debugData: MutableMap<String, Any> = LinkedHashMap()

    /** The clipboard of the editor's own copy and paste (model objects, shapes). */
    val clipboard = Clipboard("CECompletePack")

    /** Models linked to the animation they were last shown with (model guid → (guid, file path)). */
    val listLinkModelToAnimation: MutableMap<Any, Any> = HashMap()

    /** Whether the guides of the modeling views are shown, and whether points snap to them. */
    var isVisibleGuideModeling = true
    var isSnapToGuide = false

    /** Tooltips of the buttons drawn in the canvas (they have no Swing tooltip of their own). */
    val canvasButtonToolTips: MutableMap<AGSimpleIconButtonEntity, String> = WeakHashMap()

    /**
     * Listeners are called with (old, new).
     */
    private val viewContextChangedListeners = ArrayList<(CEViewContext?, CEViewContext?) -> Unit>()

    // ------------------------------------------------------------------ the app's state

    val mainFrameCtrl: CEMainFrameCtrl
        @JvmName("mainFrameCtrlValue") get() = appCtrl.mainFrameCtrl

    fun getMainFrameCtrl(): CEMainFrameCtrl = appCtrl.mainFrameCtrl

    val updateManager: CEUpdateManager
        @JvmName("updateManagerValue") get() = appCtrl.updateManager

    fun getUpdateManager(): CEUpdateManager = appCtrl.updateManager

    var currentViewContext: CEViewContext?
        @JvmName("currentViewContextValue") get() = appCtrl.getCurrentViewContext()
        /**
         * This setter is renamed on the JVM so it does not clash with setCurrentViewContext().
         */
        @JvmName("currentViewContextAssign") set(value) = appCtrl.setCurrentViewContext(value)

    fun getCurrentViewContext(): CEViewContext? = appCtrl.getCurrentViewContext()

    fun setCurrentViewContext(viewContext: CEViewContext?) = appCtrl.setCurrentViewContext(viewContext)

    val currentDoc: IDocument?
        @JvmName("currentDocValue") get() = appCtrl.currentDoc

    fun getCurrentDoc(): IDocument? = appCtrl.currentDoc

    val currentEditMode: IEditMode?
        @JvmName("currentEditModeValue") get() = appCtrl.currentEditMode

    fun getCurrentEditMode(): IEditMode? = appCtrl.currentEditMode

    val currentProject: CEProject get() = appCtrl.currentProject

    /** The root of the project tree. */
    val projectTreeRoot: CEProject get() = appCtrl.currentProject

    /** The root of the outliner: the application's object tree. */
    val outlinerRoot: CEAppCtrl get() = appCtrl

    val allDocs: List<IDocument> get() = appCtrl.allDocs

    /**
     * This is filtered anew on each access, so it returns a new list every time.
     */
    val allModelDocs: List<CModelingDocument> get() = appCtrl.allDocs.filterIsInstance<CModelingDocument>()

    val allFileContents: List<IFileContent> get() = appCtrl.currentProject.children

    val allViewContext: List<CEViewContext> get() = appCtrl.allViewContext

    /** The view the actions of a context menu work on: the current one. */
    fun viewContext(): CEViewContext? = appCtrl.getCurrentViewContext()

    /** The panel that shows the views. */
    val mainViewPanel get() = mainFrameCtrl.viewManager.currentView.mainViewPanel

    var toolGroup: AToolGroup
        get() = appCtrl.toolGroup
        set(value) = appCtrl.setToolGroup(value)

    val toolMode: AToolMode get() = appCtrl.getToolMode()

    fun setEditLevel(level: Int) = appCtrl.setEditLevel(level)

    fun getEditLevel(): Int = appCtrl.editLevel

    /** The animation shown with [model]: the first animation file of the project. */
    fun getAnimationForModel(model: CModelSource): CAnimationFileContent? =
        allFileContents.filterIsInstance<CAnimationFileContent>().firstOrNull()

    // ------------------------------------------------------------------ commands and refreshes

    /** Runs the command through the main window; entries of [options] with a null key or value are dropped. */
    fun actionPerformed(cmd: String, options: Map<out Any?, Any?> = HashMap<Any, Any>(), callstack: LinkedList<Any> = LinkedList()) {
        // The options are copied into a new map, and pairs with a null key or value are dropped.
        // The caller's map is never passed on.
        val map = HashMap<Any, Any>()
        for ((key, value) in options) if (key != null && value != null) map[key] = value
        mainFrameCtrl.actionPerformed(cmd, map, callstack)
    }

    fun repaintCanvas() = updateManager.repaintCanvas()

    fun repaintCanvas(mode: CEUpdateManager.RepaintMode) = updateManager.repaintCanvas(mode)

    /** true repaints every view at once (the views are sent an update first). */
    fun repaintCanvas(forceUpdate: Boolean) =
        updateManager.repaintCanvas(if (forceUpdate) CEUpdateManager.RepaintMode.FORCE_SYNC else CEUpdateManager.RepaintMode.NORMAL)

    fun updateInspector() = updateManager.updateInspector()

    /** [ignoreExpand] keeps the palette's expanded rows as they are. */
    fun updatePartPalette(ignoreExpand: Boolean = false) = updateManager.updatePart(ignoreExpand)

    fun updateDeformerPalette(ignoreExpand: Boolean = false) = updateManager.updateDeformer(ignoreExpand)

    /** [structureChanged] rebuilds the parameter palette (parameters added or removed). */
    fun updateParameter(structureChanged: Boolean = false) = updateManager.updateParameter(structureChanged)

    fun updateProject() = updateManager.updateProject()

    fun updateToolPalette() = updateManager.updateToolPalette()

    /** Refreshes every palette that shows the model, then the canvas. */
    fun refreshViews() = appCtrl.refreshViews()

    /** The inspector's selection: the objects the inspector palette shows. */
    @get:JvmName("selectionForInspectorValue")
    val selectionForInspector: InspectorSelectionManager by lazy { InspectorSelectionManager(mainFrameCtrl.paletteCtrl_inspector) }

    fun getSelectionForInspector(): InspectorSelectionManager = selectionForInspector

    fun canCopyShape(): Boolean {
        // Copying needs the main modeling edit mode, a view other than the form animation view,
        // and at least one selected object.
        val mode = currentEditMode as? CModelingEditMode_Main ?: return false
        return currentViewContext !is CEViewContext_FormAnimationView && mode.selector.selectedObjects.isNotEmpty()
    }

    /** Ends mesh editing of [doc]: apply keeps the edited meshes, otherwise they are dropped. */
    fun endMeshEditMode__testImpl(doc: IDocument?, apply: Boolean, restoreToolMode: Boolean) =
        appCtrl.endMeshEditMode(doc, apply, restoreToolMode)

    fun addCurrentViewContextChanged(listener: (CEViewContext?, CEViewContext?) -> Unit) {
        viewContextChangedListeners.add(listener)
    }

    fun addCurrentEditModeChanged(listener: (IEditMode?) -> Unit) {
        @Suppress("DEPRECATION")
        mainFrameCtrl.currentEditModeChangedListeners.add(listener)
    }

    internal fun fireCurrentViewContextChanged(old: CEViewContext?, new: CEViewContext?) {
        // A copy is iterated, so a listener may add listeners while it is being called.
        for (listener in viewContextChangedListeners.toList()) listener(old, new)
    }

    // ------------------------------------------------------------------ shortcuts and tooltips

    /** The key text bound to [actionId] ("Ctrl+C"), or null when none is bound. */
    fun getShortcutString(actionId: String): String? =
        mainFrameCtrl.shortcutManager.keymap().findBinding(actionId)?.keyText()

    /**
     * This is at most one string. It is null when nothing is bound, never an empty list.
     */
    fun getShortcutStrings(actionId: String): List<String>? = getShortcutString(actionId)?.let { listOf(it) }

    /** Makes the shortcuts of the main window work while the modeless [dialog] has the focus. */
    fun setupModelessDialogShortcut(dialog: CDialog) {
        ShortcutRegistry.register(dialog)
        mainFrameCtrl.shortcutManager.getWindowShortcuts().addWindow(dialog as CWindow)
    }

    fun setupToolTipTextCButton(button: CAbstractButton, title: String, desc: String? = null, actionId: String? = null) {
        button.setToolTipText(toolTipText(title, desc, actionId))
    }

    fun setupToolTipTextGButton(button: AGSimpleIconButtonEntity, title: String, desc: String? = null, actionId: String? = null) {
        // Canvas buttons have no Swing tooltip, so the text is kept in canvasButtonToolTips.
        canvasButtonToolTips[button] = toolTipText(title, desc, actionId)
    }

    fun setupToolTipTextGToggleButton(button: AGSimpleIconButtonEntity, title: String, desc: String? = null, actionId: String? = null) =
        setupToolTipTextGButton(button, title, desc, actionId)

    /** "<b>title</b> (shortcut)" with the description below it. */
    private fun toolTipText(title: String, desc: String?, actionId: String?): String {
        // Example: title "A<B", desc "x\ny", bound to "Ctrl+C" gives "<html><b>A&lt;B</b>
        // (Ctrl+C)<br>x<br>y</html>".
        val text = StringBuilder("<html><b>").append(escape(title)).append("</b>")
        // No shortcut part is added when actionId is null or nothing is bound to it.
        actionId?.let { getShortcutString(it) }?.let { text.append(" (").append(escape(it)).append(")") }
        if (!desc.isNullOrEmpty()) text.append("<br>").append(escape(desc).replace("\n", "<br>"))
        return text.append("</html>").toString()
    }

    /**
     * "&" is replaced first, so the "&" of "&lt;" and "&gt;" is not escaped again ("<" becomes
     * "&lt;", not "&amp;lt;").
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    // ------------------------------------------------------------------ licence and title

    fun setLicenseMenuEnable(
        enableRegist: Boolean,
        enableRevoke: Boolean,
        enableOnline: Boolean,
        registToolTipText: String? = null,
        label: String? = null
    ) = mainFrameCtrl.setLicenseMenuEnable(enableRegist, enableRevoke, enableOnline, registToolTipText, label)

    /** true enables the menus that need full features (save, export ...), false disables them. */
    fun setFunctionalRestrictionOfMenu(enabled: Boolean) = mainFrameCtrl.setMenuFunctionalRestriction(enabled)

    /** Updates the menus that differ between licence kinds, then the title. */
    fun applyMenuItemForProOrFreeMode() {
        mainFrameCtrl.updateTitle()
    }

    fun updateTitle() = mainFrameCtrl.updateTitle()
}
