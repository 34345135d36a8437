/*
 * Shows dialogs and windows, sending the keyed calls through one private path that restores and
 * records a dialog's size and positions it relative to an optional owner. For a dialog with
 * nothing in ConfigStore under its key, the in-memory DialogSizeStore supplies a size recorded by
 * an earlier show. Only the first usable size per key is recorded. Modal dialogs are positioned
 * before they become visible; modeless ones are positioned afterwards, and only when nothing is
 * stored for the key.
 */
package com.telvifen.ui.window

import com.telvifen.type.CPoint
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUConfig
import com.telvifen.util.image2.ConfigStore
import java.awt.Dialog
import java.awt.Window
import javax.swing.JDialog

/**
 * 表示位置やサイズがリセットされないようKeyを付けて表示する
 */
object WindowShowHelper {
    val instance get() = this
    private val sizeStore = DialogSizeStore()

    fun show(aDialog: JDialog) {
        aDialog.isVisible = true
    }

    fun show(aDialog: CDialog) {
        aDialog.show()
    }

    fun show(aDialog: CDialog, aKey: BoundsKeyManager.BoundsKey) = showAtBounds(aDialog, aKey)

    fun show(aDialog: OkCancelDialog, aKey: BoundsKeyManager.BoundsKey) = showAtBounds(aDialog, aKey)

    /** Shows [aDialog] at the bounds kept under [aKey] (near [aOwner] when none are kept). */
    fun showPositioned(aDialog: CDialog, aKey: BoundsKeyManager.BoundsKey, aOwner: Window? = null) {
        showPositioned(aDialog.jDialog, aKey, null, aOwner)
    }

    /**
     * Shows any window at the bounds kept under [aKey]: dialogs as [showAtBounds] for dialogs, other
     * windows at their kept bounds (else their size, centred on [aOwner]).
     */
    fun showAtBounds(aWindow: CWindow,
                     aKey: BoundsKeyManager.BoundsKey,
                     aOwner: Window? = null) {
        val jWindow = aWindow.jWindow
        if (jWindow is JDialog) {
            showPositioned(jWindow, aKey, null, aOwner)
        } else {
            ConfigStore.saveWindowBounds(BoundsKeyManager.SECTION, aKey.toString(), jWindow, jWindow.width, jWindow.height, aOwner)
            jWindow.isVisible = true
        }
    }

    fun showSized(aDialog: JDialog,
                  aKey: BoundsKeyManager.BoundsKey,
                  aW: Int,
                  aH: Int,
                  aOwner: Window? = null) {
        aDialog.setSize(aW, aH)
        showPositioned(aDialog, aKey, null, aOwner)
    }

    fun showAtBounds(aDialog: CDialog,
                     aKey: BoundsKeyManager.BoundsKey,
                     aOwner: Window? = null) {
        showPositioned(aDialog.jDialog, aKey, null, aOwner)
    }

    fun showAtBounds(aDialog: OkCancelDialog,
                     aKey: BoundsKeyManager.BoundsKey,
                     aOwner: Window? = null) {
        showPositioned(aDialog.dialog, aKey, null, aOwner)
    }

    private fun showPositioned(aDialog: JDialog,
                               aKey: BoundsKeyManager.BoundsKey,
                               aPoint: CPoint?,
                               aOwner: Window?) {
        val str = aKey.toString()
        val hasData = ConfigStore.contains(str)
        // With nothing in ConfigStore for the key, a size kept in memory by an earlier show in
        // this run is applied first.
        if (!hasData) {
            sizeStore.restoreSize(aDialog, aKey)
        }
        // Records the current size only if the key has none yet, so the first usable size wins.
        sizeStore.saveSize(aDialog, aKey)
        val hasPrefPoint = hasData || aPoint != null
        UUConfig.saveDialogBounds(str, aDialog, aDialog.width, aDialog.height, aOwner, "dialog_setting")
        // Making a modal dialog visible blocks until it closes, so it has to be positioned first.
        if (aDialog.modalityType != Dialog.ModalityType.MODELESS) {
            positionDialog(aOwner, aDialog);
            aDialog.isVisible = true;
        } else {
            aDialog.isVisible = true;
            // Every caller here passes a null point, so a modeless dialog is positioned only when
            // ConfigStore has nothing under the key.
            if (!hasPrefPoint) {
                positionDialog(aOwner, aDialog);
            }
        }
    }

    private fun positionDialog(aOwner: Window?, aDialog: JDialog) {
        if (aOwner == null) {
            GuiUtils.bringWindowsToFront(aDialog)
        } else {
            GuiUtils.bringWindowsToFront(aDialog, aOwner)
        }
    }
}
