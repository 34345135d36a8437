/*
 * Shows the update notice as a modal option dialog with two translated buttons and a checkbox for
 * not showing it again, then acts on the user's answer. A ticked checkbox marks the hint as
 * skipped, and CheckUpdateAction reads that mark before opening this dialog again. Choosing the
 * first button fires one of two commands chosen by a feature flag, and in either case then fires a
 * follow-up command.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.ui.control.CCheckBox
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUOption
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.UIManager

internal class UpdateNoticeDialog(val message: String, val ctrl: CEAppCtrl) : Function0<Unit> {

        override operator fun invoke() {
                // A fresh always-on-top frame serves as the owner, so the dialog is not buried
                // behind other windows.
                val parent = JFrame()
                parent.isAlwaysOnTop = true

                //  不要なダイアログを表示しない
                val checkBox =
                        CCheckBox(
                                Messages.instance.translate(
                                        "CORE-0349"
                                )
                        )
                checkBox.isSelected = false
                // Putting the checkbox's Swing component into the options array makes JOptionPane
                // show it beside the buttons. The two strings become the buttons at indices 0 and
                // 1, and the first is the default.
                var options =
                        arrayOf(
                                Messages.instance.translate(
                                        "CUBI-0354"
                                ),
                                Messages.instance.translate(
                                        "CUBI-1386"
                                ),
                                checkBox.jCheckBox
                        )
                // The result is the index of the chosen option: YES_OPTION (0) for the first
                // button, 1 for the second, or CLOSED_OPTION (-1) when the window is closed.
                var selected_option =
                        JOptionPane.showOptionDialog(
                                parent,
                                message,
                                AnimationController.instance.dialogTitle(),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.INFORMATION_MESSAGE,
                                UIManager.getIcon("OptionPane.informationIcon"),
                                options,
                                options[JOptionPane.YES_OPTION]
                        )

                //  不要なダイアログを表示しない
                if (checkBox.isSelected) {
                        UUOption.HintSkipStore.instance.setHintSkipped(
                                AnimationController.instance.hintKey(),
                                true
                        )
                }
                // Only the first button acts. The second button and closing the window do nothing
                // beyond saving the checkbox state.
                if (selected_option == JOptionPane.YES_OPTION) {
                        if (ResourceUtils.isFeatureEnabled) {
                                ctrl.actionPerformed(
                                        ActionIds.commands.commandWhenFeatureEnabled()
                                )
                        } else {
                                ctrl.actionPerformed(
                                        ActionIds.commands.commandWhenFeatureDisabled()
                                )
                        }
                        ctrl.actionPerformed(
                                ActionIds.commands.followUpCommand()
                        )
                }
        }
}
