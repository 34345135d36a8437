package com.telvifen.cubism.view

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.ui.control.CIconToggleButton
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenuItem

/**
 * The class body declares no members of its own, so ICTreeAccessible cannot require any abstract
 * member here; every member of that interface runs with its default body.
 */
class CEMainFrameCtrl : ICTreeAccessible {

    // View controller holding the menu items and toggle buttons injected from the
    // layout, with accessors that return each of them.
    inner class CEMainFrameViewCtrl : CXLoadable() {
        fun getMenuItemRevokeLicense(): CMenuItem {
            return menuItem_revoke_license
        }

        fun getMenuItemUpdateOnlineLicense(): CMenuItem {
            return menuItem_update_online_license
        }

        /**
         * The three edit-level toggles are separate fields with no shared list or array, so code
         * that must reach every level has to call all three getters by name. A fourth level would
         * need its own field and getter.
         */
        fun getToggleEditLevel1(): CIconToggleButton {
            return toggle_editLevel_1
        }

        fun getToggleEditLevel2(): CIconToggleButton {
            return toggle_editLevel_2
        }

        fun getToggleEditLevel3(): CIconToggleButton {
            return toggle_editLevel_3
        }

        fun getMenuItemExportModelAsPng(): CMenuItem {
            return menuItem_export_model_as_png
        }

        fun getMenuItemExportSceneAsAnimatedGif(): CMenuItem {
            return menuItem_export_scene_as_animated_gif
        }

        fun getMenuItemExportSceneAsPng(): CMenuItem {
            return menuItem_export_scene_as_png
        }

        fun getMenuItemExportModelAsPsd(): CMenuItem {
            return menuItem_export_model_as_psd
        }

        fun getMenuItemExportSceneAsVideo(): CMenuItem {
            return menuItem_export_scene_as_video
        }

        fun getMenuItemExportEmbeddedModel(): CMenuItem {
            return menuItem_export_embedded_model
        }

        fun getMenuItemExportMotion(): CMenuItem {
            return menuItem_export_motion
        }

        fun getMenuItemExportPhysicsSetting(): CMenuItem {
            return menuItem_export_physics_setting
        }

        fun getMenuItemExportAsTemplate(): CMenuItem {
            return menuItem_export_as_template
        }

        fun getMenuItemShowViewer(): CMenuItem {
            return menuItem_show_viewer
        }

        /**
         * This field is named menu_ rather than menuItem_ like the rest, but it is declared, typed
         * and returned the same way, as a CMenuItem.
         */
        fun getMenuFileCollection(): CMenuItem {
            return menu_file_collection
        }

        /**
         * These three getters return CCheckMenuItem rather than CMenuItem, so callers get the
         * checkable type without a cast. Each getter returns its field unchanged, so its return
         * type must stay the field's type or a supertype of it; change the two together.
         */
        fun getMenuItemHideSelectedState(): CCheckMenuItem {
            return menuItem_hide_Selected_State
        }

        fun getMenuItemShowModelByRawImage(): CCheckMenuItem {
            return menuItem_show_model_by_raw_image
        }

        fun getMenuItemShowModelByTextureAtlas(): CCheckMenuItem {
            return menuItem_show_model_by_texture_atlas
        }

        fun getMenuItemReloadModel(): CMenuItem {
            return menuItem_reload_model
        }

        /**
         * Like the check items, the items typed CDlgMenuItem return that type rather than
         * CMenuItem. Changing a field's declared type therefore also means changing its getter's
         * return type to match, or a supertype of it.
         */
        fun getMenuItemReplaceModel(): CDlgMenuItem {
            return menuItem_replace_model
        }

        fun getMenuItemReplaceModelResource(): CDlgMenuItem {
            return menuItem_replace_model_resource
        }

        fun getMenuItemAddScene(): CMenuItem {
            return menuItem_add_scene
        }

        fun getMenuItemImportSceneFromAnimation(): CDlgMenuItem {
            return menuItem_import_scene_from_animation
        }

        fun getMenuItemCreateSceneFromSounds(): CDlgMenuItem {
            return menuItem_create_scene_from_sounds
        }

        fun getMenuItemSwitchLoopEditingSupport(): CMenuItem {
            return menuItem_switch_loop_editing_support
        }

        fun getMenuItemParamControllerPreviewBake(): CMenuItem {
            return menuItem_param_controller_preview_bake
        }

        fun getMenuItemBakePhysics(): CDlgMenuItem {
            return menuItem_bake_physics
        }

        fun getMenuItemBakeMotionSync(): CDlgMenuItem {
            return menuItem_bake_motion_sync
        }

        fun getMenuItemLipsync(): CDlgMenuItem {
            return menuItem_lipsync
        }

        fun getMenuItemSetStartTrack(): CMenuItem {
            return menuItem_set_start_track
        }

        fun getMenuItemSetEndTrack(): CMenuItem {
            return menuItem_set_end_track
        }

        fun getMenuItemMoveTrackIndicator(): CMenuItem {
            return menuItem_move_track_indicator
        }

        fun getMenuItemMoveStart(): CMenuItem {
            return menuItem_move_start
        }

        fun getMenuItemMoveEnd(): CMenuItem {
            return menuItem_move_end
        }

        fun getMenuItemMoveStartWorkspace(): CMenuItem {
            return menuItem_move_start_workspace
        }

        fun getMenuItemMoveEndWorkspace(): CMenuItem {
            return menuItem_move_end_workspace
        }

        fun getMenuItemPrevFrame(): CMenuItem {
            return menuItem_prev_frame
        }

        fun getMenuItemNextFrame(): CMenuItem {
            return menuItem_next_frame
        }

        fun getMenuItemPrevKeyframe(): CMenuItem {
            return menuItem_prev_keyframe
        }

        fun getMenuItemNextKeyframe(): CMenuItem {
            return menuItem_next_keyframe
        }

        fun getMenuItemPrevTrackKeyframe(): CMenuItem {
            return menuItem_prev_track_keyframe
        }

        fun getMenuItemNextTrackKeyframe(): CMenuItem {
            return menuItem_next_track_keyframe
        }

        fun getMenuItemPrevTimelineMarker(): CMenuItem {
            return menuItem_prev_timeline_marker
        }

        fun getMenuItemNextTimelineMarker(): CMenuItem {
            return menuItem_next_timeline_marker
        }

        fun getMenuItemPrevOnionskinMarker(): CMenuItem {
            return menuItem_prev_onionskin_marker
        }

        fun getMenuItemNextOnionskinMarker(): CMenuItem {
            return menuItem_next_onionskin_marker
        }

        fun getMenuItemSetStartWorkspace(): CMenuItem {
            return menuItem_set_start_workspace
        }

        fun getMenuItemSetEndWorkspace(): CMenuItem {
            return menuItem_set_end_workspace
        }

        fun getMenuItemShowFullWorkspace(): CMenuItem {
            return menuItem_show_full_workspace
        }

        fun getMenuItemShowFullScene(): CMenuItem {
            return menuItem_show_full_scene
        }

        fun getMenuItemShowDefaultZoom(): CMenuItem {
            return menuItem_show_default_zoom
        }

        fun getMenuItemFadeSetting(): CDlgMenuItem {
            return menuItem_fade_setting
        }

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
    }

}
