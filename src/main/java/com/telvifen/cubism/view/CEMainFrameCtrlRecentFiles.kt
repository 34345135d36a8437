/*
 * Appends one recent-file history menu item per list entry, in list order; each entry holds
 * display text, a path string and the file.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.menu.CMenuItem
import java.io.File

internal class CEMainFrameCtrlRecentFiles(
    private val list: ArrayList<Triple<String, String, File>>,
    private val ctrl: CEMainFrameCtrl,
) : () -> Unit {
    fun addRecentFileItems() {
        list.forEach { file ->
            val item = when {
                // When this setting is on, the path joins the text in brackets, e.g. "model
                // [/work]"; otherwise the path becomes the tooltip.
                AppSetting.file.isShowPathInRecentFiles() -> CMenuItem(
                    text = "${file.first}    [${file.second}]",
                    action = OpenFileAction(ctrl, file)
                )
                else -> CMenuItem(file.first).apply {
                    toolTipText = file.second
                    addOnAction(OpenFileActionAlt(ctrl, file))
                }
            }
            ctrl.menuFileRecentFileHistory.add(item)
        }
    }

    override fun invoke() = addRecentFileItems()
}
