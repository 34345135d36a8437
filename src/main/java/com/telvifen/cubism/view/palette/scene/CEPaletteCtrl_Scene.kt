package com.telvifen.cubism.view.palette.scene

import app.text.Messages
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CBlocker
import com.telvifen.ui.control.CList
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.util.DebugUtil
import com.telvifen.util.debug.ClassFileLocator
import javax.swing.DefaultListModel

/**
 * シーンパレット: the scenes of the animation being edited; choosing one opens it for editing.
 */
class CEPaletteCtrl_Scene(val mainFrameCtrl: CEMainFrameCtrl) : PaletteTab {

    private val viewCtrl = ViewCtrlScene()

    fun viewCtrl(): ViewCtrlScene = viewCtrl

    override val paletteId: CPaletteId = PALETTE_ID
    override val name: String = Messages.identity("Scene")
    override val widget: CWidget get() = viewCtrl.cxRoot as CWidget

    /** A row of the list: a scene document, shown by its scene's name. */
    class SceneEntry(val doc: CSceneDocument) {
        override fun toString(): String = doc.sceneSource.sceneName
    }

    inner class ViewCtrlScene : CXLoadable("CEPaletteCtrl_Scene.cx") {
        @CX
        lateinit var mainContainer: CSimplePane

        private val blocker = CBlocker()
        private val list = CList<SceneEntry>()

        /** The animation whose scenes are listed (null: none). */
        var content: CAnimationFileContent? = null
            private set

        /** Set while the list is filled, so that selecting the current scene opens nothing. */
        private var filling = false

        override fun loadCX(): CWidget {
            val root = super.loadCX() as CWidget
            DebugUtil.assertTrue { mainContainer is CSimplePane }
            list.setOnSelected { entry ->
                if (!filling && entry != null && mainFrameCtrl.completePack.currentDoc !== entry.doc) {
                    entry.doc.openScene()
                }
            }
            mainContainer.setCenter(blocker.createBlockableWrapperPane(CScrollPane(list)) as CWidget)
            return root
        }

        /** Lists the scenes of [aniFileContent], with the scene being edited selected. */
        @CX
        fun update(aniFileContent: CAnimationFileContent?) {
            content = aniFileContent
            // The list must use a DefaultListModel, or this cast fails.
            val model = list.jList.model as DefaultListModel<SceneEntry>
            val current = mainFrameCtrl.completePack.currentDoc
            // Reset in finally, so an error while filling never leaves selections ignored for
            // good.
            filling = true
            try {
                model.clear()
                aniFileContent?.sceneDocs?.forEach { model.addElement(SceneEntry(it)) }
                // Selects the current document's row by identity, or no row (-1) when it is
                // absent; a null content leaves the list empty with nothing selected.
                list.selectedIndex = (0 until model.size()).firstOrNull { model[it].doc === current } ?: -1
            } finally {
                filling = false
            }
            list.repaint()
        }

        /** Lists the scenes of the animation of the current document (none when it is not a scene). */
        @CX
        fun reinit() {
            // When the current document is not a scene, the list is cleared.
            update((mainFrameCtrl.completePack.currentDoc as? CSceneDocument)?.animationContent)
        }

        @CX
        fun openSourceByIDE() {
            ClassFileLocator.openInIde(this@CEPaletteCtrl_Scene)
        }
    }

    companion object {
        val PALETTE_ID = CPaletteId("Scene")
    }
}
