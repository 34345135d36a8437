package com.telvifen.cubism.view.palette.parts

import app.text.Messages
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.type.Guid
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CBlocker
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.util.DebugUtil
import com.telvifen.util.debug.ClassFileLocator

/**
 * パーツパレット: the tree of the parts of the model being edited ([PartsPalette]).
 */
class CEPaletteCtrl_Parts(val mainFrameCtrl: CEMainFrameCtrl) : PaletteTab {

    /**
     * Made with this controller; [viewCtrl], [getViewCtrl] and [viewCtrlParts] all return this one
     * instance.
     */
    private val viewCtrl = ViewCtrlParts()

    fun viewCtrl(): ViewCtrlParts = viewCtrl

    fun getViewCtrl(): ViewCtrlParts = viewCtrl

    fun viewCtrlParts(): ViewCtrlParts = viewCtrl

    override val paletteId: CPaletteId = PALETTE_ID
    override val name: String = Messages.identity("Parts")
    /**
     * Throws ClassCastException if the loaded root is not a [CWidget].
     */
    override val widget: CWidget get() = viewCtrl.cxRoot as CWidget

    /** Opens the parts holding the objects [guids], so that their rows are shown, and selects them. */
    fun expandByObjectGuid(guids: List<Guid>) {
        val view = viewCtrl.getView()
        // Nothing is done before the tree is first built, or while there is no model.
        val tableView = view.treeTableView ?: return
        // Only the parent path is expanded, so the object's row becomes visible without the
        // object's own row being opened.
        for (guid in guids) tableView.pathOf(guid)?.parentPath?.let { tableView.tree.expandPath(it) }
        view.handleRebuildRows()
        // Scrolls to the first selected row; nothing happens when no row is selected.
        PartsPalette.handleFindRow(view)?.let { view.treeTable.scrollToTargetRow(it, view.treeScroll) }
    }

    inner class ViewCtrlParts : CXLoadable("CEPaletteCtrl_Parts.cx") {
        @CX
        lateinit var mainContainer: CSimplePane

        private val blocker = CBlocker()

        /**
         * completePack is read only when the palette is first needed, not when this controller is
         * made.
         */
        private val palette: PartsPalette by lazy { PartsPalette(mainFrameCtrl.completePack) }

        fun getView(): PartsPalette = palette

        override fun loadCX(): CWidget {
            // [mainContainer] is a lateinit @CX field, so it is read only after the layout has
            // been loaded here.
            val root = super.loadCX() as CWidget
            DebugUtil.assertTrue { mainContainer is CSimplePane }
            // The palette is wrapped so that [blocker] can block input to it.
            mainContainer.setCenter(blocker.createBlockableWrapperPane(palette.widget) as CWidget)
            return root
        }

        /** Shows the current model (the selection of the modeling view selected). */
        @CX
        fun refresh(ignoreExpand: Boolean = false) {
            palette.refresh(ignoreExpand = ignoreExpand)
        }

        /** Builds the tree anew (after the model changed). */
        @CX
        fun rebuild() {
            // The selection is not kept, so the rows of the modeling view's selection are selected
            // instead.
            palette.refreshTree(keepSelection = false)
        }

        /** Shows the lock states anew (after objects of the model were locked). */
        fun setLocked() {
            palette.setLocked()
        }

        @CX
        fun openSourceByIDE() {
            ClassFileLocator.openInIde(palette)
        }
    }

    companion object {
        val PALETTE_ID = CPaletteId("Parts")
    }
}
