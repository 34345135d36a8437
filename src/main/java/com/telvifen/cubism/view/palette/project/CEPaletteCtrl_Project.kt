/*
 * Provides the project palette tab for the main frame: its id, translated name, subtitle and
 * widget. The widget is the root loaded from a CX layout by the inner view controller. That
 * controller creates an internal controller from the frame's complete pack, places its panel in
 * the CX-bound main container, and attaches a developer-only context menu whose single item calls
 * update.
 */
package com.telvifen.cubism.view.palette.project

import app.text.Messages
import com.telvifen.cubism.AppTexts
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.ui.event.ButtonStateUtil
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.DebugUtil
import com.telvifen.util.debug.ClassFileLocator

/**
 * プロジェクトパレット.
 */
class CEPaletteCtrl_Project(
        val mainFrameCtrl: CEMainFrameCtrl
) : PaletteTab {
    /**
     * The JVM getter is renamed so it does not clash with the viewCtrl() function below, which
     * returns the same instance.
     */
    @get:JvmName("viewCtrlValue")
    val viewCtrl = ViewCtrlProject()

    fun viewCtrl(): ViewCtrlProject = viewCtrl

    override val paletteId: CPaletteId = CEDockWrapper.projectPaletteId
    override val name: String = Messages.instance.translate("CUB3-0405")
    override val subtitle: String? = AppTexts.projectPaletteSubtitle()
    /**
     * Each access reads cxRoot and casts it to CWidget; a root of any other type throws
     * ClassCastException.
     */
    override val widget: CWidget
        get() = viewCtrl.cxRoot as CWidget

    /**
     * 表示コントローラー.
     */
    inner class ViewCtrlProject : CXLoadable("CEPaletteCtrl_Project.cx") {
        /**
         * Bound through the CX annotation; because it is lateinit, reading it before it is set
         * throws.
         */
        @CX
        lateinit var mainContainer: CSimplePane

        /**
         * 内部でのコントローラー.
         */
        private val internalCtrl = InternalCtrl_ProjectPalette(
                mainFrameCtrl.completePack, this
        )

        /**
         * ウィジェット構築.
         */
        override fun loadCX(): CWidget {
            // Load CX file.
            val contents = super.loadCX() as CWidget

            DebugUtil.assertTrue { mainContainer is CSimplePane }

            // build main panel.
            mainContainer.setCenter(internalCtrl.panel)

            val xPnl = internalCtrl.panel
            // コンテキストメニュー生成.
            val contextMenu = ContextMenu().also {
                it.appendItem(CMenuItem(Messages.instance.translate("CUB3-0401")) {
                    update()
                })
            }

            // メニュー表示.
            xPnl.setOnMouseClicked { e ->
                if (ButtonStateUtil.isRightButtonDown(e.awtEvent) && e.isRightButton) {
                    // The menu opens only on a right-button click in developer mode; all other
                    // clicks are ignored.
                    if (DebugUtil.developerMode) {
                        contextMenu.showAtEvent(e as CInputEvent)
                    }
                }
            }

            return contents
        }

        @CX
        fun update() {
            // Exposed to the CX layout and also called by the context menu item.
            internalCtrl.update()
        }

        @CX
        fun openSourceByIDE() {
            // A debugging aid reachable from the CX layout that opens the internal controller's
            // class source in an IDE.
            ClassFileLocator.instance.openSourceInIde(this.internalCtrl)
        }
    }

    companion object
}
