package com.telvifen.cubism.view

import app.text.LocaleUtil
import app.text.Messages
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.view.dialog.DeformerSettingDialog
import com.telvifen.cubism.view.dialog.WarpSettingDialog
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.type.CIcon
import com.telvifen.type.CImageIcon
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSeparator
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CIconToggleButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPMLayoutWorkspace
import com.telvifen.ui.dock.CWorkspaceId
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.util.FontFactory
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JSeparator
import javax.swing.ListCellRenderer

class CEMainFrameCtrl : ICTreeAccessible {

    /**
     * Action commands carried by the four locale items. The values are distinct, so a command
     * alone identifies which language was chosen.
     */
    companion object {
        const val SET_LOCALE_JA = "CMD_SET_LOCALE_JA"
        const val SET_LOCALE_EN = "CMD_SET_LOCALE_EN"
        const val SET_LOCALE_KO = "CMD_SET_LOCALE_KO"
        const val SET_LOCALE_ZH = "CMD_SET_LOCALE_ZH"
    }

    inner class CEMainFrameViewCtrl : CXLoadable("CEMainFrame.cx") {
        @CX
        lateinit var mainContainer: CSimplePane
        @CX
        lateinit var toolSet_modelingMode: CHBox
        @CX
        lateinit var toolSet_animatorMode: CHBox
        @CX
        lateinit var toolGroup_rotationDeformer: CIconToggleButton
        @CX
        lateinit var toolGroup_arrow: CIconToggleButton
        @CX
        lateinit var toolGroup_brushSelection: CIconToggleButton
        @CX
        lateinit var toolGroup_lasso: CIconToggleButton
        @CX
        lateinit var toolGroup_controller: CIconToggleButton
        @CX
        lateinit var toolGroup_deformBrush: CIconToggleButton
        @CX
        lateinit var toolGroup_glue: CIconToggleButton
        @CX
        lateinit var toolGroup_artPath: CIconToggleButton
        @CX
        lateinit var toolGroup_paramCtrl: CIconToggleButton
        @CX
        lateinit var toolGroup_arrow_animator: CIconToggleButton
        @CX
        lateinit var toolGroup_meshEdit: CIconToggleButton
        @CX
        lateinit var toolBtn_autoMesh: CIconButton
        @CX
        lateinit var toolBtn_textureList: CIconButton
        @CX
        lateinit var toolPanel_sdkVersion: CSimplePane
        @CX
        lateinit var toolPanel_changeWorkspace: CSimplePane
        @CX
        lateinit var toolBtn_createWarpDeformer: CIconButton
        @CX
        lateinit var toolBtn_createRotationDeformer: CIconButton
        @CX
        lateinit var toolBtn_openHomeDialog: CIconButton
        @CX
        lateinit var toolBtn_openNizimaPage: CButton
        @CX
        lateinit var toolBtn_openSurveyPage: CButton
        @CX
        lateinit var separator_Nizima_Survey: CSeparator
        @CX
        lateinit var menu_showParamCtrlTargetTracking: CCheckMenuItem
        @CX
        lateinit var menu_enablePlaybackCache: CCheckMenuItem
        @CX
        lateinit var menu_showParamCtrlMarker: CCheckMenuItem
        @CX
        lateinit var menuItem_checkBtnEditLevel1: CCheckMenuItem
        @CX
        lateinit var menuItem_checkBtnEditLevel2: CCheckMenuItem
        @CX
        lateinit var menuItem_checkBtnEditLevel3: CCheckMenuItem
        @CX
        lateinit var menuItem_fa_checkBtnEditLevel1: CCheckMenuItem
        @CX
        lateinit var menuItem_fa_checkBtnEditLevel2: CCheckMenuItem
        @CX
        lateinit var menuItem_fa_checkBtnEditLevel3: CCheckMenuItem
        @CX
        lateinit var labelBottomLeft: CLabel
        @CX
        lateinit var labelBottomRight: CLabel
        /**
         * Separate groups for tools, edit levels, preview reduction ratio and onionskin keep the
         * items of one group from sharing state with another.
         */
        private val toolButtonGroup = CButtonGroup()
        private val editLevelButtons = CButtonGroup()
        @CX
        lateinit var drawArtMeshVertexIndex: CCheckMenuItem
        @CX
        lateinit var drawArtMeshVertexId: CCheckMenuItem
        @CX
        lateinit var menu_display_grid: CCheckMenuItem
        @CX
        lateinit var menu_display_guide_modeling: CCheckMenuItem
        @CX
        lateinit var menu_display_guide: CCheckMenuItem
        @CX
        lateinit var snapToGuide: CCheckMenuItem
        @CX
        lateinit var menu_display_highLight_outside_of_parent_deformer: CCheckMenuItem
        @CX
        lateinit var menu_display_highLight_deformer_child: CCheckMenuItem
        @CX
        lateinit var menu_isHighlightConflictPolygon: CCheckMenuItem
        @CX
        lateinit var menu_show_child_under_warp_deformer_ctrl_mode: CCheckMenuItem
        @CX
        lateinit var menu_show_art_mesh_point: CCheckMenuItem

        @CX
        lateinit var menuItem_file_recent_file: CMenuItem
        @CX
        lateinit var menu_file_recent_fileHistory: CMenu
        @CX
        lateinit var menu_modeling: CMenu
        @CX
        lateinit var menu_animation: CMenu
        @CX
        lateinit var menu_animation_material: CMenu
        @CX
        lateinit var menu_scene: CMenu
        @CX
        lateinit var menu_track: CMenu
        @CX
        lateinit var menu_paramCtrl_calcOrderSettingDialog: CDlgMenuItem
        @CX
        lateinit var menu_paramCtrl_lineParamCtrlReverseDirection: CMenuItem
        @CX
        lateinit var menu_paramCtrl_splitLineParamCtrl: CMenuItem
        @CX
        lateinit var menu_paramCtrl_convertToLineParamCtrl: CMenuItem
        @CX
        lateinit var menu_paramCtrl_displaySettingDialog: CDlgMenuItem
        @CX
        lateinit var menuItem_switch_edit_mode: CMenuItem
        @CX
        lateinit var menu_formAnimation: CMenu
        @CX
        lateinit var menu_meshEdit: CMenu
        @CX
        lateinit var menu_artPath: CMenu
        @CX
        lateinit var menuItem_for_separate_auto_generate: CMenuItem
        @CX
        lateinit var menuItem_for_separate_pick_info: CMenuItem
        @CX
        lateinit var menuItem_for_separate_bind: CMenuItem
        @CX
        lateinit var menu_lockDefaultForm: CCheckMenuItem
        @CX
        lateinit var menu_syncParametersAcrossTabs: CCheckMenuItem
        @CX
        lateinit var menu_showUserOperation: CCheckMenuItem
        @CX
        lateinit var menu_window: CMenu

        @CX
        lateinit var menu_workspace: CMenu
        @CX
        lateinit var menuItem_workspaceListEnd: CMenuItem
        @CX
        lateinit var menuItem_hidePalette: CMenuItem
        @CX
        lateinit var menuItem_restorePalette: CMenuItem
        @CX
        lateinit var menu_help: CMenu
        @CX
        lateinit var menu_help_for_alpha: CMenu
        @CX
        lateinit var hiddenMenu: CMenu
        @CX
        lateinit var hiddenDebugMenu: CMenu
        @CX
        lateinit var menuItem_file_save: CMenuItem
        @CX
        lateinit var menuItem_file_save_as: CMenuItem
        @CX
        lateinit var menu_export_picture_and_animation: CMenu
        @CX
        lateinit var menu_file_export_model_setting_file: CMenu
        @CX
        lateinit var menu_setting: CMenu
        @CX
        lateinit var menuItem_resize_model_document: CMenuItem

        @CX
        lateinit var menuItem_focus_on_selected_objects: CMenuItem
        @CX
        lateinit var menuItem_sync_view_camera: CMenuItem
        @CX
        lateinit var menuItem_delete_deformer_and_set_param: CMenuItem
        @CX
        lateinit var menuItem_copy_shape: CMenuItem
        @CX
        lateinit var menuItem_paste_shape: CMenuItem
        @CX
        lateinit var menuItem_blend_shape: CMenuItem
        @CX
        lateinit var menuItem_open_paste_blend_setting_dialog: CMenuItem
        @CX
        lateinit var menuItem_display_multi_paste_shape_dialog: CCheckMenuItem
        @CX
        lateinit var menuItem_solo: CMenuItem

        @CX
        lateinit var menuItem_screen_shot_to_artmesh: CMenuItem

        @CX
        lateinit var menuItem_validateDeformerDialog: CMenuItem


        @CX
        lateinit var menu_csv_import_export_model_ids: CMenu
        @CX
        lateinit var menu_csv_import_export_model_ids_parameter: CMenu
        @CX
        lateinit var menu_csv_export_model_ids: CMenuItem
        @CX
        lateinit var menu_csv_import_model_ids: CMenuItem
        @CX
        lateinit var menu_csv_export_model_ids_parameter: CMenuItem
        @CX
        lateinit var menu_csv_import_model_ids_parameter: CMenuItem
        @CX
        lateinit var menu_csv_model_info: CMenuItem
        @CX
        lateinit var menu_csv_export_model_info: CMenuItem
        @CX
        lateinit var menu_csv_import_model_info: CMenuItem
        @CX
        lateinit var menuItem_register_license: CMenuItem
        @CX
        lateinit var menuItem_revoke_license: CMenuItem
        @CX
        lateinit var menuItem_update_online_license: CMenuItem

        @CX
        lateinit var toggle_editLevel_1: CIconToggleButton
        @CX
        lateinit var toggle_editLevel_2: CIconToggleButton
        @CX
        lateinit var toggle_editLevel_3: CIconToggleButton


        // MenuItem group animation
        @CX
        lateinit var menuItem_export_model_as_png: CMenuItem
        @CX
        lateinit var menuItem_export_scene_as_animated_gif: CMenuItem
        @CX
        lateinit var menuItem_export_scene_as_png: CMenuItem
        @CX
        lateinit var menuItem_export_model_as_psd: CMenuItem
        @CX
        lateinit var menuItem_export_scene_as_video: CMenuItem
        @CX
        lateinit var menuItem_export_embedded_model: CMenuItem
        @CX
        lateinit var menuItem_export_motion: CMenuItem
        @CX
        lateinit var menuItem_export_physics_setting: CMenuItem
        @CX
        lateinit var menuItem_export_as_template: CMenuItem
        @CX
        lateinit var menuItem_show_viewer: CMenuItem

        // MenuItem group for modeler and animator
        @CX
        lateinit var menu_file_collection: CMenuItem
        @CX
        lateinit var menuItem_hide_Selected_State: CCheckMenuItem
        @CX
        lateinit var menuItem_show_model_by_raw_image: CCheckMenuItem
        @CX
        lateinit var menuItem_show_model_by_texture_atlas: CCheckMenuItem
        @CX
        lateinit var menuItem_reload_model: CMenuItem
        @CX
        lateinit var menuItem_replace_model: CDlgMenuItem
        @CX
        lateinit var menuItem_replace_model_resource: CDlgMenuItem

        // MenuItem group for animator
        @CX
        lateinit var menuItem_add_scene: CMenuItem
        @CX
        lateinit var menuItem_import_scene_from_animation: CDlgMenuItem
        @CX
        lateinit var menuItem_create_scene_from_sounds: CDlgMenuItem
        @CX
        lateinit var menuItem_switch_loop_editing_support: CMenuItem
        @CX
        lateinit var menuItem_param_controller_preview_bake: CMenuItem
        @CX
        lateinit var menuItem_bake_physics: CDlgMenuItem
        @CX
        lateinit var menuItem_bake_motion_sync: CDlgMenuItem
        @CX
        lateinit var menuItem_lipsync: CDlgMenuItem

        // MenuItem group for preview
        @CX
        lateinit var menuItem_set_start_track: CMenuItem
        @CX
        lateinit var menuItem_set_end_track: CMenuItem

        @CX
        lateinit var menuItem_move_track_indicator: CMenuItem

        @CX
        lateinit var menuItem_move_start: CMenuItem
        @CX
        lateinit var menuItem_move_end: CMenuItem
        @CX
        lateinit var menuItem_move_start_workspace: CMenuItem
        @CX
        lateinit var menuItem_move_end_workspace: CMenuItem
        @CX
        lateinit var menuItem_prev_frame: CMenuItem
        @CX
        lateinit var menuItem_next_frame: CMenuItem

        @CX
        lateinit var menuItem_prev_keyframe: CMenuItem
        @CX
        lateinit var menuItem_next_keyframe: CMenuItem

        @CX
        lateinit var menuItem_prev_track_keyframe: CMenuItem
        @CX
        lateinit var menuItem_next_track_keyframe: CMenuItem

        @CX
        lateinit var menuItem_prev_timeline_marker: CMenuItem
        @CX
        lateinit var menuItem_next_timeline_marker: CMenuItem

        @CX
        lateinit var menuItem_prev_onionskin_marker: CMenuItem
        @CX
        lateinit var menuItem_next_onionskin_marker: CMenuItem

        @CX
        lateinit var menuItem_set_start_workspace: CMenuItem
        @CX
        lateinit var menuItem_set_end_workspace: CMenuItem
        @CX
        lateinit var menuItem_show_full_workspace: CMenuItem
        @CX
        lateinit var menuItem_show_full_scene: CMenuItem
        @CX
        lateinit var menuItem_show_default_zoom: CMenuItem

        @CX
        lateinit var menuItem_fade_setting: CDlgMenuItem
        @CX
        lateinit var menuItem_reflect_fade: CDlgMenuItem

        // MenuItem group for parameter bookmark
        @CX
        lateinit var menu_show_parameter_bookmark_from_selected_attribute: CMenuItem
        @CX
        lateinit var menu_remove_labels_on_selected_tracks: CMenuItem
        @CX
        lateinit var menu_copy_parameter_bookmark_label: CMenuItem
        @CX
        lateinit var menu_show_label_copy_dialog: CDlgMenuItem

        @CX
        lateinit var menuItem_hideParameterBookmarkLabel: CCheckMenuItem

        @CX
        lateinit var menu_open_parameter_bookmark_setting: CDlgMenuItem

        // MenuItem group for marker
        @CX
        lateinit var menu_add_timeline_marker: CDlgMenuItem


        @CX
        lateinit var menuItem_create_formAnimation_key: CMenuItem


        @CX
        lateinit var menuItem_show_animation_preview_setting_dialog: CDlgMenuItem

        private var autoLoadEnabled = true

        private val toolButtonGroup2 = CButtonGroup()
        /**
         * Reduction ratios 1, 2, 4 and 8, one check item each.
         */
        @CX
        lateinit var menuItem_previewReductionRatio_1: CCheckMenuItem
        @CX
        lateinit var menuItem_previewReductionRatio_2: CCheckMenuItem
        @CX
        lateinit var menuItem_previewReductionRatio_4: CCheckMenuItem
        @CX
        lateinit var menuItem_previewReductionRatio_8: CCheckMenuItem

        private val onionskinButtonGroup = CButtonGroup()
        @CX
        lateinit var menu_onionskin: CMenu

        @CX
        lateinit var menuItem_previewOnionskin_Modeler: CCheckMenuItem
        @CX
        lateinit var menuItem_previewOnionskin_Animator: CCheckMenuItem
        @CX
        lateinit var menuItem_previewOnionskin_FormAnimation: CCheckMenuItem
        @CX
        lateinit var menuItem_preview_motionpath_animator: CCheckMenuItem

        @CX
        lateinit var menuItem_isShowPopupHoveringObject: CCheckMenuItem

        /**
         * Each locale item's label is the language's own name, and its action command is the
         * matching SET_LOCALE_* constant.
         */
        private val gridMenuItem: CCheckMenuItem = CCheckMenuItem(Messages.identity("日本語")).apply {
            actionCommand = SET_LOCALE_JA
        }
        private val enLocaleItem: CCheckMenuItem = CCheckMenuItem(Messages.identity("English")).apply {
            actionCommand = SET_LOCALE_EN
        }
        private val guideMenuItem: CCheckMenuItem = CCheckMenuItem(Messages.identity("한국어")).apply {
            actionCommand = SET_LOCALE_KO
            // Switches the Korean item to the Malgun Gothic face, keeping the point size its
            // default font already had.
            font = FontFactory.malgunGothicFont(font.jFont.size)
        }
        private val zhLocaleItem: CCheckMenuItem = CCheckMenuItem(Messages.identity("简体中文")).apply {
            actionCommand = SET_LOCALE_ZH
        }
        /**
         * Maps each supported language to its check item. Only JA, EN, KO and ZH have entries;
         * looking up any other language returns null.
         */
        private val checkMenuItemsByEditMode = mapOf(
            LocaleUtil.Language.JA to gridMenuItem,
            LocaleUtil.Language.EN to enLocaleItem,
            LocaleUtil.Language.KO to guideMenuItem,
            LocaleUtil.Language.ZH to zhLocaleItem
        )
        /**
         * Both dialogs are created eagerly with the controller, and each controller instance gets
         * its own pair.
         */
        private var settingsDialog: WarpSettingDialog = WarpSettingDialog()
        private var exportDialog: DeformerSettingDialog = DeformerSettingDialog()
        /**
         * Loaded once when the controller is built, through HiDPIUtils, from a ResolutionImageSet
         * for the given resource path.
         */
        private val icon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Workspace_24x24_Default.png"))
        private val workspaceComboBox: JComboBox<CPMLayoutWorkspace>
        /**
         * lateinit although it is assigned unconditionally in init.
         */
        private lateinit var buttonGroup: CButtonGroup
        private val targetVersionComboBox: CComboBox<CETargetVersion.Version>
        private val firstPane: CSimplePane
        private val placeholderPane: CSimplePane

        /**
         * Property initializers above, such as the dialogs, the icon and the locale items, run
         * before this block in declaration order. The vals declared without an initializer must
         * each be assigned exactly once here, or the class does not compile.
         */
        init {
            workspaceComboBox = JComboBox<CPMLayoutWorkspace>().apply {
                // A single label, separator and icon are reused for every row. Swing only paints
                // the returned component, so each call must overwrite text, icon and both colors
                // rather than rely on what the previous row left.
                renderer = object : ListCellRenderer<CPMLayoutWorkspace> {
                    // JLabel is transparent by default, so without this the backgrounds set below
                    // would never be painted and selection would not show.
                    private val label: JLabel = JLabel().apply { isOpaque = true }
                    private val separator: JSeparator = JSeparator()
                    // One icon instance is shared by all rows, sized to getIcon()'s width and
                    // height, so every entry reserves the same icon space and names line up.
                    private val icon: CImageIcon = CImageIcon(
                        CWritableImage(getIcon().iconWidth, getIcon().iconHeight)
                    )

                    override fun getListCellRendererComponent(
                        list: JList<out CPMLayoutWorkspace>,
                        workspace: CPMLayoutWorkspace?,
                        index: Int,
                        isSelected: Boolean,
                        hasFocus: Boolean
                    ): Component {
                        // Entries whose id is CWorkspaceId.separator draw as a divider line
                        // instead of a named row. The check is null-safe because a null value
                        // compares unequal and falls through to the label.
                        if (workspace?.id == CWorkspaceId.separator) return separator

                        // A null workspace leaves the label with no text. Swing can call the
                        // renderer with null when the combo has no selection.
                        label.text = workspace?.name
                        label.icon = icon.jIcon

                        // Colors come from the list on every call so selected and unselected rows
                        // follow the current look and feel.
                        if (isSelected) {
                            label.foreground = list.selectionForeground
                            label.background = list.selectionBackground
                        } else {
                            label.foreground = list.foreground
                            label.background = list.background
                        }

                        return label
                    }
                }

                // Clicking the combo does not take keyboard focus away from whatever held it.
                isFocusable = false

                // Replaces the layout that arranges the combo's own children, putting 5 pixels of
                // horizontal gap between them.
                layout = BorderLayout().apply { hgap = 5 }

                // The listener receives both this combo and the outer controller, so it can read
                // the chosen workspace and act on the frame.
                addActionListener(
                    WorkspaceActionListener(this@apply, this@CEMainFrameCtrl)
                )
            }

            buttonGroup = CButtonGroup()
            // Offers every entry of CETargetVersion.Version.all() in that order.
            targetVersionComboBox = CComboBox(CETargetVersion.Version.all()).apply {
                // Focus is turned off on the wrapped Swing combo, since the wrapper itself is not
                // the focus owner.
                jComboBox.isFocusable = false
                toolTipText = Messages.translate("CUB3-1040")
                // Preselects the last entry. With four versions this is index 3; with an empty
                // list it becomes -1.
                selectedIndex = items.size - 1
                // Registered after the initial selection, so the preselection above does not reach
                // applyTargetVersion through this handler.
                setOnSelected { applyTargetVersion(it) }
            }
            // firstPane holds the live target-version selector.
            firstPane = CSimplePane()
            firstPane.add(targetVersionComboBox)
            // placeholderPane holds a combo of the same kind that the user can never change. It is
            // disabled and non-editable, with a single item.
            placeholderPane = CSimplePane().apply {
                add(CComboBox<String>().apply {
                    jComboBox.isEditable = false
                    jComboBox.addItem("")
                    isEnabled = false
                })
            }
        }
    }

}
