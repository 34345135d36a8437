package com.telvifen.inspector

import com.telvifen.ui.CWidget
import com.telvifen.ui.event.AdjustmentPhase
import javax.swing.JLabel

/**
 * 値を表示・編集するインスペクタ.
 *
 * An inspector shows the values of one property of several objects at once ([setValueList]); an
 * edit in its [editor] is reported to [setOnBeginEdit] (before the first change of an edit) and to
 * [setOnUpdated] (with the new values).
 */
interface ICInspector<T> {
    /** 表示名 */
    var valueName: String

    /** 説明文 (the tooltip of the label) */
    var description: String

    /** ラベルを表示しない */
    var hideLabel: Boolean

    /** フォームアニメーション編集中は編集できない */
    var formAnimationLock: Boolean

    /** The label of the inspector (null: none). */
    val mainLabel: CWidget?

    /** The label and the editing controls. */
    val editor: CWidget

    /**
     * Whether the control takes input; kept apart from [isEditable], which also decides whether
     * edits are reported.
     */
    val isEnabled: Boolean

    /**
     * False means the values are shown but the user's changes are not applied.
     */
    val isEditable: Boolean

    fun setEnabled(v: Boolean)

    fun setEditable(v: Boolean)

    /** 表示・編集する値のリスト (one value per inspected object) */
    fun setValueList(list: List<T>)

    /** The values shown now (after the user's edits). */
    val getCurValues: List<T>

    /** Shows the current values again. */
    fun updateInspector()

    /**
     * Called after each edit with the new values; the begin handler has already run by then.
     */
    fun setOnUpdated(f: (InspectorValue<T>) -> Unit)

    fun setOnBeginEdit(f: (InspectorValue<T>) -> Unit)

    /** Reports the start of an edit of the values (before they change). */
    fun fireBeginEditEventOfInspectableObject(phase: AdjustmentPhase)

    /** Reports a change of the values. */
    fun fireChangeEventOfInspectableObject(phase: AdjustmentPhase)
}

/** The width that shows the whole text of a label (its own preferred width for other widgets). */
val CWidget.enoughWidth: Int
    get() {
        // Only a JLabel is measured; other widgets give their preferred width unchanged.
        val label = jComponent as? JLabel ?: return jComponent.preferredSize.width
        val insets = label.insets
        val iconWidth = label.icon?.let { it.iconWidth + label.iconTextGap } ?: 0
        // The whole text width plus the icon and its gap plus the left and right insets. A null
        // text counts as empty, so an icon-only label is icon, gap and insets.
        return label.getFontMetrics(label.font).stringWidth(label.text ?: "") + iconWidth + insets.left + insets.right
    }
