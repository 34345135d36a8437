/*
 * Builds the template palette: a toolbar, a scrollable list of rows mirroring the template folder,
 * and a button whose dialog creates a new template. reload clears templateBox and rebuilds it from
 * disk by walking subfolders recursively. Subfolders become group rows and matching files become
 * template rows nested under them. Reload runs at the end of layout building, from the refresh
 * button, after dropped files are handled, and whenever AnimationTemplateManager reports a change.
 * Drag-and-drop accepts only existing legacy-extension files or directories and hands them to the
 * manager on the UI thread. messageLabel is shared between the naming dialog and isValidFileName.
 */
package com.telvifen.cubism.view.palette.template

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.template.animation.AnimationTemplateManager
import com.telvifen.cubism.view.palette.template.ui.TemplateGroupRowWidget
import com.telvifen.cubism.view.palette.template.ui.TemplateRowWidget
import com.telvifen.type.CInsets
import com.telvifen.type.CPoint
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CAbstractPane
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.filedrop.dragFiles
import com.telvifen.ui.event.filedrop.dropFiles
import com.telvifen.ui.event.filedrop.dropTreeNodes
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.ChooserFileFilter
import com.telvifen.ui.window.FileChooser
import com.telvifen.ui.window.FileSelectionMode
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.util.Locale
import java.util.regex.Pattern
import javax.swing.ScrollPaneConstants

class TemplatePaletteView(private val completePack: CECompletePack) {

    private val rootBox: CVBox = CVBox()
    /**
     * Holds only the folder rows; reload empties and refills it, while the toolbars in rootBox
     * stay in place.
     */
    private val templateBox: CVBox
    /**
     * The same label instance is added to each new naming dialog, so the text isValidFileName last
     * set appears in whichever dialog is open.
     */
    val messageLabel = CLabel()

    val rootWidget: CWidget
        get() = rootBox

    init {
        templateBox = CVBox()
        templateBox.setBackgroundColor(PaletteResources.backgroundColor)
        templateBox.setMargin(CInsets(4, 4, 4, 4))
        // templateBox must be configured first because buildLayout wraps it in the scroll pane and
        // ends by calling reload.
        buildLayout()

        rootBox.setDropTargetListener(object : DropTargetAdapter() {
            override fun dragEnter(ev: DropTargetDragEvent) {
                val files = dragFiles(ev)
                // One failing entry rejects the whole drag: a folder dropped together with a text
                // file is refused, and so is a drag with no file list.
                if (files == null || !files.all { it.exists() && (it.extension == AppContext.factory.legacyTemplateExtension() || it.isDirectory) }) {
                    // 拒否
                    ev.rejectDrag()
                    return
                }
            }

            override fun drop(e: DropTargetDropEvent) {
                val files = dropFiles(e)
                val dropNodes = dropTreeNodes(e)

                // Deferred so the drop callback returns before templates are loaded or any warning
                // dialog opens.
                UiThreads.invokeLater { convertDroppedFiles(files, dropNodes) }
            }
        })

        // A plain property assignment, so the view constructed most recently is the one that
        // receives the change notifications.
        AnimationTemplateManager.onTemplateChanged = { reload() }
    }

    private fun buildLayout() {
        // Clearing first lets buildLayout run again without stacking duplicate toolbars.
        rootBox.removeAll()
        run {
            // カスタムツールバー
            val hBox = CHBox()
            // The spacer grows to take up all free width, pushing the icon buttons that follow it
            // to the right edge.
            CSpacer().also { spacer ->
                hBox.setHgrow(spacer, FillPolicy.ALWAYS)
                hBox.unaryPlus(spacer)
            }

            // 開くアイコン
            CIconButton(PaletteResources.openFolderIcon).also { button2 ->
                button2.setToolTipText(Messages.translate("CUBI-1101"))
                button2.addOnAction { AnimationTemplateManager.openTemplateDir() }
                hBox.unaryPlus(button2)
            }

            // 更新アイコン
            CIconButton(PaletteResources.refreshIcon).also { button1 ->
                button1.setToolTipText(Messages.translate("CUB3-1329"))
                button1.addOnAction { reload() }
                hBox.unaryPlus(button1)
            }
            // その他アイコン
            CIconButton(PaletteResources.menuIcon).also { iButton ->
                iButton.setToolTipText(Messages.translate("CUB3-1123"))

                val menu = ContextMenu()
                val importItem = CDlgMenuItem(Messages.translate("CUB3-1372"))
                importItem.addOnAction {
                    val fc = FileChooser.createOpenChooser()
                    fc.setMode(FileSelectionMode.FILES_AND_DIRECTORIES)
                    fc.setFilters(arrayOf<ChooserFileFilter>(AppContext.factory.templateImportFilter()))
                    fc.setFileFilter(AppContext.factory.templateImportFilter())
                    val file = fc.show()
                    // Whatever fc.show returns is passed to importTemplates without a check in
                    // this method.
                    AnimationTemplateManager.importTemplates(file)
                }
                menu.addMenuItem(importItem)

                iButton.addOnAction {
                    val buttonW = iButton.jButton.preferredSize?.width ?: 0
                    val menuW = menu.popup.preferredSize?.width ?: 0

                    val iButtonPos = iButton.locationOnScreen!!
                    // The menu opens beside the button unless the edge check fails with menuW +
                    // buttonW in the inset's second slot. Example: buttonW 24 and menuW 150 give
                    // offset (-126, 30), shifting the menu left and below. Otherwise it uses (30,
                    // 0).
                    val offset: CPoint = if (GuiUtils.isNearScreenEdge(iButtonPos, GuiUtils.Insets2(0, menuW + buttonW, 0, 0))) {
                        CPoint(-menuW + buttonW, 30)
                    } else {
                        CPoint(30, 0)
                    }
                    menu.show(iButton, offset.x, offset.y)
                }
                hBox.unaryPlus(iButton)
            }
            rootBox.unaryPlus(hBox)
        }

        run {
            // スクロールペイン
            val scrollPane = CScrollPane(templateBox)
            // Rows are never scrolled sideways, so they must fit the palette width. The vertical
            // bar stays visible so the width does not jump when the list grows.
            scrollPane.jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS)
            scrollPane.jScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
            rootBox.setVgrow(scrollPane, FillPolicy.ALWAYS)
            rootBox.unaryPlus(scrollPane)
        }

        run {
            // 生成アイコン付きボタン
            val addHBox = CHBox()
            CSpacer().also { spacer ->
                addHBox.setHgrow(spacer, FillPolicy.ALWAYS)
                addHBox.unaryPlus(spacer)
            }
            CIconButton(PaletteResources.newIcon).also { button ->
                button.setToolTipText(Messages.translate("CUB3-1330"))
                button.addOnAction {
                    val dlg = OkCancelDialog(Messages.translate("CORE-0274"))
                    dlg.isAlwaysOnTop = true
                    // Preset name is "template". selectAll lets the first keystroke replace it.
                    val nameTf = CTextField("template")
                    CVBox().also { vBox ->
                        CSpacer().also { spacer -> spacer.setPrefHeight(20); vBox.unaryPlus(spacer) }
                        CHBox().also { hBox ->
                            CSpacer().also { spacer -> hBox.unaryPlus(spacer) }
                            CLabel(Messages.translate("CUBI-0753")).also { label ->
                                label.setPrefWidth(100)
                                hBox.unaryPlus(label)
                            }
                            nameTf.jTextField.selectAll()
                            nameTf.setPrefSize(CSize(150, 20))
                            hBox.unaryPlus(nameTf)
                            vBox.unaryPlus(hBox)
                        }
                        messageLabel.setTextColor(PaletteResources.foregroundColor)
                        messageLabel.setMargin(CInsets(10, 10, 5, 0))
                        vBox.unaryPlus(messageLabel)
                        dlg.setContent(vBox)
                    }

                    // Confirm and enable-check share the same text field. The check also receives
                    // this view, which is how the dialog can reach isValidFileName and
                    // messageLabel.
                    dlg.setOnConfirm(CreateTemplateAction(nameTf))
                    dlg.setEnabledCheck(ValidateTemplateNameAction(this, nameTf))

                    dlg.setSize(CSize(300, 150))
                    GuiUtils.bringWindowsToFront(dlg)
                    // Placement comes from bounds stored under this key, so the dialog reopens
                    // where it was last shown.
                    WindowShowHelper.showAtBounds(dlg, BoundsKeyManager.BoundsKey.InternalCtrl_TemplatePalette)
                }

                addHBox.unaryPlus(button)
            }
            rootBox.unaryPlus(addHBox)
        }
        reload()
    }

    fun isValidFileName(s: String): Boolean {
        // Compiled with COMMENTS, so whitespace and text after # are ignored. The pattern rejects
        // CON, PRN, AUX, NUL, COM1-9 and LPT1-9 with or without an extension. It also rejects
        // <>:"/\|?* and control characters, and requires a final character that is neither a space
        // nor a dot. Examples: "tmpl" matches, "CON.txt" and "a." fail, and "" fails because the
        // last class needs one character.
        val regex = "# Match a valid Windows filename (unspecified file system).          \n" + "^                                # Anchor to start of string.        \n" + "(?!                              # Assert filename is not: CON, PRN, \n" + "  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n" + "    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n" + "    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n" + "  )                              # LPT6, LPT7, LPT8, and LPT9...     \n" + "  (?:\\.[^.]*)?                  # followed by optional extension    \n" + "  $                              # and end of string                 \n" + ")                                # End negative lookahead assertion. \n" + "[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n" + "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n" + "$                                # Anchor to end of string.            "

        // Case-insensitive with Unicode case folding, so "con" and "Lpt3" are rejected like their
        // upper-case forms.
        val pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE or Pattern.COMMENTS or Pattern.UNICODE_CASE)
        val matcher = pattern.matcher(s)
        val matcheValue = matcher.matches()

        val parent = AnimationTemplateManager.templateDir
        var msg = ""
        if (!matcheValue) {
            msg = Messages.translate("CUB3-1331")
        }
        // A valid name sets an empty message, clearing any error shown for an earlier input.
        messageLabel.setText(msg)

        return matcheValue
    }

    /**
     * パレット内のコンテンツを更新する。
     */
    fun reload() {
        templateBox.removeAll()
        val templateDir = AnimationTemplateManager.templateDir
        addFolderContents(templateDir, null)
        // Rows were added after layout, so revalidate is needed for the box to measure and show
        // them.
        templateBox.revalidate()
    }

    private fun convertDroppedFiles(files: List<File>?, dropNodes: List<Any>?) {
        // With no file list, neither loading nor reload happens.
        if (files != null) {
            for (file in files) {
                if (!file.exists()) {
                    UUOption.showWarningOnFrame(Messages.translate("CUB3-0005"))
                } else {
                    // Lowercased before comparing, so "X.CTMP" and "x.ctmp" take the same branch.
                    val extension = file.extension.lowercase(Locale.getDefault())
                    if (extension == AppContext.factory.legacyTemplateExtension()) {
                        AnimationTemplateManager.loadTemplate(file)
                    } else if (file.isDirectory) {
                        AnimationTemplateManager.importTemplates(file)
                    } else {
                        UUOption.showInformationOnFrame(Messages.translate("CUB3-1371"))
                    }
                }
            }

            // One reload after the whole batch instead of one per file.
            reload()
            AppLogger.debug("finished conversion of ctmp to ctmp3.")
        }
    }

    private fun addWidget(toAdd: CAbstractPane, parent: CAbstractPane?) {
        // A non-null parent is a group row's child widget. Casting it to CContainer lets nested
        // templates sit inside their group, while top-level rows go into templateBox.
        if (parent != null) {
            (parent as CContainer).add(toAdd)
        } else {
            templateBox.add(toAdd)
        }
    }

    /**
     * 指定したフォルダ内のファイルをすべて取り出し、対応する処理を行う。
     *
     * @param folder フォルダ
     */
    private fun addFolderContents(folder: File, parent: CAbstractPane?) {
        // listFiles returns null if the folder is missing or unreadable; in that case nothing is
        // added.
        val files = folder.listFiles() ?: return
        // Sorting by FileNameComparator makes the row order independent of the order listFiles
        // returns.
        for (file: File in files.sortedWith(FileNameComparator())) {
            if (file.isDirectory) {
                TemplateGroupRowWidget(file).also {
                    addWidget(it, parent)
                    // Recursion follows the folder depth: each subfolder's contents are added
                    // under its own group row.
                    addFolderContents(file, it.childWidget)
                }
            }
            // Files with any other extension are skipped, so the palette shows only template files
            // and folders.
            if (file.extension.lowercase(Locale.getDefault()) == AppContext.factory.templateExtension()) {
                addWidget(TemplateRowWidget(file), parent)
            }
        }
    }
}
