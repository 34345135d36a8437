package jp.lanlanex.ui.dialog

import jp.lanlanex.ui.frame.RootPaneHolder
import java.awt.Component
import java.awt.Frame
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * 設定項目を入力するOK・キャンセルダイアログ. With validation enabled, OK closes the dialog only
 * when the validator accepts the input (it gets true when OK was pressed).
 */
class OptionDialog(owner: Frame?, title: String) : ConfirmDialog(owner, title), RootPaneHolder {

    private var validationEnabled = false

    private var validator: ((Boolean) -> Boolean)? = null

    fun setValidationEnabled(v: Boolean) {
        validationEnabled = v
    }

    fun setValidator(f: (Boolean) -> Boolean) {
        validator = f
    }

    override fun checkInput(ok: Boolean): Boolean {
        // With validation disabled, the input is accepted without calling the validator.
        if (!validationEnabled) return true
        // Validation enabled without a validator also accepts.
        return validator?.invoke(ok) ?: true
    }

    companion object {
        /** A dialog owned by the frame that holds [component]. */
        fun create(component: Component?, title: String): OptionDialog {
            // The owner is the frame holding component, or component itself when it is a Frame;
            // otherwise it is null.
            val owner = component?.let { SwingUtilities.getWindowAncestor(it) as? Frame ?: it as? Frame }
            return OptionDialog(owner, title)
        }
    }
}
