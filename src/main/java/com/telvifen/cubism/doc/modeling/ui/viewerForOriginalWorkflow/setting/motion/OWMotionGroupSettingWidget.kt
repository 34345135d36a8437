/*
 * Edits the name of one motion group. Pressing Enter in the text field, leaving it, the x button
 * and the Idle button all pass the new name to renameGroup on the editor. After each rename the
 * warning label is recomputed from the field's text. The layout is one row holding a fixed-width
 * caption, a stretching field and two buttons, with the warning label below it, all inside a
 * vertical box with a margin of 10.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.motion

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ViewerConstants
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion.MotionGroup
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion.MotionProjectEditor
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField

class OWMotionGroupSettingWidget(
    private val group: MotionGroup, private val motionProjectStructureEditableEntry: MotionProjectEditor
) : CSimplePane() {
    /**
     * Starts with the group's current name. The warning check reads this field's text, not the
     * group.
     */
    private val groupNameTextField = CTextField(group.getName())
    private val removeGroupNameButton = CButton("x")
    private val changeGroupNameToIdleButton = CButton(IDLE_TEXT)
    /**
     * A single space is the "no warning" text, the same value updateGroupNameWarningLabel writes
     * back.
     */
    private val groupNameWarningLabel = CLabel(" ")

    init {
        changeGroupNameToIdleButton.toolTipText = Messages.getString("CUB3-1797")
        groupNameWarningLabel.setTextColor(ViewerConstants.themeColor5)

        // Enter goes through onGroupNameUpdated, which also requests focus for the field. Focus
        // loss renames directly and does not request focus back.
        groupNameTextField.setOnAction {
            onGroupNameUpdated(groupNameTextField.getText())
        }
        groupNameTextField.setOnFocusLost {
            // One edit followed by Enter and then leaving the field calls renameGroup twice with
            // the same text. Empty or repeated names are passed through unchecked.
            motionProjectStructureEditableEntry.renameGroup(group, groupNameTextField.getText())
            updateGroupNameWarningLabel()
        }
        groupNameTextField.undoManager.setEnabled(false)
        removeGroupNameButton.addOnAction {
            onRemoveGroupNameButtonPressed()
        }
        changeGroupNameToIdleButton.addOnAction {
            onChangeGroupNameToIdleButtonPressed()
        }

        val centerBox = CVBox()
        centerBox.setMarginInt(10)
        val groupNameBox = CHBox()
        run {
            val label = CLabel(Messages.getString("CUBI-1596"))
            label.prefWidth = 100
            groupNameBox.unaryPlus(label)
            // Only the text field grows sideways. The caption stays at 100 and the x button at 18.
            groupNameBox.setHgrow(groupNameTextField, FillPolicy.ALWAYS)
            groupNameBox.unaryPlus(groupNameTextField)
            removeGroupNameButton.insideMargin = CInsets(0)
            removeGroupNameButton.prefWidth = 18
            groupNameBox.unaryPlus(removeGroupNameButton)
            changeGroupNameToIdleButton.insideMargin = CInsets(0, 4)
            groupNameBox.unaryPlus(changeGroupNameToIdleButton)
        }
        centerBox.unaryPlus(groupNameBox)
        centerBox.unaryPlus(groupNameWarningLabel)

        center = centerBox
        // Runs once at construction, so a lowercase initial name is flagged before any edit.
        updateGroupNameWarningLabel()
    }

    /**
     * Renames first and refreshes the warning second. Focus then returns to the field, so typing
     * can continue after a button press.
     */
    private fun onGroupNameUpdated(newGroupName: String) {
        motionProjectStructureEditableEntry.renameGroup(group, newGroupName)
        updateGroupNameWarningLabel()
        groupNameTextField.jTextField.requestFocusInWindow()
    }

    /**
     * The field is set before the update so the warning check sees the same empty text. Empty text
     * produces no warning.
     */
    private fun onRemoveGroupNameButtonPressed() {
        groupNameTextField.setText("")
        onGroupNameUpdated("")
    }

    private fun onChangeGroupNameToIdleButtonPressed() {
        groupNameTextField.setText(IDLE_TEXT)
        onGroupNameUpdated(IDLE_TEXT)
    }

    // Warns when the group name starts with a lowercase letter.
    private fun updateGroupNameWarningLabel() {
        val groupName = groupNameTextField.getText()
        // For example, "idle" starts with 'i', which is lowercase, so the warning shows. "Idle",
        // "" and "1idle" all give a single space.
        groupNameWarningLabel.setText(
            if (groupName.isNotEmpty() && groupName.first().isLowerCase()) {
                Messages.getString("CUB3-1802")
            } else {
                " "
            }
        )
    }

    private companion object {
        /**
         * Used both as the button caption and as the name that button writes.
         */
        private const val IDLE_TEXT = "Idle"
    }
}
