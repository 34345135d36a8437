package com.telvifen.ui.window

import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.util.GuiUtils
import java.awt.Dialog
import java.awt.EventQueue
import java.awt.Window
import java.awt.event.FocusListener
import java.awt.event.KeyEvent
import java.awt.event.WindowListener
import javax.swing.JFormattedTextField

/**
 * モーダルなOK・キャンセルダイアログ: an [OkCancelDialog] shown modally at the bounds kept under a
 * key, with the names its callers use (validator, close condition, OK and cancel handlers).
 */
open class ModalDialog : OkCancelDialog {

    constructor() : this("")

    constructor(title: String, enableDefaultButtonAction: Boolean = true) : super(title, enableDefaultButtonAction)

    /**
     * The owner goes last in the superclass constructor, and the default button action stays
     * enabled.
     */
    constructor(owner: Window?, title: String) : super(title, true, owner)

    private var validator: (() -> Boolean)? = null

    private var closeCondition: (() -> Boolean)? = null

    private var closeOnEscape = true

    /** OKで確定してよいか (false keeps the dialog open). */
    fun setValidator(f: () -> Boolean) {
        validator = f
    }

    /** 確定せずに閉じてよいか (Cancel, Escape and the close box). */
    fun setCloseCondition(f: () -> Boolean) {
        closeCondition = f
    }

    /** Escapeキーで閉じるか */
    fun setCloseOnEscape(v: Boolean) {
        closeOnEscape = v
    }

    /** Whether the dialog may close now; [isOk] is true when it closes through OK. */
    protected open fun canClose(isOk: Boolean): Boolean = true

    /**
     * A false validator stops the check before canClose runs. Without a validator, only canClose
     * decides.
     */
    override fun canConfirm(): Boolean = (validator?.invoke() ?: true) && canClose(true)

    override fun canCancel(): Boolean {
        // Escape is told apart from Cancel and the close box by the event being dispatched right
        // now.
        val event = EventQueue.getCurrentEvent()
        if (!closeOnEscape && event is KeyEvent && event.keyCode == KeyEvent.VK_ESCAPE) return false
        // The checks run in this order: the Escape rule, then the close condition, then canClose.
        // Any false keeps the dialog open.
        if (!((closeCondition?.invoke() ?: true) && canClose(false))) return false
        // 入力中の値は捨てる: the field being typed in shows its value again, so that losing the
        // focus as the dialog closes writes nothing
        (dialog.mostRecentFocusOwner as? JFormattedTextField)?.let { it.value = it.value }
        return true
    }

    fun setOkHandler(f: () -> Unit) = setOnConfirm(f)

    fun setOnNext(f: () -> Unit) = setOnConfirm(f)

    fun setCancelHandler(f: () -> Unit) = setOnCancel(f)

    fun addWidget(w: CWidget) = setContent(w)

    /** OKで閉じられた */
    val isOk: Boolean
        get() = isConfirmed

    fun setResizable(v: Boolean) {
        dialog.isResizable = v
    }

    fun addWindowListener(l: WindowListener) = dialog.addWindowListener(l)

    fun addFocusListener(l: FocusListener) = dialog.addFocusListener(l)

    /**
     * モーダルで表示する (returns when the dialog has closed). The bounds kept under [key] are
     * restored; without them the dialog gets its packed size and is placed near [parent].
     */
    fun showModal(parent: Window?, labelNear: Boolean, asWindow: Boolean, key: BoundsKeyManager.BoundsKey) {
        pack()
        // With no size given the overload packs again, so the bounds kept under key apply, or else
        // the packed size.
        showModal(parent, null as CSize?, key)
    }

    /** [size] is the size used when nothing is kept under [key] (null: the packed size). */
    fun showModal(parent: Window?, size: CSize?, key: BoundsKeyManager.BoundsKey) {
        // Sized before showing, so the bounds kept under key, when present, take the place of this
        // size.
        if (size != null) setSize(size.width, size.height) else pack()
        dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
        // Without a parent, the main frame is used for placement. That frame may be null as well.
        WindowShowHelper.showAtBounds(this, key, parent ?: GuiUtils.getMainCFrame()?.jWindow)
    }

    /** モーダルで表示し, returns whether it closed through OK. */
    fun showModal(): Boolean {
        // This shows the dialog where it is, ignoring any kept bounds. Because the modality is set
        // first, setVisible blocks, so isOk is read only after the dialog closes.
        dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
        isVisible = true
        return isOk
    }

    fun show(owner: Window?, size: CSize, key: BoundsKeyManager.BoundsKey) = showModal(owner, size, key)

    fun open(owner: Window? = null, boundsKey: BoundsKeyManager.BoundsKey) = showModal(owner, null as CSize?, boundsKey)
}
