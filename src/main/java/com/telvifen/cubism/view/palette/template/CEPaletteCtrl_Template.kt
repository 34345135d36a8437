/*
 * Supplies the template palette tab: its widget is the root loaded from the cx layout by the inner
 * view controller. When the controller's loadCX runs, it places a TemplatePaletteView, built from
 * the main frame's complete pack, in the injected mainContainer, wrapped in a pane that a blocker
 * controls. blockInput and unblockInput toggle that blocker over the template view. The widget
 * getter casts cxRoot, so it depends on the layout having been loaded.
 */
package com.telvifen.cubism.view.palette.template

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CBlocker
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.util.DebugUtil
import com.telvifen.util.debug.ClassFileLocator

class CEPaletteCtrl_Template(val mainFrameCtrl: CEMainFrameCtrl) : PaletteTab {

    val viewCtrl = ViewCtrlTemplate()
    override val paletteId = CEDockWrapper.templatePaletteId()
    override val name: String = Messages.translate("CUBI-0218")
    override val tooltip: String? = ActionIds.commandIds.templatePalette()
    override val widget: CWidget
        get() = viewCtrl.cxRoot as CWidget

    inner class ViewCtrlTemplate : CXLoadable("CEPaletteCtrl_Template.cx") {

        @CX
        lateinit var mainContainer: CSimplePane

        /**
         * Created together with the controller, so the view already holds its rows and toolbar
         * before loadCX places it in the layout.
         */
        private val templatePane = TemplatePaletteView(mainFrameCtrl.completePack)
        private val blocker = CBlocker()

        override fun loadCX(): CWidget {
            val result: CWidget = super.loadCX() as CWidget

            // mainContainer must have been injected from the cx file
            DebugUtil.assertThat { mainContainer is CSimplePane }

            // The view is not added directly: the blocker's wrapper pane sits between container
            // and view, which is what lets blockInput cover it later.
            mainContainer.setCenter(blocker.createBlockableWrapperPane(templatePane.rootWidget) as CWidget)

            return result
        }

        @CX
        fun update() {
        }

        @CX
        fun reinit() {
        }

        @CX
        fun openSourceByIDE() {
            ClassFileLocator.openInIde(templatePane)
        }

        /**
         * These act only on the wrapper built in loadCX, so they have a visible effect only after
         * that wrapper has been placed.
         */
        fun blockInput() {
            blocker.block()
        }

        fun unblockInput() {
            blocker.unBlock()
        }
    }

    companion object
}
