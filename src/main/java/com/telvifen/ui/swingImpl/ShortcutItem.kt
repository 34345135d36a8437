/*
 * Menu items expose their shortcut text and hidden flag for accelerator painting.
 */
package com.telvifen.ui.swingImpl

interface ShortcutItem {
    var acceleratorText: String
    var isHidden: Boolean
}
