/*
 * Applies one index to every given combo box, so the whole group shows the same entry.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.ui.control.CComboBox

internal class CenteringComboBoxesIndexSetter(
    private val boxes: List<CComboBox<String>>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        for (box in boxes) {
            box.selectedIndex = index
        }
    }
}
