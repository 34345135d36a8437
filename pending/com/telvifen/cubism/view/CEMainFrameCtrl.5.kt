package com.telvifen.cubism.view

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuItem

// Nested view controller that holds the menu fields loaded from the layout,
// with an accessor for each of them.
class CEMainFrameCtrl : ICTreeAccessible {

    /**
     * Declared inner, so an instance can only be created through an existing CEMainFrameCtrl and
     * keeps a reference to it; it cannot be built on its own.
     */
    inner class CEMainFrameViewCtrl : CXLoadable() {
        /**
         * Every field is lateinit with a non-null type, so none of them is set at construction.
         * Reading one before it has been assigned throws UninitializedPropertyAccessException
         * rather than returning null.
         */
        @CX lateinit var menu_file_recent_fileHistory: CMenu
        @CX lateinit var menu_modeling: CMenu
        @CX lateinit var menu_animation: CMenu
        @CX lateinit var menu_animation_material: CMenu
        @CX lateinit var menu_scene: CMenu
        @CX lateinit var menu_track: CMenu
        @CX lateinit var menu_paramCtrl_calcOrderSettingDialog: CDlgMenuItem
        @CX lateinit var menu_paramCtrl_lineParamCtrlReverseDirection: CMenuItem
        @CX lateinit var menu_paramCtrl_splitLineParamCtrl: CMenuItem
        @CX lateinit var menu_paramCtrl_convertToLineParamCtrl: CMenuItem
        @CX lateinit var menu_paramCtrl_displaySettingDialog: CDlgMenuItem
        @CX lateinit var menuItem_switch_edit_mode: CMenuItem
        @CX lateinit var menu_formAnimation: CMenu
        @CX lateinit var menu_meshEdit: CMenu
        @CX lateinit var menu_artPath: CMenu
        @CX lateinit var menuItem_for_separate_auto_generate: CMenuItem
        @CX lateinit var menuItem_for_separate_pick_info: CMenuItem
        @CX lateinit var menuItem_for_separate_bind: CMenuItem
        @CX lateinit var menu_lockDefaultForm: CCheckMenuItem
        @CX lateinit var menu_syncParametersAcrossTabs: CCheckMenuItem
        @CX lateinit var menu_showUserOperation: CCheckMenuItem
        @CX lateinit var menu_window: CMenu
        @CX lateinit var menu_workspace: CMenu
        @CX lateinit var menuItem_workspaceListEnd: CMenuItem
        @CX lateinit var menuItem_hidePalette: CMenuItem
        @CX lateinit var menuItem_restorePalette: CMenuItem
        @CX lateinit var menu_help_for_alpha: CMenu
        @CX lateinit var hiddenMenu: CMenu
        @CX lateinit var hiddenDebugMenu: CMenu
        @CX lateinit var menuItem_file_save: CMenuItem
        @CX lateinit var menuItem_file_save_as: CMenuItem
        @CX lateinit var menu_export_picture_and_animation: CMenu
        @CX lateinit var menu_file_export_model_setting_file: CMenu
        @CX lateinit var menuItem_resize_model_document: CMenuItem
        @CX lateinit var menuItem_focus_on_selected_objects: CMenuItem
        @CX lateinit var menuItem_delete_deformer_and_set_param: CMenuItem
        @CX lateinit var menuItem_copy_shape: CMenuItem
        @CX lateinit var menuItem_paste_shape: CMenuItem
        @CX lateinit var menuItem_blend_shape: CMenuItem
        @CX lateinit var menuItem_open_paste_blend_setting_dialog: CMenuItem
        @CX lateinit var menuItem_display_multi_paste_shape_dialog: CCheckMenuItem
        @CX lateinit var menuItem_solo: CMenuItem
        @CX lateinit var menuItem_screen_shot_to_artmesh: CMenuItem
        @CX lateinit var menuItem_validateDeformerDialog: CMenuItem
        @CX lateinit var menu_csv_import_export_model_ids: CMenu
        @CX lateinit var menu_csv_import_export_model_ids_parameter: CMenu
        @CX lateinit var menu_csv_export_model_ids: CMenuItem
        @CX lateinit var menu_csv_import_model_ids: CMenuItem
        @CX lateinit var menu_csv_export_model_ids_parameter: CMenuItem
        @CX lateinit var menu_csv_import_model_ids_parameter: CMenuItem
        @CX lateinit var menu_csv_model_info: CMenuItem
        @CX lateinit var menu_csv_export_model_info: CMenuItem
        @CX lateinit var menu_csv_import_model_info: CMenuItem
        @CX lateinit var menuItem_register_license: CMenuItem

        /**
         * These getters have no backing field and read the matching lateinit field on every call.
         * They throw the same exception if called too early, and always return whatever the field
         * holds at that moment.
         */
        val menuFileRecentFileHistory: CMenu
            get() = menu_file_recent_fileHistory
        val menuModeling: CMenu
            get() = menu_modeling
        val menuAnimation: CMenu
            get() = menu_animation
        val menuAnimationMaterial: CMenu
            get() = menu_animation_material
        val menuScene: CMenu
            get() = menu_scene
        val menuTrack: CMenu
            get() = menu_track
        /**
         * Typed as CDlgMenuItem, like the field, so callers get the dialog item type without a
         * cast. Changing the field type means changing this getter too.
         */
        val menuParamCtrlCalcOrderSettingDialog: CDlgMenuItem
            get() = menu_paramCtrl_calcOrderSettingDialog
        val menuParamCtrlLineParamCtrlReverseDirection: CMenuItem
            get() = menu_paramCtrl_lineParamCtrlReverseDirection
        val menuParamCtrlSplitLineParamCtrl: CMenuItem
            get() = menu_paramCtrl_splitLineParamCtrl
        val menuParamCtrlConvertToLineParamCtrl: CMenuItem
            get() = menu_paramCtrl_convertToLineParamCtrl
        val menuParamCtrlDisplaySettingDialog: CDlgMenuItem
            get() = menu_paramCtrl_displaySettingDialog
        val menuItemSwitchEditMode: CMenuItem
            get() = menuItem_switch_edit_mode
        val menuFormAnimation: CMenu
            get() = menu_formAnimation
        val menuMeshEdit: CMenu
            get() = menu_meshEdit
        val menuArtPath: CMenu
            get() = menu_artPath
        val menuItemForSeparateAutoGenerate: CMenuItem
            get() = menuItem_for_separate_auto_generate
        val menuItemForSeparatePickInfo: CMenuItem
            get() = menuItem_for_separate_pick_info
        val menuItemForSeparateBind: CMenuItem
            get() = menuItem_for_separate_bind
        /**
         * These three are exposed as CCheckMenuItem rather than CMenuItem, matching their fields'
         * declared type.
         */
        val menuLockDefaultForm: CCheckMenuItem
            get() = menu_lockDefaultForm
        val menuSyncParametersAcrossTabs: CCheckMenuItem
            get() = menu_syncParametersAcrossTabs
        val menuShowUserOperation: CCheckMenuItem
            get() = menu_showUserOperation
        val menuWindow: CMenu
            get() = menu_window
        val menuWorkspace: CMenu
            get() = menu_workspace
        val menuItemWorkspaceListEnd: CMenuItem
            get() = menuItem_workspaceListEnd
        val menuItemHidePalette: CMenuItem
            get() = menuItem_hidePalette
        val menuItemRestorePalette: CMenuItem
            get() = menuItem_restorePalette
        val menuHelpForAlpha: CMenu
            get() = menu_help_for_alpha
        /**
         * The getter name does not follow the field name here: menuHidden reads hiddenMenu, and
         * the next one reads hiddenDebugMenu.
         */
        val menuHidden: CMenu
            get() = hiddenMenu
        val menuHiddenDebug: CMenu
            get() = hiddenDebugMenu
        val menuItemFileSave: CMenuItem
            get() = menuItem_file_save
        val menuItemFileSaveAs: CMenuItem
            get() = menuItem_file_save_as
        val menuExportPictureAndAnimation: CMenu
            get() = menu_export_picture_and_animation
        val menuFileExportModelSettingFile: CMenu
            get() = menu_file_export_model_setting_file
        val menuItemResizeModelDocument: CMenuItem
            get() = menuItem_resize_model_document
        val menuItemFocusOnSelectedObjects: CMenuItem
            get() = menuItem_focus_on_selected_objects
        val menuItemDeleteDeformerAndSetParam: CMenuItem
            get() = menuItem_delete_deformer_and_set_param
        val menuItemCopyShape: CMenuItem
            get() = menuItem_copy_shape
        val menuItemPasteShape: CMenuItem
            get() = menuItem_paste_shape
        val menuItemBlendShape: CMenuItem
            get() = menuItem_blend_shape
        val menuItemOpenPasteBlendSettingDialog: CMenuItem
            get() = menuItem_open_paste_blend_setting_dialog
        /**
         * Unlike the other menuItem_ getters around it, this one returns CCheckMenuItem, following
         * its field.
         */
        val menuItemDisplayMultiPasteShapeDialog: CCheckMenuItem
            get() = menuItem_display_multi_paste_shape_dialog
        val menuItemSolo: CMenuItem
            get() = menuItem_solo
        val menuItemScreenShotToArtmesh: CMenuItem
            get() = menuItem_screen_shot_to_artmesh
        val menuItemValidateDeformerDialog: CMenuItem
            get() = menuItem_validateDeformerDialog
        val menuCsvImportExportModelIds: CMenu
            get() = menu_csv_import_export_model_ids
        val menuCsvImportExportModelIdsParameter: CMenu
            get() = menu_csv_import_export_model_ids_parameter
        val menuCsvExportModelIds: CMenuItem
            get() = menu_csv_export_model_ids
        val menuCsvImportModelIds: CMenuItem
            get() = menu_csv_import_model_ids
        val menuCsvExportModelIdsParameter: CMenuItem
            get() = menu_csv_export_model_ids_parameter
        val menuCsvImportModelIdsParameter: CMenuItem
            get() = menu_csv_import_model_ids_parameter
        val menuCsvModelInfo: CMenuItem
            get() = menu_csv_model_info
        val menuCsvExportModelInfo: CMenuItem
            get() = menu_csv_export_model_info
        val menuCsvImportModelInfo: CMenuItem
            get() = menu_csv_import_model_info
        val menuItemRegisterLicense: CMenuItem
            get() = menuItem_register_license
    }
}
