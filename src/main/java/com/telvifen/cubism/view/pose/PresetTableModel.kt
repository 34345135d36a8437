/*
 * Supplies a new ClippingMaskPool each time the object is invoked as a function.
 */
package com.telvifen.cubism.view.pose

import com.telvifen.cubism.doc.modeling.ui.template.motion.ClippingMaskPool

internal object PresetTableModel : () -> ClippingMaskPool {
    override fun invoke(): ClippingMaskPool {
        return ClippingMaskPool()
    }
}
