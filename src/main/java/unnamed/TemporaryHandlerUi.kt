/*
 * Keeps one shared handler setting, its inspector, the inspector panel and a warp handler panel,
 * and fills a sidebar box from them. The handler panel is added only for a modeling view whose
 * temporary handler manager is active.
 */
package unnamed

import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.inspector.InspectorPanel
import com.telvifen.inspector.simpleInspectors.CInspector_Object
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox

object TemporaryHandlerUi {
    val handlerSetting = TemporaryHandlerSetting()
    val handlerInspector = CInspector_Object<TemporaryHandlerSetting>(TemporaryHandlerSetting::class.java)
    val inspectorGroup = InspectorPanel()
    val panel = WarpHandlerPanel()

    /**
     * Returns null for any other view; otherwise builds the panel once and refreshes it.
     */
    fun buildPanel(view: CEViewContext?): CVBox? {
        if (view !is CEViewContext_ModelingView) return null
        if (!view.getTemporaryHandlerManager().isActive()) return null

        panel.buildContent(view.completePack)
        panel.updateFromView(view)
        return panel.content
    }

    fun populateBox(view: CEViewContext?, target: CVBox, boundsWidget: CWidget, monitorWidget: CWidget? = null) {
        target.removeAll()
        target.apply {
            +boundsWidget
            monitorWidget?.let { +it }

            // The spacer comes only with the panel, so a null result leaves no trailing gap.
            buildPanel(view)?.let {
                +CSpacer()
                +it
            }
        }
    }
}
