/*
 * Gathers the physics viewer's small dialogs: a rename prompt, a deletion hint and an invalid
 * vertex warning, plus the naming helper the rename prompt uses. The rename flow derives a free
 * default name through uniqueNameFor, builds a modal OK/Cancel dialog and returns the typed text
 * only when OK was pressed.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import app.text.Messages
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.swingImpl.PrefSizeTextField
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.UUOption
import java.awt.Dialog
import javax.swing.JComponent

object PhysicsDialogUtil {
    /**
     * Returns the object itself, so callers can write PhysicsDialogUtil.instance.
     */
    val instance get() = this

    private val duplicateSuffixRegex = Regex("\\(\\d+\\)$")
    private val parenthesesRegex = Regex("[()]")

    /**
     * With null data the check yields null, so makeUniqueName skips the base name and returns the
     * first generated one, e.g. "Hair" becomes "Hair(2)".
     */
    fun uniqueNameFor(baseName: String, data: PhysicsData?): String {
        return makeUniqueName(baseName) { data?.isNameUsed(it) }
    }

    // Increments a trailing "(n)" suffix until the name is no longer reported as used.
    fun makeUniqueName(baseName: String, isUsed: (String) -> Boolean?): String {
        // Only an explicit false keeps the base name, so null counts as used here, while in the
        // loop below null counts as free.
        if (isUsed(baseName) == false) {
            return baseName
        }

        // Example: "Arm(3)" gives namePart "Arm" and start 3, so "Arm(4)" is tried first; a name
        // without a suffix starts at 1 and tries "Arm(2)". Digits too large for Int fall back to
        // 1.
        val existingIndex = duplicateSuffixRegex.find(baseName)?.value ?: "(1)"
        val namePart = duplicateSuffixRegex.replace(baseName, "")
        val startIndex = existingIndex
            .replace(parenthesesRegex, "")
            .toIntOrNull() ?: 1

        var candidateIndex = startIndex

        while (true) {
            candidateIndex += 1
            val generatedName = "$namePart($candidateIndex)"
            if (isUsed(generatedName) != true) {
                return generatedName
            }
        }
    }

    fun showRenameDialog(
        title: String,
        message: String,
        initialName: String?,
        data: PhysicsData,
        parent: JComponent?
    ): String? {
        // Only the confirm handler assigns this, so cancelling leaves the result null.
        var inputNameText: String? = null

        // The default text is message passed through uniqueNameFor, so a taken name gets a
        // numbered suffix.
        val resolvedInitialName = uniqueNameFor(message, data)
        val text = CTextField(resolvedInitialName).also {
            it.setPrefWidth(PhysicsDialogSupport.renameFieldWidth)
            it.setText(resolvedInitialName)
            // Selecting all text on focus lets typing replace the default; the cast assumes the
            // underlying Swing component is a PrefSizeTextField.
            it.setOnFocusGained { event ->
                if (it.getText().isNotEmpty()) {
                    (event.event.component as PrefSizeTextField).selectAll()
                }
            }
        }

        val dialog = OkCancelDialog(title)
        dialog.setSize(PhysicsDialogSupport.renameDialogWidth, PhysicsDialogSupport.renameDialogHeight)
        dialog.dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
        dialog.dialog.setLocationRelativeTo(parent)

        val panel = CHBox()
        panel.setMargin(CInsets(8, 8, 0, 8))

        val inputPanel = CVBox()

        inputPanel.unaryPlus(
            CHBox().apply {
                unaryPlus(CLabel(Messages.instance.translate("CUB3-1486")))
                unaryPlus(CSpacer(8, 0))
                unaryPlus(text)
            }
        )

        panel.unaryPlus(inputPanel)

        dialog.setContent(panel)
        dialog.setOnConfirm {
            inputNameText = text.getText()
            dialog.dispose()
        }
        dialog.setOnCancel {
            dialog.dispose()
        }
        // OK stays disabled for blank text or for a name that data.isDuplicate flags, with
        // initialName also passed to that check.
        dialog.setEnabledCheck {
            text.getText().isNotBlank() && !data.isDuplicate(text.getText(), initialName)
        }
        WindowShowHelper.showAtBounds(dialog, BoundsKeyManager.ViewerPhysicsUiUtil_Rename)

        return inputNameText
    }

    fun showDeleteDialog() {
        UUOption.showHintOnce(
            Messages.instance.translate("CUB3-3376")
                    + Messages.instance.translate("CUB3-3377"),
            Messages.instance.translate("CUBI-0003"),
            "com.telvifen.cubism.doc.modeling.ui.viewer.physics.ViewerPhysicsUI_PendulumSetting.btnRemove",
            false
        )
    }

    /**
     * Warns that an output of a physics setting points at a pendulum vertex that does not exist
     * (see [com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSourceSet.containInvalidVertexIndex]).
     */
    fun showInvalidVertexIndexWarning() {
        UUOption.showWarningOnFrame("A physics output refers to a pendulum vertex that does not exist.")
    }
}
