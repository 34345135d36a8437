/*
 * Builds the file settings page: two numeric limits, a button that calls
 * AnimationController.reset, three recent-file and saving checkboxes, and a button that clears the
 * recent-file list after the user confirms. The current values are captured at construction. Each
 * control writes its change straight into AppSetting, so edits apply immediately, and
 * revertSettings restores the captured values. Whether the numeric controls and the reset button
 * are enabled depends on ViewStateGate at the moment the general section is built.
 */
package com.telvifen.cubism.appCtrlImpl.ui.display

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.AnimationController
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import com.telvifen.util.UUOption

class FileSettingsPage(appCtrl: CEAppCtrl) : BaseSettingsPanel(appCtrl) {
  private val titleText: String = Messages.instance.translate("CUBI-0546")
  // Values captured when the page is created, restored by revertSettings
  private val recentFileCount: Int = AppSetting.FileSetting.recentFileLimit
  private val undoHistoryLimit: Int = AppSetting.FileSetting.backupCount
  private val showRecentFileList: Boolean = AppSetting.file.showRecentFileList
  private val autoSaveEnabled: Boolean = AppSetting.file.autoSaveEnabled
  private val compressFiles: Boolean = AppSetting.file.compressFiles

  override val pageTitle: String
    get() = titleText

  override fun buildPage() {
    buildGeneralSection()
    buildFileListSection()
  }

  override fun revertSettings() {
    AppSetting.FileSetting.recentFileLimit = recentFileCount
    AppSetting.FileSetting.backupCount = undoHistoryLimit
    AppSetting.file.showRecentFileList = showRecentFileList
    AppSetting.file.autoSaveEnabled = autoSaveEnabled
    AppSetting.file.compressFiles = compressFiles
  }

  private fun buildGeneralSection() {
    // The gate is read once, during building. When it is blocked, both labels, both number fields,
    // the description label and the reset button are created disabled.
    val enabled = !ViewStateGate.isBlocked()
    val label = CLabel(Messages.instance.translate("CUB3-1968"))
    label.setEnabled(enabled)
    val label1 = CLabel(Messages.instance.translate("CUB3-1969"))
    label1.setEnabled(enabled)
    // The min and max bounds are passed to the field. The callback stores each new value in the
    // live setting at once, so entering 30 sets recentFileLimit to 30.
    val box = numberField(value = recentFileCount, enabled = enabled, min = 1, max = 120) {
      AppSetting.FileSetting.recentFileLimit = it.value
    }
    val box1 = numberField(value = undoHistoryLimit, enabled = enabled, min = 1, max = 8000) {
      AppSetting.FileSetting.backupCount = it.value
    }
    var s: String = Messages.instance.translate("CUBI-0647")
    if (!enabled) {
      s += Messages.instance.translate("CUB3-1841")
    }
    val box2 = contentContainer()
    val label2 = CLabel(s)
    label2.setEnabled(enabled)
    box2.apply { +label2 }
    val box4 = CVBox().apply {
      setMargin(defaultMargin())
    }
    val widgets = arrayOf<CWidget>(label, box, label1, box1)
    box4.apply {
      +grid(2, 2, 20, widgets)
      +actionButton(Messages.instance.translate("CUBI-0417"), enabled, false) {
        AnimationController.reset(appCtrl)
      }
    }
    box2.apply { +box4 }
  }

  private fun buildFileListSection() {
    val container = contentContainer() as CContainer
    val box = section(Messages.instance.translate("CUB3-3442"))
    box.apply {
      +checkBox(Messages.instance.translate("CUB3-3396"), showRecentFileList) {
        // The handler flips the stored setting instead of reading the checkbox. It then rebuilds
        // the main frame's recent-file list so the change is visible.
        AppSetting.file.showRecentFileList = !AppSetting.file.showRecentFileList
        appCtrl.mainFrameCtrl.updateFileRecentFileList()
      }
      val box2 = checkBox(Messages.instance.translate("CUB3-3443"), autoSaveEnabled) {
        AppSetting.file.autoSaveEnabled = !AppSetting.file.autoSaveEnabled
      }
      // Widens this checkbox by 25 beyond its own preferred width.
      box2.setPrefWidth(box2.prefWidth + 25)
      +box2
      +checkBox(Messages.instance.translate("CUB3-3253"), compressFiles) {
        AppSetting.file.compressFiles = !AppSetting.file.compressFiles
      }
      +actionButton(Messages.instance.translate("CUB3-3750"), isDefault = false) {
        // The prompt is two translated messages joined by a blank line. The list is cleared only
        // when the user answers yes.
        var s: String = Messages.instance.translate("CUB3-3966")
        val s2 = "$s\n\n"
        s = s2 + Messages.instance.translate("CUB3-3333")
        if (UUOption.instance.confirmYesNo(s)) {
          appCtrl.mainFrameCtrl.clearRecentFileList()
        }
      }
    }
    container.add(box)
  }
}
