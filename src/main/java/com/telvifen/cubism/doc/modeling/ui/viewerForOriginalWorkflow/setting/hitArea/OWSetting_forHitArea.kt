/*
 * Hosts the hit-area editor for one hit area of the UI model. A bordered pane that fills a
 * vertical box holds an OWHitAreaSettingWidget, which reads and writes this class's hitArea.
 * initGui builds the layout, then refreshes and shows the widget, both at construction and on each
 * auto-reload.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.hitArea

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.hitArea.HitAreaData
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.util.AutoReloader
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads

class OWSetting_forHitArea(val uiModel: UiModel, val hitArea: HitAreaData) : CSimplePane() {

    /**
     * Declared before init, so the widget already exists when initGui calls showHitAreaWidget.
     */
    private val hitAreaWidget: OWHitAreaSettingWidget = OWHitAreaSettingWidget(this)
    val mainBox: CSimplePane = CSimplePane()

    init {
        initGui()

        AutoReloader.instance.addAutoReloadObject2(this) { initGui() }
    }

    fun initGui() {
        DebugUtil.instance.assertTrue { UiThreads.instance.isEventDispatchThread }
        val centerBox: CVBox = CVBox()
        with(mainBox) {
            setBorder(CLineBorder())
            // The bordered pane always takes the spare height in the vertical box.
            centerBox.setVgrow(this, FillPolicy.ALWAYS)
        }
        with(centerBox) { +mainBox }

        center = centerBox
        showHitAreaWidget()
    }

    private fun showHitAreaWidget() {
        // The fields are refreshed from hitArea before the widget is placed and laid out.
        hitAreaWidget.update()
        mainBox.center = hitAreaWidget
        mainBox.revalidate()
    }


    companion object {
        @JvmStatic
        fun __rebelReload() {
            AutoReloader.instance.reload()
        }
    }
}
