package com.telvifen.cubism.view.context.toolbar

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Modeling > Solo (menuItem_solo): the solo of the modeling view, as the toolbar's solo button runs it. */
class SoloTest {

    @Test
    fun theMenuItemSendsTheSoloCommandWhichIsALicensedViewTool() {
        newModelWithMesh()
        // The view is fetched before the click so that its solo flag can be read from the same
        // view context afterwards.
        val view = onUi { appCtrl.completePack.currentViewContext } as CEViewContext_ModelingView
        val item = appCtrl.mainFrameCtrl.viewCtrl.menuItem_solo
        // The menu item must carry the solo action id, which is the same command the toolbar's
        // solo button sends.
        assertEquals(ActionIds.solo(), onUi { item.actionCommand })

        // without a licence the view stays as it is, with the selected mesh
        assertTrue(ViewStateGate.isBlocked())
        // Errors are cleared first so only this click counts; without a licence the click must be
        // refused with nothing recorded.
        EditorFixture.clearErrors()
        onUi { item.jMenuItem.doClick() }
        assertFalse(onUi { view.isSolo })
        assertTrue(EditorFixture.errors.isEmpty(), "${EditorFixture.errors}")
    }
}
