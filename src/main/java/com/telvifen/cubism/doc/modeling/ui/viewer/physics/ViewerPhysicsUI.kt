/*
 * Builds the viewer's physics panel and routes editor events between its three parts. The top of a
 * vertical split pane holds a scroll pane with the preset settings above the input list. The
 * toolbar sits at the bottom. Events from outside reach all three parts through dispatchEvent.
 * Events raised by the settings controller go only to the input list and the toolbar.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsEditorPanel.Event as EventType
import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.util.ResourceUtils
import jp.lanlanex.util.PropertyStore
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JScrollPane
import javax.swing.JSplitPane

internal class ViewerPhysicsUI(panel: PhysicsSettingsPanel) : PhysicsUIBase(panel) {
  /**
   * These three parts are declared before init, so they already exist when createContent and the
   * listener wiring use them.
   */
  private val settings = PhysicsPresetController(panel)
  private val inputList = PhysicsInputList(panel)
  private val toolbar = PhysicsToolbar(panel)

  init {
    setContent(createContent())
    // Settings events are not sent back to the settings controller, which raised them.
    settings.setEventListener { event, data ->
      inputList.dispatchEvent(event, data)
      toolbar.dispatchEvent(event, data)
    }
  }

  override fun dispatchEvent(event: EventType, data: Any?) {
    settings.dispatchEvent(event, data)
    inputList.dispatchEvent(event, data)
    toolbar.dispatchEvent(event, data)
  }

  override fun createContent(): CWidget {
    val scrollPane = JScrollPane()
    scrollPane.setViewportView(createLayout().jComponent)
    val toolbarComponent = toolbar.widget().jComponent
    val splitPane = JSplitPane(JSplitPane.VERTICAL_SPLIT)
    splitPane.setTopComponent(scrollPane)
    splitPane.setBottomComponent(toolbarComponent)
    // A 10x10 minimum on both sides lets Swing move the divider almost to either edge.
    splitPane.getTopComponent().setMinimumSize(Dimension(10, 10))
    splitPane.getBottomComponent().setMinimumSize(Dimension(10, 10))
    splitPane.setBorder(BorderFactory.createTitledBorder(Messages.instance.translate("CUB3-1510")))
    // Japanese locales, and any setup without this flag, get the 380 default split height; all
    // others get 400.
    if (ResourceUtils.instance.isJapanese || !ResourceUtils.instance.isMacFlagN) {
      PropertyStore.factory("ViewerPhysicsUI", "PhysicsModel_splitPane", splitPane, defaultSplitHeight)
    } else {
      PropertyStore.factory("ViewerPhysicsUI", "PhysicsModel_splitPane", splitPane, alternateSplitHeight)
    }

    return CSwingComponent(splitPane)
  }

  fun refresh() {
    // Only the input list is refreshed; the settings and toolbar are left as they are.
    inputList.refresh()
  }

  private fun createLayout(): CWidget {
    val box = CVBox()
    // Preferred size is 350 by 250, and the spacers put 4 pixels above the settings and 8 pixels
    // between the settings and the list.
    box.setPrefHeight(250)
    box.setPrefWidth(350)
    box.unaryPlus(CSpacer(4))
    box.unaryPlus(settings.widget())
    box.unaryPlus(CSpacer(8))
    box.unaryPlus(inputList.widget())
    // The input list takes any extra vertical space, so the settings part keeps its preferred
    // height.
    box.setVgrow(inputList.widget(), FillPolicy.ALWAYS)
    return box
  }

  companion object {
    private var defaultSplitHeight = 380
    private var alternateSplitHeight = 400
  }
}
