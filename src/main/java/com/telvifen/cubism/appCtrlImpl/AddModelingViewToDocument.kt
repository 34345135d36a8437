/*
 * Attaches a modeling view context to a document and to the main window, then refreshes every
 * panel that depends on it. The view first gets the canvas size and a new CanvasView. That view
 * area is registered with the window manager, and the view context is placed first or last in the
 * document's viewContexts depending on addToEnd. Model data is then pushed, the panels are
 * updated, the layout is reset and the canvas repainted.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.gl.render.CanvasView
import com.telvifen.util.UiThreads

internal class AddModelingViewToDocument(
    private val view: CEViewContext_ModelingView,
    private val document: CModelingDocument,
    private val ctrl: CEAppCtrl,
    private val addToEnd: Boolean,
    private val model: CModel,
) : () -> Unit {
    override fun invoke() {
        //文書の大きさを更新する
        view.documentSize = document.modelSource.canvas.toCSize()

        //CanvasViewを作って関連付ける
        view.viewArea = ctrl.mainFrameCtrl.viewManager.windowManager().createViewArea__testImpl() as CanvasView

        //ウインドウに追加する
        ctrl.mainFrameCtrl.viewManager.windowManager().addViewArea(
            null, view.viewArea!!, true, false, false, true, addToEnd, false
        )
        ctrl.mainFrameCtrl.viewManager.windowManager().bringCurrentViewContextToFront()


        //ViewContextをviewContextsに追加する
        if (addToEnd) {
            document.viewContexts.add(view)
        } else {
            // The view is inserted at the front when it is not appended at the end.
            document.viewContexts.add(0, view)
        }

        // Only a view appended at the end becomes the current view context; a view inserted at the
        // front leaves the current context as it was.
        if (addToEnd) {
            // set CurrentViewContext
            ctrl.completePack.currentViewContext = view
        }

        // データを更新する
        ModelUpdater.instance.updateModel(document.viewContexts[0], model)

        ctrl.completePack.updateManager.updateInspector()
        ctrl.completePack.updateManager.updateProject()
        ctrl.mainFrameCtrl.paletteCtrl_param.palette().updateForDebug()

        ctrl.completePack.updateManager.updateParameter(true)
        ctrl.completePack.updateManager.updatePart()
        ctrl.completePack.updateManager.updateDeformer()

        view.resetLayout()

        ctrl.completePack.repaintCanvas()

        // InterpolationAction is queued on the UI thread, so it runs after this method returns
        // rather than during it.
        UiThreads.instance.invokeLater(InterpolationAction(ctrl))
    }
}
