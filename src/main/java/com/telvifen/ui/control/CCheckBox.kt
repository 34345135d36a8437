package com.telvifen.ui.control

import com.formdev.flatlaf.FlatClientProperties
import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.IUserPreferredSize
import java.awt.Dimension
import javax.swing.JCheckBox

/**
 * チェックボックス.
 *
 * Besides checked and unchecked it can show a third, indeterminate state ([isChecked] null), e.g.
 * for a group whose members differ; a click leaves that state and toggles as usual.
 */
open class CCheckBox : CAbstractButton {

    @HideInInspector
    val jCheckBox: JCheckBoxEx
        get() = jComponent as JCheckBoxEx

    init {
        // Init blocks run before the bodies of the secondary constructors, so jCheckBox is already
        // set when they run.
        jComponent = JCheckBoxEx()
        // A click ends the indeterminate state. Swing runs the listeners last-added first, so the
        // handlers added later still see whether the box was indeterminate when clicked.
        jCheckBox.addActionListener { isIndeterminate = false }
    }

    constructor() : super()

    /**
     * @param text チェックボックスの横に表示する文字
     * @param selected 最初の選択状態
     */
    constructor(text: String?, selected: Boolean = false) : super() {
        if (text != null) this.text = text
        // This is set even when false, so the starting state is always the one given.
        isSelected = selected
    }

    /** 中間状態 (neither checked nor unchecked) で表示するか */
    var isIndeterminate: Boolean
        get() = jCheckBox.getClientProperty(FlatClientProperties.SELECTED_STATE) ==
            FlatClientProperties.SELECTED_STATE_INDETERMINATE
        set(v) {
            // A null value removes the client property, so the getter then reads false.
            jCheckBox.putClientProperty(
                FlatClientProperties.SELECTED_STATE,
                if (v) FlatClientProperties.SELECTED_STATE_INDETERMINATE else null
            )
            // The box is repainted so that the changed state is drawn.
            jCheckBox.repaint()
        }

    /**
     * チェック状態. null is the indeterminate state; setting true or false also leaves it.
     */
    var isChecked: Boolean?
        get() = if (isIndeterminate) null else isSelected
        set(v) {
            if (v == null) {
                // isSelected is left as it was, and the first click flips that hidden value.
                isIndeterminate = true
            } else {
                // The indeterminate state is cleared before the selection changes, so item
                // listeners already read a non-null isChecked.
                isIndeterminate = false
                isSelected = v
            }
        }

    @JvmName("setCheckedValue")
    fun setChecked(v: Boolean?) {
        isChecked = v
    }

    override fun toString(): String = "CCheckBox( text='$text', checked=$isChecked ) "

    /** The Swing check box of [CCheckBox]; its preferred size can be set per axis. */
    class JCheckBoxEx : JCheckBox(), IUserPreferredSize {
        override var userPrefW: Int = -1
        override var userPrefH: Int = -1

        /**
         * The Swing size is passed through resolveSize, which can replace the width, the height or
         * both.
         */
        override fun getPreferredSize(): Dimension = resolveSize(super.getPreferredSize())
    }
}
