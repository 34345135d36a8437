/*
 * Lets the user switch shape and text antialiasing on the global HiDPIUtils render hints. The page
 * takes a snapshot of both flags when it is constructed. Each checkbox writes its new state
 * straight into the live hints and repaints the main frame, so the effect shows at once.
 * revertSettings writes the snapshot back and repaints.
 */
package com.telvifen.cubism.appCtrlImpl.ui.display

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.ui.event.ActionEventWrapper
import javax.swing.JCheckBox

class DevelopmentSettingsPage(appCtrl: CEAppCtrl) : BaseSettingsPanel(appCtrl) {
  /**
   * This snapshot, taken at construction, is also the checkbox's initial state.
   */
  private val shapeAntiAliasing: Boolean = HiDPIUtils.RenderHintSettings.antialias
  private val textAntiAliasing: Boolean = HiDPIUtils.RenderHintSettings.textAntialias

  override val pageTitle: String
    get() = Messages.instance.identity("Development")

  override fun revertSettings() {
    HiDPIUtils.RenderHintSettings.antialias = shapeAntiAliasing
    HiDPIUtils.RenderHintSettings.textAntialias = textAntiAliasing
    repaintMainFrame()
  }

  override fun buildPage() {
    val box = contentContainer()
    val box1 = section(Messages.instance.identity("UI rendering"))
    box1.apply {
      +checkBox(Messages.instance.identity("Enable shape AA"), shapeAntiAliasing) { wrapper: ActionEventWrapper ->
        val checkBox = wrapper.getEvent().source as JCheckBox
        // The hint is set from the box's own selection, so it matches what the checkbox shows.
        HiDPIUtils.RenderHintSettings.antialias = checkBox.isSelected
        repaintMainFrame()
      }
      +checkBox(Messages.instance.identity("Enable text AA"), textAntiAliasing) { wrapper: ActionEventWrapper ->
        val checkBox = wrapper.getEvent().source as JCheckBox
        HiDPIUtils.RenderHintSettings.textAntialias = checkBox.isSelected
        repaintMainFrame()
      }
    }
    box.apply { +box1 }
  }

  private fun repaintMainFrame() {
    appCtrl.mainFrameCtrl.mainFrame.repaint()
  }
}
