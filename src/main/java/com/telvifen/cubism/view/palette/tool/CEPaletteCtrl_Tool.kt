package com.telvifen.cubism.view.palette.tool

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CBlocker
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.util.DebugUtil
import com.telvifen.util.debug.ClassFileLocator

/**
 * Controller class for the tool palette panel.
 * Manages the tool palette display, including updates, selection, and IDE integration.
 *
 * @param mainFrameCtrl Reference to the main frame controller
 */
class CEPaletteCtrl_Tool(val mainFrameCtrl: CEMainFrameCtrl): PaletteTab {

    /**
     * Inner view controller class for the tool palette UI.
     * Handles UI interactions and unblocking of the palette.
     */
    inner class ViewCtrlTool: CXLoadable(CX_FILE) {
        @CX
        lateinit var mainContainer: CSimplePane
        @CX
        lateinit var autoUpdateCheck: CCheckMenuItem

        private val toolPanel: ToolPalettePanel = ToolPalettePanel(
            mainFrameCtrl.completePack, this
        )

        private val blocker = CBlocker()

        /** Loads the CX layout and places the tool panel inside a blockable wrapper. */
        override fun loadCX(): CWidget{
            // super.loadCX must run first because mainContainer is lateinit and is only set by it.
            val widget = super.loadCX() as CWidget
            DebugUtil.assertTrue { mainContainer is CSimplePane }
            // The tool panel is shown only through the blocker wrapper, so blocking covers all of
            // its content.
            val wrapperWidget = blocker.createBlockableWrapperPane(toolPanel.rootWidget) as CWidget
            mainContainer.setCenter(wrapperWidget)

            return widget
        }

        /**
         * Clears the palette content by replacing the center with an empty container.
         * Called via CX callback.
         */
        @CX
        fun clearPalette(){
            // Only the content is replaced. The wrapper and the context menu on the panel root
            // stay in place.
            toolPanel.contentPane.setCenter(CVBox() as CWidget)
            toolPanel.contentPane.repaint()
        }

        /**
         * Updates the tool palette.
         * Called via CX callback.
         */
        @CX
        fun update() {
            toolPanel.refresh(mainFrameCtrl)
        }

        /**
         * Opens the tool palette panel's source code in the IDE.
         * Called via CX callback.
         */
        @CX
        fun openSourceByIDE() {
            ClassFileLocator.openSource(toolPanel)
        }

        /**
         * Opens the source code of the currently selected tool in the IDE.
         * Called via CX callback.
         */
        @CX
        fun openSelectedToolSourceByIDE() {
            // Gets the currently selected tool
            val currentToolMode = mainFrameCtrl.completePack.toolMode
            // Opens its source code
            ClassFileLocator.openSource(currentToolMode)
        }

        /**
         * This clears the block set up by the wrapper created in loadCX.
         */
        fun unblockPalette(){
            blocker.unBlock()
        }
    }

    companion object {
        // UI file name
        /** CX file name for the UI layout */
        const val CX_FILE = "CEPaletteCtrl_Tool.cx"
    }

    /** View controller instance */
    val viewCtrl: ViewCtrlTool = ViewCtrlTool()
    override val paletteId: CPaletteId = CEDockWrapper.toolPaletteId
    override val name: String = Messages.translate("CUB3-0780")
    /**
     * This is valid only after the layout has been loaded.
     */
    override val widget: CWidget get() = viewCtrl.cxRoot as CWidget
    override val tooltip: String? = ActionIds.toolPaletteTooltip
}
