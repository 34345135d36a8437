/*
 * Lets the user pick a template model file, from a filterable list of the template folder's files
 * or from a file dialog, then either loads it into a session or opens it as a model document. Both
 * paths go through choose, which shows a modal dialog and returns the browsed file if any, else
 * the list selection, or null when cancelled. Failures while loading or opening are printed and
 * reported with the file's path instead of being thrown on.
 */
package com.telvifen.cubism.doc.modeling.ui.template.chooser

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.ui.template.TemplateSession
import com.telvifen.cubism.doc.modeling.ui.template.chooser.config.TemplateDirectories
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.ModalDialog
import com.telvifen.util.UUOption
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel

/**
 * テンプレートの選択: a modal list of the templates in the template folder, filtered by a search
 * field, with a button to pick a model file anywhere else.
 */
class TemplateChooser(private val context: TemplateSession) {

    /** Returns true when a template was chosen and loaded into the session. */
    fun show(frame: CFrame): Boolean {
        // Null means the dialog was cancelled, reported as false.
        val file = choose(frame.jFrame) ?: return false
        return try {
            context.loadTemplate(file)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            UUOption.showError(file.path)
            false
        }
    }

    companion object {
        /**
         * Gives the companion object itself.
         */
        val instance get() = this

        /**
         * Loaded once, on the first dialog that needs it.
         */
        private val searchIcon: CIcon by lazy { HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Search_20x20_Default.png")) }

        /** Opens a chosen template as a model document, to look at or edit it. */
        fun show(ctrl: CEAppCtrl) {
            // the folder is read again, as applying a template does, so a template saved since shows
            TemplateCatalog.Cache.clear()
            val file = choose(ctrl.mainFrameCtrl.mainFrame.jFrame) ?: return
            try {
                val source = CModelSource.fromFile(file)
                // An empty model name falls back to the file name without its extension.
                ctrl.openModelDocument(source.name.ifEmpty { file.nameWithoutExtension }, source, file, true, null)
            } catch (e: Exception) {
                e.printStackTrace()
                UUOption.showError(file.path)
            }
        }

        private fun choose(owner: Window?): File? {
            // Used both for list names and as the file dialog's start folder.
            val root = TemplateDirectories.primaryDir()
            // Cached; only the companion show clears the cache first, so the session path lists
            // what was read before.
            val entries = TemplateCatalog.entries()
            val model = DefaultListModel<File>()
            val list = JList(model)
            list.selectionMode = ListSelectionModel.SINGLE_SELECTION
            list.cellRenderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(l: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                    // Rows show the path relative to the folder without extension instead of the
                    // full file path.
                    val text = (value as? File)?.let { displayName(root, it) } ?: value
                    return super.getListCellRendererComponent(l, text, index, isSelected, cellHasFocus)
                }
            }

            fun fill(filter: String) {
                model.clear()
                // Case-insensitive substring match on the shown name, e.g. filter "face" keeps
                // "Hair/FaceA"; a blank filter keeps all.
                entries.filter { filter.isBlank() || displayName(root, it).contains(filter, true) }.forEach { model.addElement(it) }
                // The first match is selected so the dialog can be confirmed at once.
                if (!model.isEmpty) list.selectedIndex = 0
            }
            fill("")

            val dialog = ModalDialog(owner, Messages.translate("CUB3-3918"))
            var picked: File? = null
            // The check given to the dialog holds only with a browsed file or a list selection, so
            // an empty filtered list needs the browse button.
            dialog.setValidator { picked != null || list.selectedValue != null }

            // Each change of the search text refills the list.
            val search = SearchFieldFactory.create(searchIcon) { fill(it.newValue) }
            val browse = JButton("...").apply {
                addActionListener {
                    // With no template folder the file dialog opens in its default folder.
                    val chooser = JFileChooser(if (root.isDirectory) root else null)
                    chooser.fileFilter = AppContext.modelFileFilter()
                    if (chooser.showOpenDialog(dialog.jWindow) == JFileChooser.APPROVE_OPTION) {
                        // Set before confirming, so the browsed file wins over the list selection.
                        picked = chooser.selectedFile
                        dialog.confirm()
                    }
                }
            }
            list.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // A double click on a row confirms that selection.
                    if (e.clickCount == 2 && list.selectedValue != null) dialog.confirm()
                }
            })

            val panel = JPanel(BorderLayout(4, 4)).apply {
                add(JPanel(BorderLayout(4, 0)).apply {
                    add(search.jComponent, BorderLayout.CENTER)
                    add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { add(browse) }, BorderLayout.EAST)
                }, BorderLayout.NORTH)
                add(JScrollPane(list), BorderLayout.CENTER)
            }
            dialog.setContent(CSwingComponent(panel))
            dialog.setSize(520, 420)
            // A cancelled dialog returns null.
            if (!dialog.showModal()) return null
            return picked ?: list.selectedValue
        }

        /**
         * A file outside the root keeps its whole path; "Body/Base.model" under the root shows as
         * "Body/Base".
         */
        private fun displayName(root: File, file: File): String =
            file.relativeToOrSelf(root).path.removeSuffix("." + file.extension)
    }
}
