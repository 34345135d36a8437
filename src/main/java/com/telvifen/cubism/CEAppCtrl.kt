/*
 * Holds the single application controller: it builds and owns the complete pack, the update
 * manager, the project and the main frame controller, and it tracks the current view, tool and
 * edit level. Menu, button and shortcut commands enter through actionPerformed, which cleans the
 * options and guards against re-entry. It then offers the command to dispatch, ModelingCommands,
 * GameDataCommand and AnimationController in turn, stopping at the first that accepts it. View
 * switches go through setCurrentViewContext and tool switches through setupCurrentTool, and each
 * pushes the change to the frame, the palettes and the canvas. Other code reaches the instance
 * through the companion once publish has stored it; before that, getInstance throws.
 */
package com.telvifen.cubism

import com.telvifen.cubism.appCtrlImpl.AnimationController
import com.telvifen.cubism.appCtrlImpl.AppCtrlActions
import com.telvifen.cubism.appCtrlImpl.AppCtrlCommands
import com.telvifen.cubism.appCtrlImpl.AppCtrlDebugMenu
import com.telvifen.cubism.appCtrlImpl.AppMenuActions
import com.telvifen.cubism.appCtrlImpl.ConfigureConfirmDialogAction
import com.telvifen.cubism.appCtrlImpl.ConfigureDialogAction
import com.telvifen.cubism.appCtrlImpl.EditActions
import com.telvifen.cubism.appCtrlImpl.EditorCommands
import com.telvifen.cubism.appCtrlImpl.FileCollectionCommand
import com.telvifen.cubism.appCtrlImpl.ModelCsvCommand
import com.telvifen.cubism.appCtrlImpl.ModelExportCommand
import com.telvifen.cubism.appCtrlImpl.ModelPictureExport
import com.telvifen.cubism.appCtrlImpl.ModelSettingFileExport
import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.appCtrlImpl.ReflectBothWaysAction
import com.telvifen.cubism.appCtrlImpl.ReflectHorizontallyAction
import com.telvifen.cubism.appCtrlImpl.ReflectVerticallyAction
import com.telvifen.cubism.appCtrlImpl.SubdivideInto4Action
import com.telvifen.cubism.appCtrlImpl.SubdivideInto9Action
import com.telvifen.cubism.appCtrlImpl.SubdivideInto16Action
import com.telvifen.cubism.appCtrlImpl.SceneImageExport
import com.telvifen.cubism.appCtrlImpl.commands.GameDataCommand
import com.telvifen.cubism.appCtrlImpl.commands.ModelingCommands
import com.telvifen.cubism.appCtrlImpl.ui.dialog.AnnouncementDialog
import com.telvifen.cubism.appCtrlImpl.ui.home.HomeDialog
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.gameData.CGameData
import com.telvifen.cubism.doc.gameData.CGameDataDocument
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.DeformerValidator
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.LicenseActions
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.CEViewContext_TextureEditor
import com.telvifen.cubism.view.context.ViewOverlays
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutHelper
import com.telvifen.cubism.view.palette.parameter.dialog.ParameterGroupListDialog
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_Controller
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_RotationDeformer
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_BrushSelection
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Lasso
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.ToolGroup_DeformBrush
import com.telvifen.cubism.view.palette.tool.toolMode.glue.ToolGroup_Glue
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual.MeshEditSubTool
import com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl.ToolGroup_ParamCtrl
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.ui.window.CFrame
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UiThreads
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.log.AppLogger
import com.telvifen.doc.IEditMode
import java.io.File
import java.util.LinkedList

/**
 * アプリケーションのコントローラー (ひとつだけ)。
 *
 * It owns the [completePack], the main window ([mainFrameCtrl]) and the [updateManager], keeps the
 * open documents ([currentProject]), the current view, the current tool and the edit level, and
 * runs the commands of menus, buttons and shortcuts ([actionPerformed]).
 *
 * Built on the UI thread by the start ([CECubismEditorApp]); the frame itself is built when it is
 * first shown, after this constructor has returned.
 */
class CEAppCtrl : ICTreeAccessible {

    @JvmField
    val completePack: CECompletePack = CECompletePack(this)

    /**
     * Built after completePack and before currentProject. Every refresh this class requests
     * (palettes, title, selection, canvas repaint mode) goes through it.
     */
    private val _updateManager: CEUpdateManager = CEUpdateManager(this)

    /**
     * Has no initializer here; the init block assigns it once all the properties declared above
     * that block are set.
     */
    private val _mainFrameCtrl: CEMainFrameCtrl

    /**
     * Holds the open documents; allDocs reads its list, and openGameDataDocument adds to it.
     */
    val currentProject: CEProject = CEProject(this)

    /**
     * Null until a view is made current. Only setCurrentViewContext changes it, and it keeps the
     * frame, the palettes and the canvas in step.
     */
    private var _currentViewContext: CEViewContext? = null

    /**
     * Starts as the arrow tool. Only setupCurrentTool changes it, and toolGroup is always derived
     * from it.
     */
    private var _toolMode: AToolMode = ToolMode_Arrow

    /** The edit level (1 to 3) the canvas shows. */
    var editLevel: Int = 2
        /**
         * Set only through setEditLevel, so the edit-level GUI is updated with every change.
         */
        private set

    /**
     * Gives the inspector tree its access to this controller through CEAppCtrlTreeAccess.
     */
    override val treeAccess: TreeAccess = CEAppCtrlTreeAccess(this)

    /** The last command run (not one run by another command), with its arguments: Edit > Repeat runs it again. */
    var lastCommand: Pair<String, Map<Any, Any>>? = null
        /**
         * Written only by actionPerformed, for top-level commands that were handled and are not
         * undo, redo or repeat; the CMD_REPEAT branch replays it.
         */
        private set

    init {
        // Built after completePack, the update manager, the project, the tree access and
        // lastCommand are set, so CEMainFrameCtrl receives a controller whose other fields already
        // hold values.
        _mainFrameCtrl = CEMainFrameCtrl(this, completePack)
    }

    /**
     * The getter gets its own JVM name because getMainFrameCtrl below would otherwise have the
     * same JVM signature. Kotlin callers use the property; Java callers can use either.
     */
    val mainFrameCtrl: CEMainFrameCtrl
        @JvmName("mainFrameCtrlValue") get() = _mainFrameCtrl

    fun getMainFrameCtrl(): CEMainFrameCtrl = _mainFrameCtrl

    fun getCompletePack(): CECompletePack = completePack

    val updateManager: CEUpdateManager
        /**
         * Same renaming as mainFrameCtrl: Java sees this getter as updateManagerValue.
         */
        @JvmName("updateManagerValue") get() = _updateManager

    /**
     * Reaches the view manager through the main frame controller, so it can be used only once
     * construction has finished.
     */
    fun getViewManager() = _mainFrameCtrl.viewManager

    // ------------------------------------------------------------------ documents and views

    /** The open documents. */
    val allDocs: List<IDocument> get() = currentProject.documents

    /** The views of every open document. */
    val allViewContext: List<CEViewContext>
        get() = allDocs.flatMap { (it as? CModelingDocument)?.viewContexts?.filterIsInstance<CEViewContext>() ?: (it as? CSceneDocument)?.viewContexts ?: emptyList() } +
                listOfNotNull(_currentViewContext).filter { it.doc !is CModelingDocument && it.doc !is CSceneDocument }

    /**
     * Assigning this property runs the full switch in setCurrentViewContext, not a plain field
     * write. The getter and setter get their own JVM names so they do not clash with
     * getCurrentViewContext and setCurrentViewContext.
     */
    var currentViewContext: CEViewContext?
        @JvmName("currentViewContextValue") get() = _currentViewContext
        @JvmName("currentViewContextAssign") set(value) = setCurrentViewContext(value)

    fun getCurrentViewContext(): CEViewContext? = _currentViewContext

    /**
     * Makes [viewContext] the current view: its document and edit mode become current, and the
     * frame, the palettes and the canvas follow.
     */
    fun setCurrentViewContext(viewContext: CEViewContext?) {
        // The old view is kept so it can be deactivated and then handed to the change event at the
        // end.
        val old = _currentViewContext
        // Selecting the view that is already current, or null when no view is current, returns
        // before any refresh or event.
        if (old === viewContext) return
        // The old view is deactivated and released from the modeling actions while the field still
        // holds it.
        if (old != null) {
            old.deactivateView()
            ModelingActions.releaseModelingViewContext(old)
        }
        // The field is set before activation, so currentDoc and currentEditMode already answer for
        // the new view in every step below.
        _currentViewContext = viewContext
        // With null, no view is activated, but the steps below still run, with a null edit mode
        // and a reset title.
        if (viewContext != null) {
            viewContext.activateView()
            ModelingActions.applyModelingViewContext(viewContext)
        }
        // The frame learns of the new view first, then receives the edit mode of the new view's
        // document.
        _mainFrameCtrl.viewContextChanged(viewContext)
        _mainFrameCtrl.setEditMode(currentEditMode)
        // the inspector shows the selection of the new view's model, not the objects of the old one
        _updateManager.updateSelectionBySelectorSelected(this)
        // The title shows the file of the new view's document; a document without a file, or no
        // view at all, resets it.
        val file = currentDoc?.fileContent?.file
        if (file != null) _updateManager.updateTitleFileName(file) else _updateManager.resetTitleFileName()
        // Listeners hear of the switch, with both the old and the new view, only after the
        // controller's own state and the frame are updated.
        completePack.fireCurrentViewContextChanged(old, viewContext)
        // Ends with a full refresh of every palette and the canvas.
        refreshViews()
    }

    /** The document of the current view. */
    val currentDoc: IDocument? get() = _currentViewContext?.doc

    val currentEditMode: IEditMode? get() = currentDoc?.currentEditMode

    /**
     * Opens [modelSource] as a new modeling document with a modeling view, and makes it current
     * when [isCurrent].
     */
    fun openModelDocument(name: String, modelSource: CModelSource, file: File?, isCurrent: Boolean, callback: ActionCallback?): CModelingDocument {
        // ModelingActions.createModelingDocument builds the document from all the arguments passed
        // on. This method only refreshes the project palette afterwards and returns the document.
        val doc = ModelingActions.createModelingDocument(this, name, modelSource, file, isCurrent, callback, false)
        _updateManager.updateProject()
        return doc
    }

    /** Opens the game data made from [modelSource] as a document of the project. */
    fun openGameDataDocument(name: String, modelSource: CModelSource, gameData: CGameData, file: File?, callback: ActionCallback?): CGameDataDocument {
        // Unlike openModelDocument, the game data document is built here and added to the project
        // directly; no view is made current.
        val doc = CGameDataDocument(completePack, modelSource, file, gameData)
        currentProject.add(doc)
        _updateManager.updateProject()
        AppLogger.info("game data opened : $name")
        return doc
    }

    fun openTextureEditorView(doc: CModelingDocument): CEViewContext_TextureEditor = ModelingActions.openTextureEditor(this, doc)

    fun showTextureAtlasEditor() = com.telvifen.cubism.doc.modeling.ui.atlasEditor.TextureAtlasSetup.setupTextureAtlas(completePack)

    /** Ends mesh editing of [doc]: [apply] keeps the edited meshes, otherwise they are dropped. */
    fun endMeshEditMode(doc: IDocument?, apply: Boolean, restoreToolMode: Boolean) {
        // Nothing happens unless doc is in the mesh editor edit mode, so a null doc, or a call
        // when no mesh edit is running, does nothing.
        if (doc?.currentEditMode !is CModelingEditMode_MeshEditor) return
        // Applying calls updateMeshEditorView with true as its third argument, the same call the
        // CMD_MESH_EDIT_APPLY branch makes with restoreToolMode true.
        if (apply) ModelingActions.updateMeshEditorView(this, doc, true, restoreToolMode)
        else ModelingActions.cancelMeshEdit(this, doc)
    }

    // ------------------------------------------------------------------ tools and edit level

    val toolMode: AToolMode
        @JvmName("toolModeValue") get() = _toolMode

    fun getToolMode(): AToolMode = _toolMode

    /**
     * Derived from the current tool on every read, so it cannot disagree with toolMode.
     */
    val toolGroup: AToolGroup get() = _toolMode.toolGroup

    /**
     * Switches to mode inside its own group.
     */
    fun setToolMode(mode: AToolMode) = setupCurrentTool(mode.toolGroup, mode, true)

    /**
     * Switches to group and resumes whatever tool that group last had as its current tool, not a
     * fixed default.
     */
    fun setToolGroup(group: AToolGroup) = setupCurrentTool(group, group.currentTool, true)

    /**
     * Makes [mode] (of [group], or of its own group when null) the current tool; with [updateGui]
     * the tool buttons and the tool palette follow.
     */
    fun setupCurrentTool(group: AToolGroup?, mode: AToolMode, updateGui: Boolean) {
        // A null group falls back to the mode's own group.
        val toolGroup = group ?: mode.toolGroup
        // The group remembers mode, which is what setToolGroup resumes later.
        toolGroup.currentTool = mode
        _toolMode = mode
        // The mode is initialised after _toolMode is set, so toolMode already returns it during
        // initialize.
        mode.initialize(this)
        // The group type is stored on the current edit mode; with no current view, nothing is
        // stored.
        currentEditMode?.lastSelectedToolGroupType = toolGroup.toToolGroupType()
        // Without updateGui, only the controller state and the canvas change; the tool buttons and
        // the tool palette keep their old look.
        if (updateGui) {
            _mainFrameCtrl.updateSelectedToolGroupButton(toolGroup)
            _updateManager.updateToolPalette()
        }
        // The canvas is repainted in either case.
        completePack.repaintCanvas()
    }

    /** Switches the mesh editor to [subTool]. */
    fun changeMeshEditSubTool(subTool: MeshEditSubTool) {
        // The sub-tool lives in shared state of ToolMode_MeshEdit_Manual and is stored before
        // setupTool runs.
        ToolMode_MeshEdit_Manual.currentMeshEditSubTool = subTool
        ToolMode_MeshEdit_Manual.setupTool(completePack)
        completePack.repaintCanvas()
    }

    fun setEditLevel(level: Int) {
        // There is no range check: any level is stored and sent to the GUI. The dispatch branches
        // hand 1, 2 and 3 to ModelingActions.setEditLevel.
        editLevel = level
        _mainFrameCtrl.updateEditLevelGui(level)
    }

    // ------------------------------------------------------------------ refreshing

    fun forceRepaintCanvas() = _updateManager.repaintCanvas(CEUpdateManager.RepaintMode.FORCE_SYNC)

    /** Refreshes every palette that shows the current document, then the canvas. */
    fun refreshViews() {
        // Called at the end of every view switch; it refreshes all these palettes even when only
        // one of them is affected.
        _updateManager.updateInspector()
        _updateManager.updateParameter(true)
        _updateManager.updatePart()
        _updateManager.updateDeformer()
        _updateManager.updateProject()
        _updateManager.updateToolPalette()
        completePack.repaintCanvas()
    }

    /** Shows [message] over the canvas for a few seconds. */
    fun showCanvasMessage(message: String) {
        // Does nothing when no view is current. Otherwise the message goes only to the current
        // view, with 3.0f and the CanvasMessage key passed through to showHint.
        _currentViewContext?.showHint(message, 3.0f, "CanvasMessage")
    }

    // ------------------------------------------------------------------ commands called directly

    fun command_open(file: File) = SwingTaskRunner.runWithProgress { callback -> AppCtrlActions.loadFile(this, file, callback) }

    /**
     * Ends the application: a model or animation changed since it was saved is offered for saving
     * first (yes saves it, no drops the changes, cancel keeps the application running). True when
     * it may end (the caller then disposes the main window), after which the process exits.
     */
    fun command_exit(): Boolean {
        // Each distinct file content is asked about once, in document order, so documents that
        // share one content do not prompt twice. The first refusal stops the loop and leaves the
        // application running with nothing stopped.
        for (content in allDocs.map { it.fileContent }.distinct()) {
            if (!AppCtrlActions.askToSave(content)) return false
        }
        // The auto update timer stops only after every document has been cleared for exit.
        CEMainFrameCtrl.autoUpdateTimer.stop()
        // The exit is queued through UiThreads instead of being called here, so this method
        // returns true to its caller, and the CMD_EXIT branch can dispose the main window.
        UiThreads.invokeLater { System.exit(0) }
        return true
    }

    fun command_setRawImageToArtMeshes() = ModelingActions.switchTextureToModelImage(this)

    fun command_resetTextureInput() = ModelingActions.applyTextureInputMode(this)

    fun command_autoMesh(doc: IDocument?) = ModelingActions.autoGenerateMesh(this, doc)

    fun command_adjust_bounding_box_angle() = ModelingActions.fitBoundingBoxToWarpDeformer(this)

    fun command_createWarpHandler() = ModelingActions.startWarpHandlerMode(this)

    fun command_deleteTemporaryHandler() = ModelingActions.endTemporaryHandler(this)

    fun command_twiceColumnWarpHandler() = ModelingActions.warpTwiceColumn(this)

    fun command_halfColumnWarpHandler() = ModelingActions.warpHalfColumn(this)

    fun command_twiceRowWarpHandler() = ModelingActions.warpTwiceRow(this)

    fun command_halfRowWarpHandler() = ModelingActions.warpHalfRow(this)

    /**
     * Enables the art path menu only while the current tool group is the art path group, and
     * disables it otherwise.
     */
    fun artPathEnableCheckGUIProcess_exe() = _mainFrameCtrl.setArtPathMenuEnabled(toolGroup == ToolGroup_ArtPath)

    /** The actions of the mesh editor's context menu, run with the main window as their owner. */
    fun commandSubdivideInto4(owner: CFrame) = runOn(owner, SubdivideInto4Action(this))

    fun commandSubdivideInto9(owner: CFrame) = runOn(owner, SubdivideInto9Action(this))

    fun commandSubdivideInto16(owner: CFrame) = runOn(owner, SubdivideInto16Action(this))

    fun commandReflectBothWays(owner: CFrame) = runOn(owner, ReflectBothWaysAction(this))

    fun commandReflectHorizontally(owner: CFrame) = runOn(owner, ReflectHorizontallyAction(this))

    fun commandReflectVertically(owner: CFrame) = runOn(owner, ReflectVerticallyAction(this))

    /** Runs [action] with the windows blocked, so no other input reaches the model meanwhile. */
    private fun runOn(owner: CFrame, action: () -> Unit) {
        // Windows and palettes stay blocked for the whole action. The finally clause unblocks them
        // and raises owner even when the action throws, so the UI is not left blocked.
        _mainFrameCtrl.setWindowAndPaletteBlocked(true)
        try {
            action()
        } finally {
            _mainFrameCtrl.setWindowAndPaletteBlocked(false)
            owner.jFrame.toFront()
        }
        // Reached only when the action returns normally; a thrown exception skips the repaint and
        // goes on to the caller.
        completePack.repaintCanvas()
    }

    // ------------------------------------------------------------------ command dispatch

    /**
     * Runs the command [cmd] (an id of [ActionIds] or of a menu item). [options] carries the
     * command's arguments; entries with a null key or value are left out.
     */
    fun actionPerformed(cmd: String, options: Map<out Any?, Any?> = HashMap<Any, Any>(), callstack: LinkedList<Any> = LinkedList()) {
        // A fresh map is built and entries with a null key or value are dropped, so handlers never
        // see nulls; e.g. {"fileContent": null, "x": 1} becomes {"x": 1}.
        val args = HashMap<Any, Any>()
        for ((key, value) in options) if (key != null && value != null) args[key] = value
        // The call stack holds the commands running in this chain, and a command already on it is
        // refused, which stops a command from triggering itself. The guard works only for nested
        // calls that pass this list on, because the default argument starts a new one.
        if (callstack.contains(cmd)) {
            AppLogger.warn("recursive command ignored : $cmd")
            return
        }
        // Pushed before any handler runs, so a nested call of the same command made with this
        // stack is refused.
        callstack.add(cmd)
        try {
            // Handlers are tried in this order, and the first to return true ends the search, so
            // an id known to dispatch is never offered to ModelingCommands, GameDataCommand or
            // AnimationController.
            if (!dispatch(cmd, args) && !ModelingCommands.execute(this, cmd, args) && !GameDataCommand.execute(this, cmd, args) &&
                    !AnimationController.execute(this, cmd, args)) {
                AppLogger.warn("unhandled command : $cmd")
            } else if (callstack.size == 1 && cmd !in setOf("CMD_UNDO", "CMD_REDO", "CMD_REPEAT")) {
                lastCommand = cmd to args
            }
        } catch (t: Throwable) {
            // Any throwable from a handler, errors included, is logged and printed here and not
            // rethrown, so the caller carries on; lastCommand is not updated for that command.
            AppLogger.error("command failed : $cmd")
            t.printStackTrace()
        } finally {
            // The finally clause pops the command and refreshes the Edit menu after every outcome:
            // unhandled, handled or thrown.
            callstack.removeLast()
            _mainFrameCtrl.updateEditMenu()
        }
    }

    /** Runs [cmd] when it is one of the application's commands; false for any other. */
    private fun dispatch(cmd: String, args: Map<Any, Any>): Boolean {
        // The document is read once, before the branch runs, so a command that changes the current
        // view still works on the document that was current when it started.
        val doc = currentDoc
        // Kotlin's when takes the first matching branch, so an id equal to an earlier branch's
        // string never reaches a later one. The four CMD_SPLIT_LAYOUT_ mode ids lose that prefix
        // to name the SGSplitLayoutSplitMode constant, e.g. CMD_SPLIT_LAYOUT_TOP_BOTTOM gives
        // TOP_BOTTOM; a name that valueOf does not know throws into actionPerformed's catch.
        when (cmd) {
            // ---- file
            "CMD_NEW" -> ModelingActions.openNewModel(this)
            "CMD_OPEN" -> AppCtrlActions.chooseAndOpen(this)
            "CMD_SAVE" -> AppCtrlActions.save(this, false)
            "CMD_SAVE_AS" -> AppCtrlActions.save(this, true)
            "CMD_CLOSE" -> AppCtrlActions.closeCurrentDocument(this)
            "CMD_EXIT" -> if (command_exit()) _mainFrameCtrl.mainFrame.dispose()
            "CMD_CLEAR_RECENT_FILES" -> _mainFrameCtrl.clearRecentFileList()
            // The file content comes from the options under fileContent. When that entry is
            // missing, null is passed, since args holds no null values but returns null for an
            // absent key.
            ActionIds.updateFileContent() -> AppCtrlActions.updateFileContent(this, args["fileContent"])
            "CMD_EXPORT_MODEL_AS_PNG" -> ModelPictureExport.exportPng(this)
            "CMD_EXPORT_MODEL_AS_PSD" -> ModelPictureExport.exportPsd(this)
            "CMD_EXPORT_SCENE_AS_PNG" -> if (doc is CSceneDocument) SceneImageExport.exportPng(this, doc)
            "CMD_EXPORT_SCENE_AS_ANIMATED_GIF" -> if (doc is CSceneDocument) SceneImageExport.exportGif(this, doc)
            "CMD_EXPORT_MODEL" -> ModelExportCommand.exportModel(this)
            "CMD_EXPORT_EMBEDDED_MODEL" -> if (doc is CSceneDocument) ModelExportCommand.exportEmbeddedModel(this, doc)
            "CMD_EXPORT_PHYSICS_SETTING" -> ModelSettingFileExport.exportPhysics(this)
            "CMD_EXPORT_MOTION_SYNC_SETTING" -> ModelSettingFileExport.exportMotionSync(this)
            "CMD_FILE_COLLECTION" -> FileCollectionCommand.collect(this)
            "CMD_CSV_EXPORT_MODEL_IDS" -> ModelCsvCommand.exportObjectIds(this)
            "CMD_CSV_IMPORT_MODEL_IDS" -> ModelCsvCommand.importObjectIds(this)
            "CMD_CSV_EXPORT_PARAMETER_IDS" -> ModelCsvCommand.exportParameterIds(this)
            "CMD_CSV_IMPORT_PARAMETER_IDS" -> ModelCsvCommand.importParameterIds(this)
            "CMD_CSV_EXPORT_MODEL_INFO" -> ModelCsvCommand.exportModelInfo(this)
            "CMD_CSV_IMPORT_MODEL_INFO" -> ModelCsvCommand.importModelInfo(this)

            // ---- edit
            "CMD_UNDO" -> EditActions.undo(this, doc)
            "CMD_REDO" -> EditActions.redo(this, doc)
            "CMD_REPEAT" -> lastCommand?.let { (command, commandArgs) -> actionPerformed(command, commandArgs) }
            "CMD_CUT" -> EditActions.cut(this, doc)
            // Copy and paste work on the document read at the start of dispatch.
            ActionIds.copyCommandId() -> EditActions.copy(this, doc)
            ActionIds.pasteCommandId() -> EditActions.paste(this, doc)
            "CMD_DELETE" -> EditActions.delete(this)
            "CMD_ESCAPE" -> EditActions.escape(this)
            "CMD_SELECT_ALL" -> EditActions.selectAll(this, doc)
            "CMD_MESH_DESELECT_ALL" -> { currentEditMode?.selector?.clearSubSelection(); completePack.repaintCanvas() }
            "CMD_DESELECT_INVISIBLE_AND_LOCKED" -> EditActions.deselectInvisibleAndLocked(this, doc)
            "CMD_COPY_PARAM_SET" -> EditActions.copyParamSet(this, doc)
            "CMD_PASTE_PARAM_SET" -> EditActions.pasteParamSet(this, doc)
            "CMD_COPY_SHAPE" -> ModelingActions.copyShape(this, doc)
            "CMD_PASTE_SHAPE" -> ModelingActions.pasteShape(this, doc)
            "CMD_BLEND_SHAPE" -> ModelingActions.blendShapes(this, doc)
            "CMD_PASTE_SETTINGS" -> ModelingActions.handlePack(completePack)
            "CMD_TOGGLE_MULTI_PASTE_SHAPE_DIALOG" -> ModelingActions.toggleAppSetting()
            // The three levels go through ModelingActions, not through this class's setEditLevel.
            ActionIds.editLevel1() -> ModelingActions.setEditLevel(this, 1)
            ActionIds.editLevel2() -> ModelingActions.setEditLevel(this, 2)
            ActionIds.editLevel3() -> ModelingActions.setEditLevel(this, 3)

            // ---- tools
            ActionIds.ToolGroupIds.arrow() -> setToolGroup(ToolGroup_Arrow)
            // Each tool group command resumes that group's current tool through setToolGroup.
            ActionIds.ToolGroupIds.lasso() -> setToolGroup(ToolGroup_Lasso)
            ActionIds.ToolGroupIds.brushSelection() -> setToolGroup(ToolGroup_BrushSelection)
            ActionIds.ToolGroupIds.rotationDeformer() -> setToolGroup(ToolGroup_RotationDeformer)
            ActionIds.ToolGroupIds.controller() -> setToolGroup(ToolGroup_Controller)
            ActionIds.ToolGroupIds.deformBrush() -> setToolGroup(ToolGroup_DeformBrush)
            ActionIds.ToolGroupIds.artPath() -> setToolGroup(ToolGroup_ArtPath)
            ActionIds.ToolGroupIds.glue() -> setToolGroup(ToolGroup_Glue)
            ActionIds.ToolGroupIds.paramCtrl() -> setToolGroup(ToolGroup_ParamCtrl)
            // Mesh editor sub-tool commands only switch the sub-tool and repaint; the tool group
            // does not change.
            ActionIds.Tool.Modeling.MeshEdit.arrow() -> changeMeshEditSubTool(MeshEditSubTool.ARROW)
            ActionIds.Tool.Modeling.MeshEdit.lasso() -> changeMeshEditSubTool(MeshEditSubTool.LASSO)
            ActionIds.Tool.Modeling.MeshEdit.pointAdd() -> changeMeshEditSubTool(MeshEditSubTool.POINT_ADD)
            ActionIds.Tool.Modeling.MeshEdit.pointRemove() -> changeMeshEditSubTool(MeshEditSubTool.POINT_REMOVE)
            ActionIds.Tool.Modeling.MeshEdit.eraser() -> changeMeshEditSubTool(MeshEditSubTool.ERASER)
            ActionIds.Tool.Modeling.MeshEdit.subdivideMesh() -> changeMeshEditSubTool(MeshEditSubTool.SUBDIVIDE_MESH)
            ActionIds.Tool.Modeling.MeshEdit.strokeMesh() -> changeMeshEditSubTool(MeshEditSubTool.STROKE_MESH)

            // ---- mesh editing
            ActionIds.meshEdit(), ActionIds.toolModeCommand -> ModelingActions.dispatchEditMode(this, doc, true)
            // Apply keeps the edited mesh and restores the tool mode; cancel drops the edit.
            ActionIds.bindIt() -> ModelingActions.updateMeshEditorView(this, doc, true, true)
            ActionIds.unbindIt() -> ModelingActions.cancelMeshEdit(this, doc)
            ActionIds.autoMesh() -> ModelingActions.autoGenerateMesh(this, doc)
            // CMD_MESH_AUTO_GENERATE is the mesh editor's own auto mesh, a different id from
            // CMD_AUTO_MESH above.
            ActionIds.CommandIds.modeling_auto_mesh() -> ModelingActions.autoGenerateMeshInMeshEditor(this, doc)
            ActionIds.CommandIds.modeling_mesh_connect() -> ModelingActions.autoConnectMesh(this, doc)
            "CMD_MESH_CANCEL_STROKE" -> ModelingActions.cancelMeshStroke(this, doc)
            // CommandIds.modeling_divide_mesh_4 returns the same string as subdivideMeshInto4, so
            // it lands here too.
            ActionIds.subdivideMeshInto4() -> ModelingActions.subdivideMeshInto4(this, doc)
            ActionIds.subdivideMeshInto9() -> ModelingActions.subdivideMeshInto9(this, doc)
            ActionIds.subdivideMeshInto16() -> ModelingActions.subdivideMeshInto16(this, doc)
            ActionIds.reflectMeshHorizontally() -> ModelingActions.reflectMeshHorizontally(this, doc)
            ActionIds.reflectMeshBothWays() -> ModelingActions.reflectMeshBothWays(this, doc)
            ActionIds.reflectMeshVertically() -> ModelingActions.reflectMeshVertically(this, doc)
            "CMD_REFLECT_HORIZONTAL" -> ModelingActions.reflectAxis(this, doc, ModelingActions.AxisMode.HORIZONTAL)
            "CMD_REFLECT_VERTICAL" -> ModelingActions.reflectAxis(this, doc, ModelingActions.AxisMode.VERTICAL)
            "CMD_MESH_SYMMETRIZE" -> ModelingActions.reflectAxis(this, doc, ModelingActions.AxisMode.AXIS_FOR_MESH_EDIT)
            "CMD_MESH_EDITOR_SETTINGS" -> AppMenuActions.editMeshEditorSettings(this)
            "CMD_MERGE_MESH" -> ModelingActions.mergeMeshEditor(this, doc)
            "CMD_DELETE_SELECTED_MESH_POINTS" -> ModelingActions.deleteSelectedMeshPoints(this)
            "CMD_DELETE_SELECTED_CONTROL_POINTS" -> ModelingActions.deleteSelectedControlPoints(this)
            "CMD_APPLY_SELECTED_POINTS" -> ModelingActions.applySelectedPointsToModel(this)

            // ---- textures
            ActionIds.textureList() -> ModelingActions.showTextureAtlasEditorIfMain(this, doc)
            // Toggling the texture input and switching to the atlas take no document;
            // ModelingActions works from this controller.
            ActionIds.atlasToggleAction() -> ModelingActions.toggleTextureInputMode(this)
            ActionIds.atlasEditAction() -> ModelingActions.changeTextureToAtlas(this)
            "CMD_TEXTURE_EDITOR" -> ModelingActions.applyEditModeToDocument(this, doc, true)
            "CMD_SHOW_MODEL_BY_RAW_IMAGE" -> ModelingActions.switchTextureToModelImage(this)
            "CMD_SHOW_MODEL_BY_TEXTURE_ATLAS" -> ModelingActions.changeTextureToAtlas(this)
            "CMD_REFRESH_PREVIEW" -> ModelingActions.refreshPreview(this)
            "CMD_REFRESH_CACHED_IMAGES" -> ModelingActions.refreshCachedImages(this)

            // ---- parts and objects
            ActionIds.hideNotSelectedParts() -> ModelingActions.hideNotSelectedParts(this)
            ActionIds.lockNotSelectedParts() -> ModelingActions.lockNotSelectedParts(this)
            ActionIds.showOnlySelectedParts() -> ModelingActions.showOnlySelectedParts(this)
            "CMD_SHOW_ALL_PARTS" -> ModelingActions.showAllParts(this)
            "CMD_SHOW_SELECTED_PARTS" -> ModelingActions.showSelectedParts(this)
            "CMD_UNLOCK_SELECTED_PARTS" -> ModelingActions.unlockSelectedPartsAndRefresh(this)
            "CMD_UNLOCK_ALL_PARTS" -> ModelingActions.unlockAllParts(this)
            "CMD_RESTORE_PARTS_VISIBILITY" -> ModelingActions.reloadVisibleMap(this)
            "CMD_CHOOSE_PART_FROM_LIST" -> ModelingActions.menuCommandGuardedByFormAnimation(this)
            // Solo and screenshot-to-parts act only in a modeling view; in any other view the
            // branch does nothing but still counts as handled.
            ActionIds.solo() -> (currentViewContext as? CEViewContext_ModelingView)?.getViewContextMenu()?.toggleSolo()
            ActionIds.screenShotToParts() -> (currentViewContext as? CEViewContext_ModelingView)?.getViewContextMenu()?.screenShotToParts()
            ActionIds.showVertexView() -> ModelingActions.showVertexView(this)
            // Two ids share this branch: CMD_SELECT_CLIPPING_MASKS and CMD_PICKUP_CLIP_ID.
            ActionIds.selectClippingMasks(), ActionIds.CommandIds.pickupAction() -> AppCtrlCommands.instance.selectClippingMasks(this)
            ActionIds.selectClippedObjects() -> AppCtrlCommands.instance.selectClippedObjects(this)
            "CMD_ADD_BLANK_ART_MESH" -> AppCtrlCommands.instance.addBlankArtMesh(this)
            "CMD_SHOW_MESH_DRAW_ORDER" -> AppCtrlCommands.instance.showMeshDrawOrder(this)
            "CMD_SHOW_ALL_MESH_DRAW_ORDER" -> AppCtrlCommands.instance.showAllMeshDrawOrder(this)
            "CMD_ROTATE3D_EDITOR" -> AppCtrlCommands.instance.openRotate3dEditor(this)
            "CMD_CREATE_GLUE" -> SwingTaskRunner.runSynchronously(ConfigureDialogAction(this))
            "CMD_APPLY_SKINNING" -> SwingTaskRunner.runSynchronously(ConfigureConfirmDialogAction(this))
            "CMD_TOGGLE_RULER_EDITABLE" -> AppCtrlCommands.instance.toggleRulerEditable(this)
            "CMD_PARAMETER_UTILS" -> AppCtrlCommands.instance.executeParameterUtils(this)
            in ActionIds.Parts.all -> ModelingActions.handlePartsAction(this, cmd)
            // The command id is passed on so that one handler can tell apart the commands that
            // share this branch.
            ActionIds.Deformer.runActionId(), ActionIds.Deformer.deleteSelectedDeformerId() -> ModelingActions.handleDeformerAction(this, cmd)
            // Keyform add and remove reach one handler the same way, with the id passed on.
            ActionIds.Keyform.addKeyForm(), ActionIds.Keyform.removeKeyForm() -> ModelingActions.handleParamAction(this, cmd)
            "CMD_BIND_KEYFORM" -> ModelingActions.bindKeyform(this)
            "CMD_MULTIPLY_OPACITY" -> ModelingActions.multiplyOpacity(this)
            "CMD_APPLY_Z_DEPTH" -> ModelingActions.applyZDepth(this)
            "CMD_APPLY_DRAW_ORDER" -> ModelingActions.applyDrawOrder(this)
            "CMD_APPLY_QUAD_TRANSFORM" -> ModelingActions.applyQuadTransform(this)
            ActionIds.lockDefaultKeyform() -> ModelingActions.lockDefaultKeyform(this)
            ActionIds.unlockDefaultKeyform() -> ModelingActions.unlockDefaultKeyform(this)
            "CMD_TOGGLE_DEFAULT_KEYFORM_LOCK" -> ModelingActions.toggleDefaultKeyformLocked(this)
            "CMD_SYNC_PARAMETERS_ACROSS_TABS" -> ModelingActions.syncParametersAcrossTabs(this)
            "CMD_RESET_PARAMETERS" -> ModelingActions.resetParameters(this)
            "CMD_RESET_PARAMETER_ROWS" -> ModelingActions.resetPaletteRows(this)
            "CMD_REFRESH_PARAMETER_ROWS" -> ModelingActions.refreshPaletteRows(this)
            "CMD_SNAP_PARAMETER_TO_NEAREST_KEY" -> ModelingActions.snapRowsToNearestKey(this)
            // Reached from either ActionIds accessor, since both return the same id.
            ActionIds.selectParametersOfSelectedPoints(), ActionIds.Extra.selectParametersOfSelectedPoints() -> ModelingActions.selectParametersOfSelectedPoints(this)
            // The singular command passes false and the plural one passes true.
            ActionIds.selectParentDeformer() -> ModelingActions.selectParentDeformers(this, false)
            ActionIds.selectParentDeformers() -> ModelingActions.selectParentDeformers(this, true)
            ActionIds.selectDrawablesAndDeformers() -> ModelingActions.selectDrawablesAndDeformers(this)
            ActionIds.selectTargetDeformers() -> ModelingActions.selectTargetDeformers(this)
            ActionIds.resizeToFitContent() -> ModelingActions.resizeToFitContent(this)
            ActionIds.resizeToFitContentAllParameters() -> ModelingActions.resizeToFitContentAllParameters(this)
            ActionIds.CommandIds.toggleHighlightDeformerChild() -> ModelingActions.toggleHighlightDeformerChild(this)
            ActionIds.CommandIds.toggleHideSelectedState() -> ModelingActions.toggleHideSelectedState(this)
            // The current view is passed as it is and may be null.
            ActionIds.CommandIds.toggleBoundingBoxHiding() -> ModelingActions.toggleBoundingBoxTemporaryHiding(currentViewContext)
            // Deformer creation clicks the toolbar buttons, so it runs exactly what pressing the
            // button runs.
            ActionIds.createWarpDeformer() -> _mainFrameCtrl.viewCtrl.toolBtnCreateWarpDeformer.doClick()
            ActionIds.createRotationDeformer() -> _mainFrameCtrl.viewCtrl.toolBtnCreateRotationDeformer.doClick()
            "CMD_DEFORMER_COMMAND" -> ModelingActions.executeDeformerCommand(this)
            "CMD_DELETE_DEFORMER_AND_SET_PARAM" -> ModelingActions.deleteDeformerAndSetParam(this)
            "CMD_VALIDATE_DEFORMERS" -> DeformerValidator.showDialog(this)
            "CMD_LOCK_ALL_DEFORMERS" -> ModelingActions.lockDeformersAndClearSelection(this)
            "CMD_APPLY_SAME_PARAMETER_CONSTRAINTS" -> ModelingActions.applySameParameterConstraints2all(this)
            "CMD_EXPAND_WARP_DEFORMER" -> ModelingActions.expandWarpDeformer(this, doc)
            "CMD_RESTORE_ORIGINAL_SHAPE" -> ModelingActions.restoreOriginalShape(this, doc)
            "CMD_RESIZE_ART_MESH_WITH_SCALE" -> ModelingActions.resizeArtMeshWithScale(this, doc)
            "CMD_UPDATE_DEFORMER_SHAPE" -> ModelingActions.updateDeformerShape(this, doc)
            "CMD_DELETE_DEFORMER_SHAPE" -> ModelingActions.deleteDeformerShape(this, doc)
            "CMD_AUTO_FACE_DEFORMER" -> ModelingActions.autoCreateFaceDeformer(this, doc)
            "CMD_AUTO_MOVE_FACE_DEFORMER" -> ModelingActions.autoMoveFaceDeformer(this, doc)
            "CMD_AUTO_BLEND_4_CORNER" -> ModelingActions.autoBlend4Corner(this, doc)
            "CMD_AUTO_YURE" -> ModelingActions.applyAutoYure(this, doc)
            "CMD_AUTO_DEFORMER" -> ModelingActions.createAutoDeformer(this, doc)
            "CMD_SCALE_MODEL" -> ModelingActions.scaleModel(this)
            "CMD_CHANGE_CANVAS_SIZE" -> ModelingActions.changeCanvasSize(this)
            "CMD_SEARCH_AND_REPLACE" -> ModelingActions.openSearchAndReplaceDialog(this)
            "CMD_APPLY_TEMPLATE" -> ModelingActions.applyTemplate(this)
            "CMD_CHOOSE_TEMPLATE" -> ModelingActions.chooseTemplate(this)
            "CMD_SHOW_VIEWER" -> ModelingActions.openViewerDialog(this)
            "CMD_SHOW_ORIGINAL_WORKFLOW_VIEWER" -> ModelingActions.showOriginalWorkflowViewer(this)
            "CMD_MULTI_KEY_EDITOR" -> ModelingActions.openMultiKeyEditor(this)
            "CMD_MULTI_KEY_EDITOR_ALT" -> ModelingActions.openMultiKeyEditorAlt(this)
            "CMD_EXTENSION_INTERPOLATION" -> ModelingActions.showExtensionInterpolationDialog(this)
            "CMD_BIND_PARAMETER" -> ModelingActions.bindParameterToSelection(this)
            "CMD_PICK_PARAMETERS" -> ModelingActions.applyParameterPalette(this)
            "CMD_MORPH_TARGET_CONSTRAINT" -> ModelingActions.openMorphTargetConstraintDialog(this)
            "CMD_APPLY_MORPH_TARGETS" -> ModelingActions.applyMorphTargets(this)
            "CMD_CLEAR_MORPH_TARGETS" -> ModelingActions.clearMorphTargets(this)
            "CMD_MOTION_SYNC" -> ModelingActions.openMotionSyncDialog(this)
            "CMD_PARAMETER_DIALOG" -> ModelingActions.openParameterDialog(this)
            "CMD_PARAMETER_GROUPS" -> ParameterGroupListDialog.show(_mainFrameCtrl.paletteCtrl_param.parameterPalette())
            // The modeling dialog id comes from ActionIds.modelingMenuCommand.
            ActionIds.modelingMenuCommand -> ModelingActions.showModelingDialog(this)
            "CMD_GRID_SETTINGS" -> ModelingActions.openGridSettingsDialog(this)
            "CMD_TOGGLE_CONFLICT_POLYGON" -> ModelingActions.toggleConflictPolygon(this)
            // CMD_TOGGLE_GLUE, the toolbar's glue id, animates the glue display; the glue tool
            // itself is CMD_TOOL_GLUE above.
            ActionIds.glue() -> ModelingActions.animateGlueAppearance(this, doc)
            // The toolbar's vertex id and CMD_SHOW_VERTEX_VIEW share one handler.
            ActionIds.viewVertex() -> ModelingActions.showVertexView(this)
            ActionIds.Grid.toggle() -> {
                // The view stored in the options under the viewContext key wins when it is a
                // modeling view. Otherwise the current view is used if it is one, and with neither
                // the grid is left alone.
                val view = args[ActionIds.Grid.viewContextKey()] as? CEViewContext_ModelingView ?: currentViewContext as? CEViewContext_ModelingView
                if (view != null) CEMainFrameCtrl.toggleGridVisible(view)
            }

            // ---- art paths
            "CMD_CREATE_ART_PATH_INDIVISUALLY" -> ModelingActions.generateArtPathIndividually(this)
            "CMD_CREATE_ART_PATH_COLLECT" -> ModelingActions.generateArtPathCollectively(this)
            "CMD_FIT_ART_MESH_CONTOUR" -> ModelingActions.fitArtMeshContour(this)
            "CMD_ADD_NEAR_CTRL_POINT_FOR_SELECTED_ART_MESH_COUNTER" -> ModelingActions.addNearCtrlPointForSelectedArtMesh(this)
            "CMD_CALIBRATE_ART_PATH_CTRL_POINT" -> ModelingActions.calibrateArtPathCtrlPoint(this)
            "CMD_PICK_ART_MESH_LINE_INFO" -> ModelingActions.pickArtMeshLineInfo(this)
            "CMD_PICK_ART_MESH_COLOR_FOR_ART_PATH" -> ModelingActions.pickArtMeshColorForArtPath(this)
            "CMD_PICK_ART_MESH_ALPHA_FOR_ART_PATH" -> ModelingActions.pickArtMeshAlphaForArtPath(this)
            "CMD_ESTIMATE_LINE_WIDTH" -> ModelingActions.estimateLineWidth(this)
            "CMD_ART_PATH_LINE_INFO_PICK" -> ModelingActions.openLineInfoPickDialog(this)
            "CMD_ART_PATH_BRUSH_SETTINGS" -> ModelingActions.showArtPathBrushSettingDialog(this)
            "CMD_INSERT_ART_PATH_POINTS_TO_ALL" -> ModelingActions.insertInterArtPathPointsToAll(this)
            "CMD_INSERT_ART_PATH_POINTS_TO_SELECTED" -> ModelingActions.insertInterArtPathPointsToSelected(this)
            "CMD_CONTROLLER_BY_ART_PATH" -> ModelingActions.genControllerExtensionByArtPath(this)

            // ---- temporary handlers and bounding box
            ActionIds.commands.startScaleHandler() -> ModelingActions.startScaleHandler(this)
            // ActionIds.commands is the Commands object, which holds the context-menu ids of the
            // temporary handlers.
            ActionIds.commands.startRotateHandler() -> ModelingActions.startRotateHandler(this)
            ActionIds.commands.startFreeDeformHandler() -> ModelingActions.startFreeDeformHandler(this)
            ActionIds.commands.startPerspectiveHandler() -> ModelingActions.startPerspectiveHandler(this)
            ActionIds.commands.startWarpHandler() -> ModelingActions.startWarpHandler(this)
            ActionIds.commands.startPathHandler() -> ModelingActions.startPathHandler(this)
            ActionIds.commands.endTemporaryHandler() -> ModelingActions.endTemporaryHandler(this)
            ActionIds.commands.fitBoundingBoxToWarpDeformer() -> ModelingActions.fitBoundingBoxToWarpDeformer(this)
            ActionIds.commands.deleteDeformerAndChildren() -> ModelingActions.deleteDeformerAndChildren(this)
            ActionIds.commands.invertMovement() -> ModelingActions.invertMovement(this)

            // ---- guides
            ActionIds.addHorizontalGuideAction(), ActionIds.commands.mapCommand() -> ModelingActions.addGuides(args, this, true, false)
            // The two booleans pick horizontal, vertical or both guides. The plain and the _AT ids
            // share a branch, and args is passed on in both cases.
            ActionIds.addVerticalGuideAction(), ActionIds.commands.mapCommandAlt() -> ModelingActions.addGuides(args, this, false, true)
            ActionIds.addGuides() -> ModelingActions.addGuides(args, this, true, true)
            ActionIds.addCenterGuides() -> ModelingActions.addCenterGuides(this)
            ActionIds.addGuidesAtSelectedPoints() -> ModelingActions.addGuidesAtSelectedPoints(this)
            ActionIds.toggleGuideVisible() -> ModelingActions.toggleGuideModelingVisible(this)
            ActionIds.toggleSnapToGuide() -> ModelingActions.toggleSnapToGuide(this)
            ActionIds.guideSettings() -> ModelingActions.openGuideDialog(this)

            // ---- views and canvas
            ActionIds.focusSelection() -> EditorCommands.focusOnSelection(this)
            // Closes the tab of the current view through the window manager; without a current
            // view nothing happens.
            ActionIds.ViewActions.closeView() -> currentViewContext?.let { SGLayoutHelper.Commands.closeTab(_mainFrameCtrl.viewManager.windowManager, it) }
            "CMD_UNIFY_VIEW_CAMERAS" -> EditorCommands.unifyViewCameras(this)
            "CMD_TOGGLE_DEFORMER_LOCK" -> EditorCommands.toggleDeformerLock(this)
            "CMD_TOGGLE_DRAWABLE_LOCK" -> EditorCommands.toggleDrawableLock(this)
            "CMD_NEXT_TAB" -> EditorCommands.cycleTabView(this, false)
            "CMD_PREVIOUS_TAB" -> EditorCommands.cycleTabView(this, true)
            "CMD_RESET_WINDOW_LAYOUT" -> EditorCommands.resetWindowLayout(this)
            "CMD_SPLIT_LAYOUT" -> EditorCommands.applySplitLayoutMode(this, args)
            "CMD_SPLIT_LAYOUT_SINGLE", "CMD_SPLIT_LAYOUT_LEFT_RIGHT", "CMD_SPLIT_LAYOUT_TOP_BOTTOM", "CMD_SPLIT_LAYOUT_QUAD" -> EditorCommands.applySplitLayoutMode(this, mapOf("SGSplitLayoutSplitMode" to SGLayoutHelper.SGSplitLayoutSplitMode.valueOf(cmd.removePrefix("CMD_SPLIT_LAYOUT_"))))
            "CMD_ADD_TAB" -> EditorCommands.addTabToBox(this)
            "CMD_ARRANGE_WINDOWS" -> EditorCommands.arrangeWindows(this)
            "CMD_COLLECT_TABS" -> EditorCommands.collectTabsIntoTabBox(this)
            "CMD_CLOSE_OTHER_TABS" -> EditorCommands.closeOtherTabs(this)
            "CMD_BRING_TO_FRONT" -> EditorCommands.bringCurrentToFront(this)
            "CMD_CANVAS_RESET_ZOOM" -> ModelingActions.canvasResetZoom(this)
            "CMD_CANVAS_FIT_TO_WINDOW" -> ModelingActions.canvasFitToWindow(this)
            "CMD_CANVAS_ROTATE_CLOCKWISE" -> ModelingActions.canvasRotateClockwise(this)
            "CMD_CANVAS_FLIP_HORIZONTAL" -> ModelingActions.canvasFlipHorizontal(this)
            "CMD_CANVAS_CENTER" -> ModelingActions.canvasCenterView(this)
            "CMD_TOGGLE_POPUP_HOVERING_OBJECT" -> ModelingActions.toggleShowPopupHoveringObject()
            "CMD_TOGGLE_ART_MESH_SELECTION" -> ModelingActions.setArtMeshSelection(this)
            "CMD_TOGGLE_ART_MESH_SELECTION_OPTION" -> ModelingActions.applyArtMeshSelectionOption(this)
            "CMD_TOGGLE_ART_PATH_SELECTION" -> ModelingActions.toggleArtPathSelection(this)
            "CMD_TOGGLE_ART_PATH_SELECTION_OPTION" -> ModelingActions.toggleArtPathOption(this)
            "CMD_TOGGLE_ONIONSKIN_MODELER" -> ModelingActions.toggleModelerOnionskin(this)
            "CMD_TOGGLE_ONIONSKIN_ANIMATOR" -> ModelingActions.toggleAnimatorOnionskin(this)
            "CMD_TOGGLE_ONIONSKIN_FORM_ANIMATION" -> ModelingActions.toggleFormAnimationOnionskin(this)
            "CMD_TOGGLE_ART_MESH_POINTS" -> CEMainFrameCtrl.toggleArtMeshPoints(this)
            "CMD_TOGGLE_DRAW_VERTEX_INDEX" -> ViewOverlays.toggleVertexLabels(this, false)
            "CMD_TOGGLE_DRAW_VERTEX_ID" -> ViewOverlays.toggleVertexLabels(this, true)
            "CMD_TOGGLE_SHOW_USER_OPERATION" -> ViewOverlays.toggleUserOperation(this)
            "CMD_TOGGLE_CHILD_DEFORMER_UNDER_CTRL_MODE" -> CEMainFrameCtrl.toggleChildDeformerUnderCtrlMode(this)

            // ---- settings, windows, help
            "CMD_SETTINGS" -> AppMenuActions.openSettingsDialog(this)
            "CMD_CANVAS_SETTINGS" -> AppMenuActions.editCanvasSettings(this)
            "CMD_RESET_CANVAS_SETTINGS" -> AppMenuActions.resetCanvasSettings(this)
            "CMD_SHORTCUT_SETTINGS" -> AppMenuActions.openShortcutSettings(this)
            "CMD_PARAMETER_BOOKMARKS" -> AppMenuActions.editParameterBookmarks()
            "CMD_CLEAR_BOUNDS_SETTINGS" -> AppMenuActions.clearBoundsSettings(this)
            "CMD_PSD_IMPORT_MARGIN" -> AppMenuActions.editPsdImportMargin()
            "CMD_UI_DIALOG" -> AppMenuActions.openUiDialog(this)
            "CMD_WEBSOCKET_SETTINGS" -> AppMenuActions.openWebSocketSettings(this)
            "CMD_REGISTER_LICENSE" -> LicenseActions.register(completePack)
            "CMD_REVOKE_LICENSE" -> LicenseActions.revoke(completePack)
            "CMD_UPDATE_ONLINE_LICENSE" -> LicenseActions.updateOnline(completePack)
            // The home dialog opens with this controller.
            ActionIds.homeDialog() -> HomeDialog.open(this)
            "CMD_SHOW_ANNOUNCEMENT" -> AnnouncementDialog.showDialog()
            ActionIds.closeDialog() -> HomeDialog.close()
            // The new-feature and release-notes ids both open the home dialog, like
            // CMD_HOME_DIALOG.
            ActionIds.openNewFeature(), ActionIds.openFallback() -> HomeDialog.open(this)
            // Opens the logs folder under the data folder in the system file manager.
            ActionIds.openExplorerAction() -> com.telvifen.util.ResourceUtils.revealInFileManager(File(AppContext.logDirectory))
            // These five ids are also the tooltips of their palettes, and togglePalette uses that
            // to find the palette.
            ActionIds.logPaletteAction(), ActionIds.toolPaletteTooltip, ActionIds.CommandIds.deformerTooltip(),
            ActionIds.CommandIds.templatePalette(), ActionIds.CommandIds.parameterPaletteHelpTopic() -> togglePalette(cmd)
            "CMD_DEBUG_RECORD_ACTION" -> AppCtrlDebugMenu.enableRecordAction(this)
            "CMD_DEBUG_TOGGLE_NAVIGATOR" -> AppCtrlDebugMenu.toggleNavigator(this)
            "CMD_DEBUG_NETWORK_INFO" -> AppCtrlDebugMenu.showNetworkInfoDialog()
            "CMD_DEBUG_TOGGLE_LOG" -> AppCtrlDebugMenu.toggleDebugLog(this)
            "CMD_DEBUG_SHOW_ALL_OBJECTS" -> EditorCommands.debugShowAllObjects(this)
            else -> return false
        }
        // Every matched branch counts as handled, even one that did nothing because the document
        // or view did not fit, so no later handler is tried for it.
        return true
    }

    /** Shows or hides the palette whose command is [cmd]. */
    private fun togglePalette(cmd: String) {
        // The palette is found by a tooltip equal to cmd, then its menu item by palette id; if
        // either is missing, nothing changes.
        val palette = _mainFrameCtrl.paletteList.firstOrNull { it.tooltip == cmd } ?: return
        val item = _mainFrameCtrl.paletteMenuMap[palette.paletteId] ?: return
        // The menu item's check state is flipped first and the dock follows it, so the menu and
        // the palette's visibility stay in step.
        item.isSelected = !item.isSelected
        _mainFrameCtrl.dockManager.setPaletteVisible(palette.paletteId, item.isSelected)
    }

    companion object {
        @Volatile
        private var theInstance: CEAppCtrl? = null

        /** Publishes [ctrl] as the application's controller (done once, by the start). */
        internal fun publish(ctrl: CEAppCtrl) {
            // A later call would replace the instance for every reader.
            theInstance = ctrl
        }

        /**
         * Returns null before publish instead of throwing; AppContext uses it to ask for the frame
         * and the current view during start-up.
         */
        internal fun published(): CEAppCtrl? = theInstance

        /**
         * Throws IllegalStateException until publish has run.
         */
        @JvmStatic
        fun getInstance(): CEAppCtrl = theInstance ?: throw IllegalStateException("the application is not started")

        /**
         * instance, get and current are aliases of getInstance and fail the same way before
         * publish.
         */
        @JvmStatic
        fun instance(): CEAppCtrl = getInstance()

        @JvmStatic
        fun get(): CEAppCtrl = getInstance()

        @JvmStatic
        fun current(): CEAppCtrl = getInstance()
    }
}
