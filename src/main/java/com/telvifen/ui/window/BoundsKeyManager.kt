/*
 * Names the fixed set of keys under which window bounds are kept in the settings, and clears all
 * of them on request. The settings key is each enum entry's name, so renaming or deleting an entry
 * leaves any value stored under the old name out of reach of removeBoundsSetting. Key, BoundKey
 * and the lone top-level property hold no state; they return the very same enum constants, so
 * values reached through them compare equal to BoundsKey entries.
 */
package com.telvifen.ui.window

import com.telvifen.util.UUConfig
import com.telvifen.util.image2.ConfigStore

/**
 * ウィンドウの位置と大きさを設定に保存するためのキー.
 *
 * The bounds of a window shown with a key ([WindowShowHelper]) are kept in the settings under the
 * key's name, in the section [SECTION] (and, for windows bound through [UUConfig], in its default
 * section). [Key] and [BoundKey] give the same keys under the names some callers use.
 */
object BoundsKeyManager {
    /**
     * Returns the object itself, so callers written against an instance accessor reach the same
     * members.
     */
    val instance get() = this

    /** The settings section of the dialog bounds. */
    const val SECTION = "dialog_setting"

    /**
     * Adding an entry is enough for removeBoundsSetting to clear it, since that loop walks every
     * entry; the order of the entries is not used here.
     */
    enum class BoundsKey {
        AllMeshDrawOrderChangeDialog,
        AnimationPhysicsBakingDialog,
        AppCtrl_Debug,
        AppCtrl_Modeling_3,
        AppCtrl_PsdSetting,
        AppCtrl_Setting,
        AppCtrl_Setting_2,
        ARowEditPanel_usr,
        ArtPathLineInfoPickSettingManager,
        AutoFaceDeformerSliderDialog,
        AutoMoveFaceDeformerDialog,
        CEPsdImport_Gui,
        CEPsdImport_Gui_2,
        CEViewContext_TextureEditor,
        CEViewMenu_Model,
        ConfigDialog,
        CParameterUtils,
        CParameterUtils_1,
        CParameterUtils_2,
        CShortcutSettingDialog,
        FadeSettingDialog,
        GridSettingDialog,
        HomeDialog,
        InternalCtrl_TemplatePalette,
        KeyframeEdit,
        MeshDrawOrderChangeDialog,
        MinusScrollCustomRangeDialog,
        ModelingUiUtils,
        ModelingUtil_CopyAndPaste,
        MotionSync_PresetList_CopyDialog,
        MotionSync_PresetList_MainUI,
        MotionSync_PresetList_RenameDialog,
        MotionSync_PresetList_SaveAsDialog,
        MultiKeyEditor,
        MultiKeyEditor_ApplyArtMeshDeformationToArtPath,
        OWViewerCtrl_3,
        OWViewerDropFrame,
        OWViewerUtils,
        ParamGroupListDialog,
        ParamKeyformSettingDialog,
        ParamKeyformSettingDialog_MainDialog,
        ParameterPalette_NewParameter,
        PartsDragAndDropListener,
        RandomPoseSettingDialog,
        SceneImportSettingUI,
        SceneSetting_FromSound,
        SceneSetting_Lipsync,
        SceneTrackSettingUI,
        TAE_LayerLayoutChecker,
        TargetVersionSelectDialog_Animation,
        TemplateArtMeshMappingDialog,
        TemplateMergeSettingDialog,
        _TemplateUI_Main,
        TextureAtlasEditor,
        UUOption_3,
        VideoSettingUI,
        ViewerPhysics_GroupList,
        ViewerPhysics_GroupList_Add,
        ViewerPhysics_GroupList_Rename,
        ViewerPhysicsUI_Panel,
        ViewerPhysicsUI_Panel_2,
        ViewerPhysicsUiUtil_ParamAdd,
        ViewerPhysicsUiUtil_Rename,
        ViewerUI_Main,
        ViewerUI_Main_2
    }

    /** The keys of [BoundsKey] under their other name. */
    object Key {
        /**
         * Each getter returns the BoundsKey constant itself on every read.
         */
        val ViewerPhysicsUI_Panel get() = BoundsKey.ViewerPhysicsUI_Panel
        val ViewerPhysicsUI_Panel_2 get() = BoundsKey.ViewerPhysicsUI_Panel_2
        val OWViewerCtrl_3 get() = BoundsKey.OWViewerCtrl_3
        val _TemplateUI_Main get() = BoundsKey._TemplateUI_Main
        val TemplateArtMeshMappingDialog get() = BoundsKey.TemplateArtMeshMappingDialog
        val CParameterUtils_1 get() = BoundsKey.CParameterUtils_1
        val CParameterUtils get() = BoundsKey.CParameterUtils
        val CParameterUtils_2 get() = BoundsKey.CParameterUtils_2
        val CEViewContext_TextureEditor get() = BoundsKey.CEViewContext_TextureEditor
        val CShortcutSettingDialog get() = BoundsKey.CShortcutSettingDialog
    }

    /**
     * Forwards only HomeDialog; other entries must be reached through BoundsKey.
     */
    object BoundKey {
        val HomeDialog get() = BoundsKey.HomeDialog
    }

    val ViewerPhysicsUiUtil_Rename get() = BoundsKey.ViewerPhysicsUiUtil_Rename

    /**
     * 保存されたウィンドウの位置と大きさを全て消す. Windows opened afterwards start at their
     * default bounds.
     */
    fun removeBoundsSetting() {
        // Every entry is cleared, whether or not bounds were ever saved under it.
        for (key in BoundsKey.entries) {
            // Both stores are cleared because the bounds of a key may sit in either the dialog
            // section or UUConfig's section.
            ConfigStore.remove(SECTION, key.name)
            UUConfig.remove(key.name)
        }
    }
}
