/*
 * Adds the parameter palette to the dock as a PaletteTab. The inner view controller builds its
 * widget tree from a CX layout resource. It then places the ParameterPalette's UI, wrapped by a
 * blocker, in the centre of the injected container. The palette state is created with the main
 * frame's completePack as soon as the outer object is built. Several accessors on both classes
 * return the same controller or palette state.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CBlocker
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPaletteId
import com.telvifen.util.DebugUtil
import com.telvifen.util.debug.ClassFileLocator
import app.text.Messages

class CEPaletteCtrl_Param(val mainFrame: CEMainFrameCtrl) : PaletteTab {
    /**
     * The JvmName keeps this property's getter from clashing on the JVM with the explicit
     * getViewCtrl() function below.
     */
    @get:JvmName("viewCtrlValue")
    val viewCtrl = ViewCtrlParam()

    fun viewCtrl(): ViewCtrlParam = viewCtrl

    fun getViewCtrl(): ViewCtrlParam = viewCtrl

    /** The palette's contents. */
    fun parameterPalette(): ParameterPalette = viewCtrl.paramState

    fun getPalette(): ParameterPalette = viewCtrl.paramState

    /** The view controller (its debug commands). */
    fun palette(): ViewCtrlParam = viewCtrl

    /** The target of the palette's keyform commands (see [ParamKeyFormActions]). */
    fun keyformTarget(): ViewCtrlParam = viewCtrl

    /** The palette's view model. */
    fun paletteModel(): ViewCtrlParam = viewCtrl

    override val paletteId: CPaletteId = CEDockWrapper.parameterPaletteId()

    /**
     * This is a getter, so it reads title on each access; that only works once construction has
     * finished.
     */
    override val name: String
        get() = title

    override val widget: CWidget
        get() = viewCtrl.cxRoot as CWidget

    override val tooltip: String?
        get() = helpTopic

    /**
     * The title is translated once, when the tab is created.
     */
    private val title = Messages.instance.translate("CUB3-0360")
    private val helpTopic = ActionIds.CommandIds.parameterPaletteHelpTopic()

    inner class ViewCtrlParam : CXLoadable("CEPaletteCtrl_Param.cx") {
        @CX
        lateinit var mainContainer: CSimplePane

        // An inner class, so it can reach the outer mainFrame; it is built when the outer class
        // builds viewCtrl.
        val paramState = ParameterPalette(mainFrame.completePack)

        fun paramPalette(): ParameterPalette = paramState

        private val blocker = CBlocker()

        // super.loadCX() must run first, because mainContainer is only read after it.
        override fun loadCX(): CWidget {
            val widget = super.loadCX() as CWidget

            DebugUtil.assertTrue { mainContainer is CSimplePane }
            mainContainer.setCenter(blocker.createBlockableWrapperPane(paramState.paramUi))
            return widget
        }

        @CX
        fun updateForDebug() {
            paramState.updateDebugInfo()
        }

        @CX
        fun openSourceByIDE() {
            ClassFileLocator.openSource(paramState)
        }

        // Does the same work as rebuild(): both call refreshAll on the palette state.
        fun refresh() {
            paramState.refreshAll()
        }

        /** The palette's contents. */
        fun parameterView(): ParameterPalette = paramState

        fun getView(): ParameterPalette = paramState

        /** Builds the rows again. */
        fun rebuild() {
            paramState.refreshAll()
        }

        // block() and unblock() act on the wrapper that loadCX put around paramUi.
        fun block() {
            blocker.block()
        }

        fun unblock() {
            blocker.unBlock()
        }
    }

    companion object
}
