/*
 * Hosts the motion setting widget inside a bordered pane. initGui builds a vertical box whose only
 * child, mainBox, grows vertically, then refreshes the widget and places it in mainBox. initGui
 * runs once in init and is also registered with AutoReloader, and it asserts that it runs on the
 * event dispatch thread.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.motion

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion.MotionEntry
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.util.AutoReloader
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads

import kotlin.jvm.JvmStatic

class OWSetting_forMotion(
    val uiModel: UiModel, val motionEntry: MotionEntry
) : CSimplePane() {
    /**
     * Created once with this pane as owner and reused on every initGui call.
     */
    private val motionSettingWidget =
        OWMotionSettingWidget(this)

    /**
     * Kept across initGui calls. Its border is set again on each call.
     */
    val mainBox = CSimplePane()

    init {
        initGui()

        AutoReloader.instance.addAutoReloadObject2(this, ::initGui)
    }

    fun initGui() {
        DebugUtil.assertTrue { UiThreads.isEventDispatchThread }
        // Each call replaces center with a new CVBox and moves mainBox into it.
        center = CVBox().also {
            mainBox.setBorder(CLineBorder())
            it.setVgrow(mainBox, FillPolicy.ALWAYS)
            it.unaryPlus(mainBox)
        }

        showMotionSettingWidget()
    }

    private fun showMotionSettingWidget() {
        // update runs every time before the widget is attached. revalidate then lays out the
        // changed content.
        motionSettingWidget.update()
        mainBox.setCenter(motionSettingWidget)
        mainBox.revalidate()
    }

    companion object {
        // Reload hook, looked up by name.
        @JvmStatic
        fun __rebelReload() {
            AutoReloader.instance.reload()
        }
    }
}
