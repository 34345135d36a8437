/*
 * Swing Action whose handler is a Kotlin lambda over ActionEventWrapper: actionPerformed wraps
 * Swing's event and runs it, and invoke runs it from code. Text and icon are stored as the
 * Action's NAME and SMALL_ICON values.
 */
package com.telvifen.ui.event

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CIcon
import com.telvifen.util.reflect.CallerFinder
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.Icon

@NotSerializableClass
class CAction : AbstractAction, ICopyable {

    /**
     * While null, both actionPerformed and invoke do nothing.
     */
    private var onActionFunc: ((ActionEventWrapper) -> Unit)? = null

    constructor() : super()

    constructor(text: String) : super(text)

    constructor(text: String, icon: CIcon) : super(text, icon.jIcon)

    constructor(onAction: (ActionEventWrapper) -> Unit) : this("", onAction)

    constructor(text: String, onAction: (ActionEventWrapper) -> Unit) : super(text) {
        onActionFunc = onAction
    }

    /**
     * Copies only text and handler from another CAction, sharing the same lambda; any other source
     * leaves this unchanged.
     */
    override fun reinit(src: ICopyable, param: CopyParam) {
        if (src !is CAction) {
            return
        }

        setText(src.getText())
        onActionFunc = src.onActionFunc
    }

    fun setText(text: String) {
        putValue(Action.NAME, text)
    }

    fun getText(): String {
        // Gives "(null)" when NAME is unset or not a String.
        return getValue(Action.NAME) as? String ?: "(null)"
    }

    fun setIcon(icon: CIcon) {
        putValue(Action.SMALL_ICON, icon.jIcon)
    }

    fun getIcon(): CIcon {
        val icon = getValue(Action.SMALL_ICON) as? Icon
        return if (icon != null) CIcon(icon) else CIcon.empty()
    }

    fun setOnAction(onAction: (ActionEventWrapper) -> Unit) {
        this.onActionFunc = onAction
    }

    override fun actionPerformed(e: ActionEvent) {
        onActionFunc?.invoke(ActionEventWrapper(e))
    }

    fun invoke(event: ActionEventWrapper? = null) {
        // Without an event, a synthetic one is built with command "fireActionEvent()" and
        // CallerFinder's result as source, even when no handler is set.
        val wrapper = event ?: ActionEventWrapper("fireActionEvent()", CallerFinder.findCaller(CAction::class.java))
        val handler = onActionFunc
        if (handler != null) {
            handler.invoke(wrapper)
        }
    }
}
