/*
 * Builds the workspace settings page: a tab-switching option, inspector and deformer checkboxes,
 * and an icon background color control. The current values are captured at construction. Each
 * control writes straight into AppSetting, then refreshes the inspector selection, a palette or
 * the project as that setting needs. revertSettings restores every captured value and then
 * refreshes the inspector selection, both palettes and the project.
 */
package com.telvifen.cubism.appCtrlImpl.ui.display

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.type.CColor
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.event.AdjustableValue
import com.telvifen.util.UiThreads

class WorkspaceSettingsPage(appCtrl: CEAppCtrl) : BaseSettingsPanel(appCtrl) {
  private val titleText: String = Messages.instance.translate("CUB3-0872")
  // Values captured when the page is created, restored by revertSettings
  private val changeWorkspaceOnTabChange: Boolean = AppSetting.gui.tab.changeWorkspaceWhenChangedTab
  private val enableInspectorLocking: Boolean = AppSetting.gui.inspector.enableInspectorLocking
  private val showPartNameOfDeformer: Boolean = AppSetting.deformer.showPartNameOfDeformer
  private val syncDeformerPaletteColor: Boolean = AppSetting.deformer.syncDeformerPaletteColor
  /**
   * The color is cloned so the snapshot is a separate object from the live setting. revertSettings
   * assigns this object back.
   */
  private val iconBackgroundColor: CColor = AppSetting.gui.iconBackgroundColor.clone() as CColor

  override val pageTitle: String
    get() = titleText

  override fun buildPage() {
    buildWorkspaceSection()
    buildInspectorSection()
  }

  override fun revertSettings() {
    AppSetting.gui.tab.changeWorkspaceWhenChangedTab = changeWorkspaceOnTabChange
    AppSetting.gui.inspector.enableInspectorLocking = enableInspectorLocking
    AppSetting.deformer.showPartNameOfDeformer = showPartNameOfDeformer
    AppSetting.deformer.syncDeformerPaletteColor = syncDeformerPaletteColor
    AppSetting.gui.iconBackgroundColor = iconBackgroundColor
    // The refreshes run only after every value is restored, so each view reads the reverted
    // settings. All four are refreshed no matter which settings changed.
    val completePack = appCtrl.completePack
    completePack.selectionForInspector.refresh()
    completePack.updateDeformerPalette(true)
    completePack.updatePartPalette(true)
    completePack.updateProject()
  }

  private fun buildWorkspaceSection() {
    val container = contentContainer() as CContainer
    val box = section(Messages.instance.translate("CUB3-3151"))
    box.apply {
      +checkBox(Messages.instance.translate("CUB3-1545"), changeWorkspaceOnTabChange) {
        AppSetting.gui.tab.changeWorkspaceWhenChangedTab = !AppSetting.gui.tab.changeWorkspaceWhenChangedTab
      }
    }
    container.add(box)
  }

  private fun buildInspectorSection() {
    val container = contentContainer() as CContainer
    val box = section(Messages.instance.translate("CUB3-3170"))
    box.apply {
      +checkBox(Messages.instance.translate("CUB3-1939"), enableInspectorLocking) {
        // The handler toggles the stored flag rather than reading the checkbox, then refreshes the
        // inspector selection so the new setting shows.
        AppSetting.gui.inspector.enableInspectorLocking = !AppSetting.gui.inspector.enableInspectorLocking
        appCtrl.completePack.selectionForInspector.refresh()
      }
      +checkBox(Messages.instance.translate("CUB3-3668"), showPartNameOfDeformer) {
        AppSetting.deformer.showPartNameOfDeformer = !AppSetting.deformer.showPartNameOfDeformer
        appCtrl.completePack.selectionForInspector.refresh()
      }
      +checkBox(Messages.instance.translate("CUB3-3395"), syncDeformerPaletteColor) {
        AppSetting.deformer.syncDeformerPaletteColor = !AppSetting.deformer.syncDeformerPaletteColor
        // Here updateDeformerPalette is called without the true argument that revert and the color
        // refresh pass.
        appCtrl.completePack.updateDeformerPalette()
      }
      val widgets = arrayOf<CWidget>(
        CLabel(Messages.instance.translate("CUB3-3465")),
        colorField(
          Messages.instance.translate("COR3-0249"),
          iconBackgroundColor,
          onColorChanged = { y: AdjustableValue<CColor> ->
            AppSetting.gui.iconBackgroundColor = y.minValue
            refreshProjectAfterDelay()
          },
          onTextChanged = { y: AdjustableValue<String> ->
            CColor.parse(y.minValue)?.let {
              // Text for which CColor.parse returns null is ignored and the setting stays
              // unchanged. A parsed color is stored and triggers the same deferred refresh as the
              // picker.
              AppSetting.gui.iconBackgroundColor = it
              refreshProjectAfterDelay()
            }
          },
        ),
      )
      +grid(1, widgets.size, 20, widgets)
    }
    container.add(box)
  }

  private fun refreshProjectAfterDelay() {
    // The refresh is deferred through invokeLaterAfter(250L). Nothing here cancels a pending call,
    // so each color edit schedules its own refresh.
    UiThreads.instance.invokeLaterAfter(250L) {
      val completePack = appCtrl.completePack
      completePack.updatePartPalette(true)
      completePack.updateDeformerPalette(true)
      appCtrl.completePack.updateProject()
    }
  }

  companion object
}
