/*
 * Predicate object that tells whether an expandable element can expand by asking the element
 * itself.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.ui.container.CVExpandElement

internal object IsExpandable : (CVExpandElement) -> Boolean {
    override fun invoke(element: CVExpandElement): Boolean = element.isExpandable()
}
