/*
 * Wraps an ordered list of parameter-controllable paste targets in one holder.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.doc.model.ACParameterControllable

class PasteTargetList(
    val pasteTargetList: List<ACParameterControllable>
)
