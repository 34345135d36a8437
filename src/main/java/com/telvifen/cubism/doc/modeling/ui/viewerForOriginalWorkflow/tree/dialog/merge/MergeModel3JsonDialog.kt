/*
 * Modal dialog that collects two folder paths in text fields. `showDialog` blocks until the dialog
 * closes. OK is allowed only while both fields are non-blank, and it sets `accepted`. After the
 * dialog returns, the caller checks `isAccepted` and reads the two folders.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.tree.dialog.merge

import app.text.Messages
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.FileChooser
import com.telvifen.ui.window.ModalDialog
import java.io.File

/**
 * model3.json にモーションを加えるための2つのフォルダ (model3.json のフォルダと motion3.json のフォルダ) を選ぶ。
 */
class MergeModel3JsonDialog {
    private val model3Field = CTextField()

    private val motion3Field = CTextField()

    private var accepted = false

    /** モーダルで開き、閉じるまで戻らない */
    fun showDialog(owner: CWindow?, boundsKey: BoundsKeyManager.BoundsKey) {
        // Reset on each show, so a cancelled second opening does not report an earlier OK.
        accepted = false
        val dialog = ModalDialog(owner?.jWindow, Messages.translate("CUB3-1776"))
        dialog.addWidget(CVBox().apply {
            setMarginInt(10)
            +folderRow("model3.json", model3Field, owner)
            +folderRow("motion3.json", motion3Field, owner)
        })
        // Whitespace-only text counts as blank and keeps OK from completing.
        dialog.setValidator { model3Field.getText().isNotBlank() && motion3Field.getText().isNotBlank() }
        dialog.setOkHandler { accepted = true }
        dialog.open(owner?.jWindow, boundsKey)
    }

    private fun folderRow(label: String, field: CTextField, owner: CWindow?) = CHBox().apply {
        +CLabel(label).apply { setPrefWidth(100) }
        setHgrow(field, FillPolicy.ALWAYS)
        +field
        +CButton("...").apply {
            addOnAction {
                val chooser = FileChooser.directoryChooser()
                // The chooser starts at the folder already typed, or with no start directory when
                // the field is blank.
                chooser.setCurrentDirectory(field.getText().takeIf { it.isNotBlank() }?.let { File(it) })
                // If the chooser is cancelled, the field keeps its text.
                chooser.chooseDirectory(owner)?.let { field.setText(it.absolutePath) }
            }
        }
    }

    fun isAccepted(): Boolean = accepted

    /**
     * Built from the raw text with no existence check; relative text resolves against the working
     * directory.
     */
    fun getModel3Folder(): File = File(model3Field.getText())

    fun getMotion3Folder(): File = File(motion3Field.getText())
}
