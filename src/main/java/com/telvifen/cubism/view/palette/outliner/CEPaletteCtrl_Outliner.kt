package com.telvifen.cubism.view.palette.outliner

import app.text.Messages
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.inspector.inspectorTree.List_TreeAccessible
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import com.telvifen.util.debug.ClassFileLocator

/**
 * アウトライナパレット: the tree of the application's backend objects (documents, models, views ...),
 * a developer's view; selecting a node shows it in the inspector.
 */
class CEPaletteCtrl_Outliner(val mainFrameCtrl: CEMainFrameCtrl) : PaletteTab {

    private val viewCtrl = ViewCtrlOutliner()

    override val paletteId: CPaletteId = CEDockWrapper.outlinerPalette()
    override val name: String = Messages.identity("Outliner")
    override val widget: CWidget get() = viewCtrl.cxRoot as CWidget

    /** The tree and its controller, made with the widget on the UI thread. */
    private val internalCtrl: InternalCtrl_OutlinerPalette by lazy {
        // Built at first use, whether that comes from loadCX or from one of the calls below.
        InternalCtrl_OutlinerPalette(mainFrameCtrl.completePack)
    }

    /** Shows the recorded actions of [actionManagers] as an extra branch of the tree. */
    fun setActionManagers(actionManagers: List<Any>) {
        // Replaces any earlier action manager branch; refresh rebuilds the tree with it.
        internalCtrl.inspectRoot = List_TreeAccessible("ActionManagers", actionManagers)
        internalCtrl.refresh()
    }

    /** Selects the nodes of [values] (rebuilding the tree first). */
    fun select(values: List<Any>) {
        internalCtrl.selectObjects(values)
    }

    inner class ViewCtrlOutliner : CXLoadable("CEPaletteCtrl_Outliner.cx") {
        @CX
        lateinit var mainContainer: CSimplePane

        override fun loadCX(): CWidget {
            val root = super.loadCX() as CWidget
            DebugUtil.assertTrue { mainContainer is CSimplePane }
            // The tree widget is placed before the first refresh is queued.
            mainContainer.setCenter(internalCtrl.widget)
            // Deferred so that the first build runs after loading has returned.
            UiThreads.invokeLater { internalCtrl.refresh() }
            // The tree follows the documents: it is built again when another view becomes current.
            mainFrameCtrl.completePack.addCurrentViewContextChanged { _, _ -> UiThreads.invokeLater { internalCtrl.refresh() } }
            return root
        }

        @CX
        fun update() {
            internalCtrl.refresh()
        }

        @CX
        fun openSourceByIDE() {
            ClassFileLocator.openInIde(internalCtrl)
        }
    }
}
