package com.telvifen.cubism.view

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.model.drawable.ConflictPolygon
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.menu.CCheckMenuItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Display > Onion skin (animation), motion path, and Animation > playback cache: the settings and their check marks;
 * the check items of the Display menu that turn the overlays of the canvas on and off, and the shortcuts keeping them in step.
 */
class AnimationDisplayMenuTest {

    private fun toggle(item: CCheckMenuItem, setting: () -> Boolean) {
        val before = onUi { setting() }
        onUi { item.jMenuItem.doClick() }
        assertEquals(!before, onUi { setting() })
        assertEquals(!before, onUi { item.jMenuItem.isSelected })
        onUi { item.jMenuItem.doClick() }
        assertEquals(before, onUi { setting() })
        assertEquals(before, onUi { item.jMenuItem.isSelected })
    }

    @Test
    fun theMenuItemsTurnTheirSettingsOnAndOff() {
        EditorFixture.newModel()
        AnimationTestSupport.addScene()
        val menus = EditorFixture.appCtrl.mainFrameCtrl.viewCtrl
        toggle(menus.menuItem_previewOnionskin_Animator) { AppSetting.tool.onionskinSetting.previewEnabled_animator.get() }
        toggle(menus.menuItem_preview_motionpath_animator) { AppSetting.tool.motionPathSetting.animation.isEnable }
        toggle(menus.menu_enablePlaybackCache) { AppSetting.animation.enablePlaybackCache }
    }

    @Test
    fun theOverlayItemsTurnTheirSettingsOnAndOff() {
        EditorFixture.newModel()
        val menus = EditorFixture.appCtrl.mainFrameCtrl.viewCtrl
        toggle(menus.menu_display_highLight_outside_of_parent_deformer) { AppSetting.developer.highLightOutsideOfParentDeformer }
        toggle(menus.menu_display_highLight_deformer_child) { AppSetting.developer.highLightDeformerChild }
        toggle(menus.menu_isHighlightConflictPolygon) { ConflictPolygon.Setting.isVisible() }
        toggle(menus.menu_show_child_under_warp_deformer_ctrl_mode) { AppSetting.developer.showChildUnderWarpDeformerCtrlMode }
        toggle(menus.menu_show_art_mesh_point) { AppSetting.ArtMesh.showArtMeshPoint }
    }

    @Test
    fun theShortcutCommandsMoveTheChecksOfTheirItems() {
        EditorFixture.newModel()
        val menus = EditorFixture.appCtrl.mainFrameCtrl.viewCtrl
        for ((cmd, item) in listOf("CMD_TOGGLE_ART_MESH_POINTS" to menus.menu_show_art_mesh_point,
                "CMD_TOGGLE_CHILD_DEFORMER_UNDER_CTRL_MODE" to menus.menu_show_child_under_warp_deformer_ctrl_mode)) {
            val before = onUi { item.jMenuItem.isSelected }
            EditorFixture.command(cmd)
            assertEquals(!before, onUi { item.jMenuItem.isSelected })
            EditorFixture.command(cmd)
            assertEquals(before, onUi { item.jMenuItem.isSelected })
        }
    }
}
