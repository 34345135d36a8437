package com.telvifen.cubism.view

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.view.dialog.DeformerSettingDialog
import com.telvifen.cubism.view.dialog.WarpSettingDialog
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.type.CIcon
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
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CMenuItem
import app.text.LocaleUtil
import javax.swing.JComboBox

class CEMainFrameCtrl : ICTreeAccessible {

    /**
     * Inner class: every instance keeps a reference to the CEMainFrameCtrl that created it and
     * cannot be built without one.
     */
    inner class CEMainFrameViewCtrl : CXLoadable() {
        @CX
        lateinit var drawArtMeshVertexId: CCheckMenuItem

        @CX
        lateinit var drawArtMeshVertexIndex: CCheckMenuItem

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
        lateinit var menu_showParamCtrlTargetTracking: CCheckMenuItem

        @CX
        lateinit var menu_enablePlaybackCache: CCheckMenuItem

        @CX
        lateinit var menu_showParamCtrlMarker: CCheckMenuItem

        @CX
        lateinit var menuItem_file_recent_file: CMenuItem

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

        private val toolButtonGroup2 = CButtonGroup()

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

        private lateinit var gridMenuItem: CCheckMenuItem

        private lateinit var guideMenuItem: CCheckMenuItem

        /**
         * Map.get returns null for a language that has no entry, so a lookup here is not
         * guaranteed to find a menu item.
         */
        private lateinit var checkMenuItemsByEditMode: Map<LocaleUtil.Language, CCheckMenuItem>

        private lateinit var settingsDialog: WarpSettingDialog

        private lateinit var exportDialog: DeformerSettingDialog

        private lateinit var icon: CIcon

        private lateinit var workspaceComboBox: JComboBox<CPMLayoutWorkspace>

        private lateinit var buttonGroup: CButtonGroup

        private lateinit var targetVersionComboBox: CComboBox<CETargetVersion.TargetVersion>

        private lateinit var firstPane: CSimplePane
    }
}
