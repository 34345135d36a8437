/*
 * Keeps the editor's command ids as string constants: companion functions and vals for the general
 * commands, and nested objects for the palettes, tools, guides and debug commands. Each accessor
 * only returns its literal. CEAppCtrl.dispatch compares the command string of a call against these
 * in a when, so the id's text decides which branch runs, not the accessor. Several accessors
 * return the same text and so reach the same branch, e.g. canvasFocusSelection and focusSelection.
 * The private constructor leaves the class with no instances; everything is reached through the
 * companion or the nested objects.
 */
package com.telvifen.cubism

/**
 * アクション (コマンド) ID。
 *
 * Each id is the command string that menus, buttons and shortcuts pass to
 * [CEAppCtrl.actionPerformed]; the shortcut settings bind keys to the same strings.
 */
class ActionIds private constructor() {

    companion object {
        /**
         * Returns the companion itself, so ActionIds.instance.meshEdit() and ActionIds.meshEdit()
         * give the same id.
         */
        val instance get() = this

        /** The context-menu commands of the modeling view. */
        val commands get() = Commands

        /**
         * Gives the CommandIds object, which holds the parameter palette, palette tooltip and mesh
         * command ids.
         */
        val commandIds get() = CommandIds

        // ---- file, application
        fun updateFileContent() = "CMD_UPDATE_FILE_CONTENT"
        /**
         * dispatch opens the home dialog for this id.
         */
        fun homeDialog() = "CMD_HOME_DIALOG"
        fun openNewFeature() = "CMD_OPEN_NEW_FEATURE"
        /**
         * The release-notes id also opens the home dialog in dispatch, as the new-feature id does.
         */
        fun openFallback() = "CMD_OPEN_RELEASE_NOTES"
        fun closeDialog() = "CMD_CLOSE_HOME_DIALOG"
        /**
         * menuAction and getMenuActionId return the same id.
         */
        fun menuAction() = "CMD_MENU_ACTION"
        fun getMenuActionId() = "CMD_MENU_ACTION"
        /**
         * dispatch reveals the log folder in the file manager for this id.
         */
        fun openExplorerAction() = "CMD_OPEN_LOG_FOLDER"
        /**
         * The palette ids double as palette tooltips: togglePalette finds the palette whose
         * tooltip equals the id.
         */
        fun logPaletteAction() = "CMD_PALETTE_LOG"
        /**
         * The vals hold their id as a stored property instead of returning it from a call, so
         * callers read them without parentheses.
         */
        val toolPaletteTooltip = "CMD_PALETTE_TOOL"
        val modelingMenuCommand = "CMD_MODELING_DIALOG"
        val hiddenMenuCommand = "CMD_HIDDEN_MENU"
        /**
         * Shares its dispatch branch with meshEdit, so both start mesh editing of the current
         * document.
         */
        val toolModeCommand = "CMD_TOOL_MODE_MESH_EDIT"
        val commandResetAudioPlayback = "CMD_RESET_AUDIO_PLAYBACK"

        // ---- edit
        fun copyCommandId() = "CMD_COPY"
        fun pasteCommandId() = "CMD_PASTE"
        /**
         * Edit levels 1 to 3; dispatch passes each one's number to ModelingActions.setEditLevel.
         */
        fun editLevel1() = "CMD_EDIT_LEVEL_1"
        fun editLevel2() = "CMD_EDIT_LEVEL_2"
        fun editLevel3() = "CMD_EDIT_LEVEL_3"

        // ---- modeling
        fun meshEdit() = "CMD_MESH_EDIT"
        fun autoMesh() = "CMD_AUTO_MESH"
        fun textureList() = "CMD_TEXTURE_ATLAS_EDITOR"
        fun createWarpDeformer() = "CMD_CREATE_WARP_DEFORMER"
        fun createRotationDeformer() = "CMD_CREATE_ROTATION_DEFORMER"
        /**
         * Apply and cancel of mesh editing: dispatch keeps the edited mesh for bindIt and drops it
         * for unbindIt.
         */
        fun bindIt() = "CMD_MESH_EDIT_APPLY"
        fun unbindIt() = "CMD_MESH_EDIT_CANCEL"
        fun lockDefaultKeyform() = "CMD_LOCK_DEFAULT_KEYFORM"
        fun unlockDefaultKeyform() = "CMD_UNLOCK_DEFAULT_KEYFORM"
        /**
         * dispatch toggles the texture input mode for this id; atlasEditAction switches the
         * texture to the atlas.
         */
        fun atlasToggleAction() = "CMD_TOGGLE_TEXTURE_INPUT"
        fun atlasEditAction() = "CMD_ATLAS_EDIT"
        /**
         * The _AT ids of Commands share these branches, and dispatch passes the command options on
         * to addGuides.
         */
        fun addHorizontalGuideAction() = "CMD_ADD_HORIZONTAL_GUIDE"
        fun addVerticalGuideAction() = "CMD_ADD_VERTICAL_GUIDE"

        // ---- modeling view toolbar
        fun viewDeformer() = "CMD_VIEW_DEFORMER"
        fun viewDrawable() = "CMD_VIEW_DRAWABLE"
        fun viewVertex() = "CMD_VIEW_VERTEX"
        /**
         * Distinct from ToolGroupIds.glue: this id animates the glue display, while the other
         * selects the glue tool.
         */
        fun glue() = "CMD_TOGGLE_GLUE"
        /**
         * Acts only when the current view is a modeling view, through that view's context menu.
         */
        fun solo() = "CMD_SOLO"
        fun screenShot() = "CMD_SCREENSHOT"
        fun screenShotView() = "CMD_SCREENSHOT_VIEW"
        fun screenShotToParts() = "CMD_SCREENSHOT_TO_PARTS"

        // ---- parts palette menu
        fun hideNotSelectedParts() = "CMD_HIDE_NOT_SELECTED_PARTS"
        fun lockNotSelectedParts() = "CMD_LOCK_NOT_SELECTED_PARTS"
        fun showOnlySelectedParts() = "CMD_SHOW_ONLY_SELECTED_PARTS"
        /** Delete, the last of the group in the canvas context menus (the label of deleted mesh points too). */
        fun deleteCommandId() = "CMD_DELETE"
        fun showVertexView() = "CMD_SHOW_VERTEX_VIEW"
        fun selectClippingMasks() = "CMD_SELECT_CLIPPING_MASKS"

        // ---- mesh editor menu
        fun subdivideMeshInto4() = "CMD_MESH_EDIT_ACTION_1"
        /**
         * The number in each id is not the subdivision count: ACTION_1 gives 4, ACTION_2 gives 9,
         * ACTION_3 gives 16, and ACTION_4 to ACTION_6 are the reflections.
         */
        fun subdivideMeshInto9() = "CMD_MESH_EDIT_ACTION_2"
        fun subdivideMeshInto16() = "CMD_MESH_EDIT_ACTION_3"
        fun reflectMeshHorizontally() = "CMD_MESH_EDIT_ACTION_4"
        fun reflectMeshBothWays() = "CMD_MESH_EDIT_ACTION_5"
        fun reflectMeshVertically() = "CMD_MESH_EDIT_ACTION_6"

        // ---- canvas context menus (modeling view and mesh editor): fit the view to the whole
        // document, or to the selection
        fun canvasFitToWindow() = "CMD_CANVAS_FIT_TO_WINDOW"
        /**
         * Returns the same id as focusSelection, so both fit-to-selection entries run
         * EditorCommands.focusOnSelection.
         */
        fun canvasFocusSelection() = "CMD_FOCUS_SELECTION"

        // ---- modeling view context menu
        fun focusSelection() = "CMD_FOCUS_SELECTION"
        fun addGuides() = "CMD_ADD_GUIDES"
        fun addCenterGuides() = "CMD_ADD_CENTER_GUIDES"
        fun addGuidesAtSelectedPoints() = "CMD_ADD_GUIDES_AT_SELECTED_POINTS"
        fun toggleGuideVisible() = "CMD_TOGGLE_GUIDE_VISIBLE"
        fun toggleSnapToGuide() = "CMD_TOGGLE_SNAP_TO_GUIDE"
        fun guideSettings() = "CMD_GUIDE_SETTINGS"
        /**
         * dispatch passes false for this singular id and true for the plural one below.
         */
        fun selectParentDeformer() = "CMD_SELECT_PARENT_DEFORMER"
        fun selectParentDeformers() = "CMD_SELECT_PARENT_DEFORMERS"
        fun selectDrawablesAndDeformers() = "CMD_SELECT_DRAWABLES_AND_DEFORMERS"
        fun selectTargetDeformers() = "CMD_SELECT_TARGET_DEFORMERS"
        /**
         * Same id as Extra.selectParametersOfSelectedPoints.
         */
        fun selectParametersOfSelectedPoints() = "CMD_SELECT_PARAMETERS_OF_SELECTED_POINTS"
        fun selectClippedObjects() = "CMD_SELECT_CLIPPED_OBJECTS"
        fun resizeToFitContent() = "CMD_RESIZE_TO_FIT_CONTENT"
        fun resizeToFitContentAllParameters() = "CMD_RESIZE_TO_FIT_CONTENT_ALL_PARAMETERS"

        // ---- physics settings dialog (handled there)
        fun physicsImport() = "CMD_PHYSICS_IMPORT"
        fun physicsGroupSettings() = "CMD_PHYSICS_GROUP_SETTINGS"
        fun presetImport() = "CMD_PHYSICS_PRESET_IMPORT"
        fun presetExport() = "CMD_PHYSICS_PRESET_EXPORT"
        fun inputPresetImport() = "CMD_PHYSICS_INPUT_PRESET_IMPORT"
        fun physicsModelPresetImport() = "CMD_PHYSICS_MODEL_PRESET_IMPORT"
    }

    /** Context-menu commands of the modeling view. */
    object Commands {
        /**
         * Guide ids that take a place: horizontal here and vertical in mapCommandAlt. Each shares
         * the dispatch branch of its plain counterpart.
         */
        fun mapCommand() = "CMD_ADD_HORIZONTAL_GUIDE_AT"
        fun mapCommandAlt() = "CMD_ADD_VERTICAL_GUIDE_AT"
        /**
         * Start ids of the temporary handlers; dispatch routes each one to the ModelingActions
         * start method of the same name.
         */
        fun startScaleHandler() = "CMD_START_SCALE_HANDLER"
        fun startRotateHandler() = "CMD_START_ROTATE_HANDLER"
        fun startFreeDeformHandler() = "CMD_START_FREE_DEFORM_HANDLER"
        fun startPerspectiveHandler() = "CMD_START_PERSPECTIVE_HANDLER"
        fun startWarpHandler() = "CMD_START_WARP_HANDLER"
        fun startPathHandler() = "CMD_START_PATH_HANDLER"
        fun endTemporaryHandler() = "CMD_END_TEMPORARY_HANDLER"
        fun fitBoundingBoxToWarpDeformer() = "CMD_FIT_BOUNDING_BOX_TO_WARP_DEFORMER"
        fun deleteDeformerAndChildren() = "CMD_DELETE_DEFORMER_AND_CHILDREN"
        fun invertMovement() = "CMD_INVERT_MOVEMENT"

        /** The commands of the update notice dialog's button. */
        fun commandWhenFeatureEnabled() = "CMD_OPEN_NEW_FEATURE"
        /**
         * Same ids as the companion's openNewFeature and openFallback, so both open the home
         * dialog in dispatch.
         */
        fun commandWhenFeatureDisabled() = "CMD_OPEN_RELEASE_NOTES"
        /**
         * Same id as closeDialog, which closes the home dialog.
         */
        fun followUpCommand() = "CMD_CLOSE_HOME_DIALOG"
    }

    /**
     * Reached through the companion's commandIds accessor.
     */
    object CommandIds {
        val expandAll = "CMD_PARAMETER_EXPAND_ALL"
        val collapseAll = "CMD_PARAMETER_COLLAPSE_ALL"
        val refreshRowsShortcut = "CMD_PARAMETER_REFRESH_ROWS"
        /**
         * These three are palette tooltip ids, and togglePalette handles them.
         */
        fun parameterPaletteHelpTopic() = "CMD_PALETTE_PARAMETER"
        fun deformerTooltip() = "CMD_PALETTE_DEFORMER"
        fun templatePalette() = "CMD_PALETTE_TEMPLATE"
        fun selectInOutliner() = "CMD_SELECT_IN_OUTLINER"
        /**
         * Shares the clipping mask selection branch with selectClippingMasks.
         */
        fun pickupAction() = "CMD_PICKUP_CLIP_ID"
        fun modeling_mesh_connect() = "CMD_MESH_AUTO_CONNECT"
        /**
         * Same id as subdivideMeshInto4.
         */
        fun modeling_divide_mesh_4() = "CMD_MESH_EDIT_ACTION_1"
        /**
         * Differs from autoMesh: for this id, dispatch runs the mesh editor's own auto generation.
         */
        fun modeling_auto_mesh() = "CMD_MESH_AUTO_GENERATE"
        fun toggleHighlightDeformerChild() = "CMD_TOGGLE_HIGHLIGHT_DEFORMER_CHILD"
        fun toggleHideSelectedState() = "CMD_TOGGLE_HIDE_SELECTED_STATE"
        fun toggleBoundingBoxHiding() = "CMD_TOGGLE_BOUNDING_BOX_HIDING"
    }

    /**
     * dispatch closes the tab of the current view for this id.
     */
    object ViewActions {
        fun closeView() = "CMD_CLOSE_VIEW"
    }

    /**
     * Each id selects the tool group of the same name through setToolGroup, which resumes that
     * group's last tool.
     */
    object ToolGroupIds {
        fun arrow() = "CMD_TOOL_ARROW"
        fun lasso() = "CMD_TOOL_LASSO"
        fun brushSelection() = "CMD_TOOL_BRUSH_SELECTION"
        fun rotationDeformer() = "CMD_TOOL_ROTATION_DEFORMER"
        fun controller() = "CMD_TOOL_CONTROLLER"
        fun deformBrush() = "CMD_TOOL_DEFORM_BRUSH"
        fun artPath() = "CMD_TOOL_ART_PATH"
        /**
         * CMD_TOOL_GLUE, distinct from the companion's CMD_TOGGLE_GLUE.
         */
        fun glue() = "CMD_TOOL_GLUE"
        fun paramCtrl() = "CMD_TOOL_PARAM_CTRL"
    }

    object Tool {
        object Modeling {
            /**
             * Sub-tools of the mesh editor; dispatch switches the sub-tool without changing the
             * tool group.
             */
            object MeshEdit {
                fun arrow() = "CMD_MESH_TOOL_ARROW"
                fun lasso() = "CMD_MESH_TOOL_LASSO"
                fun pointAdd() = "CMD_MESH_TOOL_POINT_ADD"
                fun pointRemove() = "CMD_MESH_TOOL_POINT_REMOVE"
                fun eraser() = "CMD_MESH_TOOL_ERASER"
                fun subdivideMesh() = "CMD_MESH_TOOL_SUBDIVIDE"
                fun strokeMesh() = "CMD_MESH_TOOL_STROKE"
            }
        }
    }

    /** Commands of the parts palette, handled by ModelingActions.handlePartsAction. */
    object Parts {
        /**
         * Returns the object itself, like the companion's instance.
         */
        val instance get() = this
        fun showGroupDialogId() = "CMD_PARTS_GROUP_DIALOG"
        fun openPartsEditorId() = "CMD_PARTS_EDITOR"
        fun removeSelectedPartsId() = "CMD_PARTS_REMOVE_SELECTED"
        fun removeSelectedPartsAllId() = "CMD_PARTS_REMOVE_SELECTED_ALL"
        fun deleteEmptyPartsId() = "CMD_PARTS_DELETE_EMPTY"
        fun deleteSelectedPartsId() = "CMD_PARTS_DELETE_SELECTED"
        fun deleteRootDeformerId() = "CMD_PARTS_DELETE_ROOT_DEFORMER"
        fun toggleSketchVisibilityId() = "CMD_PARTS_TOGGLE_SKETCH"
        fun toggleLockDragId() = "CMD_PARTS_TOGGLE_LOCK_DRAG"
        /**
         * A new list is built on every read. dispatch checks membership in it, so an id added here
         * is routed to handlePartsAction without a branch of its own. It holds the nine ids above.
         */
        val all get() = listOf(showGroupDialogId(), openPartsEditorId(), removeSelectedPartsId(), removeSelectedPartsAllId(),
                deleteEmptyPartsId(), deleteSelectedPartsId(), deleteRootDeformerId(), toggleSketchVisibilityId(), toggleLockDragId())
    }

    /** Commands of the deformer palette, handled by ModelingActions.handleDeformerAction. */
    object Deformer {
        val instance get() = this
        /**
         * Both ids share one dispatch branch, which passes the id on so the handler can tell them
         * apart.
         */
        fun runActionId() = "CMD_DEFORMER_RUN_ACTION"
        fun deleteSelectedDeformerId() = "CMD_DEFORMER_DELETE_SELECTED"
    }

    /** Keyform commands of the parameter palette, handled by ModelingActions.handleParamAction. */
    object Keyform {
        /**
         * Routed together to handleParamAction, with the id passed on.
         */
        fun addKeyForm() = "CMD_KEYFORM_ADD"
        fun removeKeyForm() = "CMD_KEYFORM_REMOVE"
    }

    object Grid {
        /**
         * dispatch toggles the grid of the view stored in the options under viewContextKey, or
         * else of the current modeling view.
         */
        fun toggle() = "CMD_TOGGLE_GRID"
        /** The key of the view context in the options of [toggle]. */
        fun viewContextKey() = "viewContext"
    }

    object GameData {
        fun openGameData() = "CMD_OPEN_GAME_DATA"
    }

    object Extra {
        /**
         * Same id as the companion's selectParametersOfSelectedPoints; both reach one branch.
         */
        fun selectParametersOfSelectedPoints() = "CMD_SELECT_PARAMETERS_OF_SELECTED_POINTS"
    }

    object Debug {
        fun searchObject() = "CMD_DEBUG_SEARCH_OBJECT"
        fun dumpModel() = "CMD_DEBUG_DUMP_MODEL"
        fun dumpModelDetail() = "CMD_DEBUG_DUMP_MODEL_DETAIL"
        fun verifyModel() = "CMD_DEBUG_VERIFY_MODEL"
    }
}
