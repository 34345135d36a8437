package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.appCtrlImpl.ui.home.HomeDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.util.image2.ConfigStore
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import javax.swing.AbstractButton

/** Settings > reset the saved window positions: after yes, the dialogs open at their default places. */
class ResetWindowPositionsTest {

    /**
     * The saved bounds of the home dialog, or null once they are forgotten.
     */
    private fun saved() = onUi { ConfigStore.get(BoundsKeyManager.SECTION, BoundsKeyManager.BoundsKey.HomeDialog.name) }

    private fun reset(answer: Int) {
        val question = EditorFixture.clickItemForDialog("CMD_CLEAR_BOUNDS_SETTINGS")
        // Buttons are taken by index: 0 answers yes and 1 answers no.
        onUi { find<AbstractButton>(question)[answer].doClick() }
        onUi { }
    }

    @Test
    fun yesForgetsWhereTheDialogsWereAndNoKeepsIt() {
        appCtrl
        // the home dialog was shown once: its place is kept
        onUi { HomeDialog.open(appCtrl) }
        onUi { HomeDialog.close() }
        assertNotNull(saved())

        reset(1) // no
        assertNotNull(saved())
        reset(0) // yes
        assertNull(saved())
    }
}
