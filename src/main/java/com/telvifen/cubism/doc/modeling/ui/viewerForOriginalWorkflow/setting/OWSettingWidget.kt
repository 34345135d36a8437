/*
 * Shows the setting widget for the first selected item in a bordered pane. A SettingWidgetFactory
 * target supplies its own widget, while tree items go through SettingWidgetResolver. setInspector
 * places the widget in the center box, and clearWidget empties the box. initGui runs at
 * construction and again on each AutoReloader reload.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync.OWData_MotionSync
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.gui.SettingWidgetResolver
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.util.AutoReloader
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads

class OWSettingWidget(val uiModel: UiModel) : CBorderPane() {
    var curSetting: SettingWidget? = null
    private var curObject: SettingWidgetFactory? = null
    private var settingBox: CSimplePane = CSimplePane()

    init {
        initGui()

        // Each reload re-runs initGui.
        AutoReloader.addAutoReloadObject2(this) { initGui() }
    }

    fun initGui() {
        // initGui must run on the event dispatch thread.
        DebugUtil.assertTrue { UiThreads.isEventDispatchThread }
        center = settingBox

        prefHeight = 200
    }

    fun setSelectedItems(targets: List<Any>) {
        // An empty list gives null, so nothing changes.
        val target = targets.firstOrNull()
        if (target is SettingWidgetFactory) {
            (curObject as? OWData_MotionSync)?.clearAudioAndAnalyzedParameterValues()
            curObject = target
            setInspector(target.getSettingWidget(uiModel, true))
        } else if (target is ICTreeAccessible) {
            // Tree items leave curObject as it is, and a null result keeps the current widget.
            SettingWidgetResolver.resolve(target, uiModel)?.let {
                setInspector(it)
            }
        }
    }

    fun clearWidget() {
        curObject = null
        curSetting = null
        settingBox!!.removeAll()
        settingBox!!.revalidate()
    }

    private fun setInspector(widget: SettingWidget) {
        curSetting = widget

        settingBox!!.center = widget.widget
        settingBox!!.revalidate()
    }

    companion object {

        @JvmStatic
        fun __rebelReload() {
            AutoReloader.reload()
        }
    }
}
