package com.telvifen.cubism.view

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.menu.CCheckMenuItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Display > Onion skin (animation), motion path, and Animation > playback cache: the settings and their check marks. */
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
}
