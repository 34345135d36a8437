/*
 * Turns the failed entries of a consistency result set into a user message and asks for
 * confirmation before work continues. formatErrors yields null when nothing failed, and validate
 * then returns true without prompting.
 */
package com.telvifen.cubism.doc.model.motionSync

import app.text.Messages
import com.telvifen.util.UUOption

object MotionSyncConsistencyReporter {
    fun formatErrors(set: Set<MotionSyncConsistencyResult>): String? {
        var text = ""

        val errors = set.filterNot { it.info.isVerified }

        if (errors.isNotEmpty()) {
            text += Messages.translate("CUB3-3657")

            text += "\n\n"

            // The setting names are appended through List.toString, so two failures read as "[A,
            // B]" after the translated header.
            return text + errors.map { it.setting.name }
        }

        return null
    }

    fun validate(set: CMotionSyncSettingSourceSet): Boolean {
        val msg = formatErrors(set.consistencyInfoSetForSDK) ?: return true

        // The result here is whatever the yes/cancel prompt reports for the message.
        return UUOption.confirmYesCancelOnFrame(msg)
    }
}
