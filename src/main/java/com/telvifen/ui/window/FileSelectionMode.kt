/*
 * Wraps JFileChooser's selection-mode integers as enum values and maps them back. fromJavaType
 * throws IllegalStateException for any integer other than the three chooser constants.
 */
package com.telvifen.ui.window

import javax.swing.JFileChooser

enum class FileSelectionMode(val javaType: Int) {
    FILES_ONLY(JFileChooser.FILES_ONLY),
    DIRECTORIES_ONLY(JFileChooser.DIRECTORIES_ONLY),
    FILES_AND_DIRECTORIES(JFileChooser.FILES_AND_DIRECTORIES);

    companion object {
        fun fromJavaType(aType: Int): FileSelectionMode {
            return when (aType) {
                JFileChooser.FILES_ONLY -> FILES_ONLY
                JFileChooser.DIRECTORIES_ONLY -> DIRECTORIES_ONLY
                JFileChooser.FILES_AND_DIRECTORIES -> FILES_AND_DIRECTORIES
                else -> throw IllegalStateException("illegal state : $aType")
            }
        }
    }
}
