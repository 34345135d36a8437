/*
 * On focus loss, parses the scale text, falls back to the owner's defaultScale when it is
 * unparsable or outside 1 to 120, and rewrites it with two decimals.
 */
package com.telvifen.cubism.doc.animation.io.export

import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.FocusEventWrapper

class SaveAsCommitAction(
    private val field: CTextField,
    private val owner: MotionSyncPresetDialog,
) : (FocusEventWrapper) -> Unit {
    override fun invoke(e: FocusEventWrapper) {
        val value = field.text.toDoubleOrNull() ?: owner.defaultScale
        val clamped = if (value < 1.0 || 120.0 < value) owner.defaultScale else value
        field.text = owner.formatter.format(clamped)
    }
}
