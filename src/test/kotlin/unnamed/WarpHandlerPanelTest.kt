package unnamed

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.chooseInCanvasMenu
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.showPalette
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.temporaryHandler.warp.TemporaryWarpHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JLabel

/** The temporary handler's panel in the tool palette of the rotation deformer tool group: the warp grid's ×2 / ½ buttons. */
class WarpHandlerPanelTest {

    @Test
    fun thePanelShowsWhileAHandlerIsOnAndDoublesAndHalvesTheWarpGridColumns() {
        newModelWithMesh()
        val view = onUi { appCtrl.currentViewContext as CEViewContext_ModelingView }
        val palette = onUi { appCtrl.mainFrameCtrl.paletteCtrl_tool.widget.jComponent }
        showPalette(CEDockWrapper.toolPaletteId)
        onUi { appCtrl.mainFrameCtrl.viewCtrl.toolGroupRotationDeformer().jAbstractButton.doClick() }
        fun shown(text: String) = find<AbstractButton>(palette).filter { it.isShowing && it.text == text }
        fun labels() = find<JLabel>(palette).filter { it.isShowing }.map { it.text }

        chooseInCanvasMenu(ActionIds.commands.startWarpHandler())
        // the grid options show once the panel's type is the warp handler with a grid
        val type = find<JComboBox<*>>(palette).single { it.isShowing }
        onUi { type.selectedIndex = (0 until type.itemCount).single { type.getItemAt(it).toString() == "WARP_HANDLER" } }
        val handler = view.temporaryHandlerManager.currentHandler as TemporaryWarpHandler
        val (twiceColumn) = shown("+")
        val (halfColumn) = shown("-")

        onUi { twiceColumn.doClick() }
        assertEquals(4, handler.getColumnCount())
        assertTrue("4" in labels(), "${labels()}")
        // halved to one column, then refused below it
        repeat(3) { onUi { halfColumn.doClick() } }
        assertEquals(1, handler.getColumnCount())
        assertTrue("1" in labels(), "${labels()}")

        chooseInCanvasMenu(ActionIds.commands.endTemporaryHandler())
        assertTrue(shown("+").isEmpty())
        command(ActionIds.ToolGroupIds.arrow())
    }
}
