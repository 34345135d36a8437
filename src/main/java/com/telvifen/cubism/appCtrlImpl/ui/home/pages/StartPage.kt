package com.telvifen.cubism.appCtrlImpl.ui.home.pages

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.home.HomeCategories
import com.telvifen.cubism.appCtrlImpl.ui.home.HomeDialog
import com.telvifen.cubism.web.NoticeData
import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CButton
import com.telvifen.util.UUConfig
import java.io.File

/**
 * “ファイル”カテゴリ: a new model, a file to open, and the files used recently (newest first);
 * each closes the home dialog.
 */
class StartPage(appCtrl: CEAppCtrl) : HomePage(appCtrl) {

    /**
     * section defaults to category, so this override also settles the page's section.
     */
    override val category: HomeCategories.Category
        get() = HomeCategories.Category.FILE_MANAGEMENT

    /** The category's own name (the page's message text is not known). */
    override val title: String
        get() = HomeCategories.Category.FILE_MANAGEMENT.label

    override val icon: CIcon
        get() = HomePage.startIcon()

    override fun loadLayout(notice: NoticeData.Notice) {
        val box = container()
        box.setBorder(CEmptyBorder(CInsets(10)))
        box.add(CHBox(
            CButton("CMD_NEW") { run { appCtrl.actionPerformed("CMD_NEW") } },
            CButton("CMD_OPEN") { run { appCtrl.actionPerformed("CMD_OPEN") } }
        ))
        // The recent files as the main frame keeps them: "path\tname" lines, the newest last.
        val lines = (UUConfig.get<Any?>(RECENT_FILES_KEY, "") as? String).orEmpty().split("\n").filter { it.isNotBlank() }
        // The list is stored newest last and shown newest first.
        for (line in lines.reversed()) {
            val path = line.substringBefore("\t")
            val file = File(path)
            // Files no longer on disk are not offered.
            if (!file.exists()) continue
            // A line with no tab is a path alone: the whole line is the path, and the file's own
            // name is shown.
            val name = line.substringAfter("\t", file.name)
            box.add(CButton("$name  ($path)") { run { appCtrl.command_open(file) } })
        }
    }

    /** Runs [action] after closing the home dialog. */
    private fun run(action: () -> Unit) {
        // The dialog is closed before the action runs.
        HomeDialog.close()
        action()
    }

    companion object {
        /**
         * This is the main frame's setting. The list is read here, never written.
         */
        private const val RECENT_FILES_KEY = "cemainframectrl.MenuBar.Menu.File.RecentFileList"
    }
}
