/*
 * Names the four AWT dialog modality types, and toAwtModality maps each constant to the
 * Dialog.ModalityType of the same name, which CDialog uses when it builds a JDialog.
 */
package com.telvifen.ui.window

import java.awt.Dialog

enum class WindowModality {
    /**
     * モードレス
     */
    MODELESS,
    /**
     * Applicationモード
     */
    APPLICATION_MODAL,
    /**
     * Documentモード
     */
    DOCUMENT_MODAL,
    /**
     * ToolKitモード
     */
    TOOLKIT_MODAL;

    /**
     * All four constants have their own branch, so the else branch is not reached with the
     * constants shown.
     */
    fun toAwtModality(): Dialog.ModalityType {
        return when (this) {

            MODELESS -> Dialog.ModalityType.MODELESS
            APPLICATION_MODAL -> Dialog.ModalityType.APPLICATION_MODAL
            DOCUMENT_MODAL -> Dialog.ModalityType.DOCUMENT_MODAL
            TOOLKIT_MODAL -> Dialog.ModalityType.TOOLKIT_MODAL

            else -> throw IllegalStateException("illegal state : $this")
        }
    }

    companion object {
    }
}
