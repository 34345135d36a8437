/*
 * Checks that the check items of the Display and Animation menus mirror their settings and that
 * shortcut commands keep those checks in step. It then renders a model to test the modeler onion
 * skin. The shared toggle helper clicks an item twice on the UI thread and checks after each click
 * that both the setting and the check mark flipped and then came back, so the settings end as they
 * began. The onion skin test binds keyforms on an angle parameter and shifts one keyform. It then
 * compares ghost positions and a run of canvas pixels as the onion skin and show-mesh items
 * change.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.model.drawable.ConflictPolygon
import com.telvifen.cubism.selectInParameterPalette
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.ViewOverlays
import com.telvifen.cubism.view.gl.CanvasPictures
import com.telvifen.cubism.view.gl.CanvasPictures.Layer
import com.telvifen.ui.menu.CCheckMenuItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color

/**
 * Display > Onion skin (animation), motion path, and Animation > playback cache: the settings and their check marks;
 * the ghosts of the modeler onion skin and the show-mesh items choosing where its mesh is drawn;
 * the check items of the Display menu that turn the overlays of the canvas on and off, and the shortcuts keeping them in step.
 */
class AnimationDisplayMenuTest {

    /**
     * Starts from whatever the setting holds, so it works whether the item begins on or off; the
     * second click restores the setting for later tests.
     */
    private fun toggle(item: CCheckMenuItem, setting: () -> Boolean) {
        val before = onUi { setting() }
        // Clicks and reads both go through onUi, since Swing components and the settings they
        // drive are touched on the UI thread.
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
        // The onion skin, motion path and playback cache items are toggled with a scene present.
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
        // Each pair is a shortcut command and the item whose check it must flip; running the
        // command twice returns the check to where it began.
        for ((cmd, item) in listOf("CMD_TOGGLE_ART_MESH_POINTS" to menus.menu_show_art_mesh_point,
                "CMD_TOGGLE_CHILD_DEFORMER_UNDER_CTRL_MODE" to menus.menu_show_child_under_warp_deformer_ctrl_mode)) {
            val before = onUi { item.jMenuItem.isSelected }
            EditorFixture.command(cmd)
            assertEquals(!before, onUi { item.jMenuItem.isSelected })
            EditorFixture.command(cmd)
            assertEquals(before, onUi { item.jMenuItem.isSelected })
        }
    }

    @Test
    fun theModelerOnionSkinShowsTheModelAtTheKeysAroundTheParameterAndTheShowMeshItemsChooseWhereItsMeshIs() {
        val doc = CanvasPictures.openModel(400, 300, Layer("eye", 50, 100, 100, 100, Color.BLUE))
        val mesh = onUi { doc.modelSource.allArtMeshes.single() }
        // Only the first of the added parameters is used.
        val (angle) = addAngleParameters(doc, "ParamAngleX")
        selectInParameterPalette(angle)
        onUi { doc.editMode_modeling.selector.addSelected(mesh.id) }
        // Binding gives the mesh keyforms on the angle's keys, and the one at 30 is looked up
        // below.
        EditorFixture.command("CMD_BIND_KEYFORM")
        // at the key 30 the mesh is 200 to the right: at the value 0 it is halfway
        onUi {
            // Finds the grid entry whose angle key is 30 and the keyform it points to, then adds
            // 200 to every x coordinate (even index) of that keyform's positions.
            val onGrid = mesh.keyformGridSource.keyformsOnGrid.single { it.accessKey.keyOf(angle.guid)!!.value == 30f }
            val p = mesh.keyforms.first { it.guid == onGrid.keyformKey }.positions
            for (i in p.indices step 2) p[i] += 200f
        }
        val view = onUi { EditorFixture.appCtrl.currentViewContext as CEViewContext_ModelingView }
        val menus = EditorFixture.appCtrl.mainFrameCtrl.viewCtrl
        // Choosing the viewer mesh item turns showMeshOnGhost off, as the next assertion checks,
        // so the two items act as a choice.
        onUi { menus.menuItem_showMesh4Viewer.jMenuItem.doClick() }
        assertEquals(false, onUi { AppSetting.tool.onionskinSetting.showMeshOnGhost.get() })
        // a short run across the diagonal of the ghost at the key 30
        val without = CanvasPictures.pixelsAcross(300f, 150f)

        EditorFixture.click("CMD_TOGGLE_ONIONSKIN_MODELER")
        // Each ghost is reduced to the mean of its x coordinates: 100 for an unmoved keyform and
        // 100 + 200 = 300 for the keyform at 30.
        val ghosts = onUi { ViewOverlays.onionskinGhosts(view).map { g -> g.values.single().filterIndexed { i, _ -> i % 2 == 0 }.average() } }
        assertEquals(listOf(100.0, 300.0), ghosts)
        val ghost = CanvasPictures.pixelsAcross(300f, 150f)
        // Every pixel of the run must differ from the baseline once the ghost at 30 is drawn.
        assertTrue(ghost.indices.none { ghost[it] == without[it] })

        // the mesh (the diagonal) on the ghost
        onUi { menus.menuItem_showMesh4Ghost.jMenuItem.doClick() }
        // Choosing the ghost item sets showMeshOnGhost and clears the viewer item's check.
        assertEquals(true, onUi { AppSetting.tool.onionskinSetting.showMeshOnGhost.get() && !menus.menuItem_showMesh4Viewer.jMenuItem.isSelected })
        // The mesh lines drawn on the ghost must change the sampled run.
        assertNotEquals(ghost, CanvasPictures.pixelsAcross(300f, 150f))
        // Puts the mesh back on the viewer, which leaves showMeshOnGhost off for later tests.
        onUi { menus.menuItem_showMesh4Viewer.jMenuItem.doClick() }

        EditorFixture.click("CMD_TOGGLE_ONIONSKIN_MODELER")
        // With the onion skin off again, the run must match the baseline exactly.
        assertEquals(without, CanvasPictures.pixelsAcross(300f, 150f))
    }
}
