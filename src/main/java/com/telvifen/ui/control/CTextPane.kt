/*
 * Puts a styled text pane inside a scroll pane, built in the init block and stored as the widget's
 * component; jScrollPane casts it back. Text and editability read and write the pane directly, and
 * mouse and key handlers attach to the inner pane.
 */
package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.CWidget
import com.telvifen.ui.swingImpl.PrefSizeTextPane
import com.telvifen.ui.swingImpl.ScrollPane
import java.awt.Component
import javax.swing.JScrollPane

/**
 * 書式付きの文字を表示・編集する欄 (e.g. the log view), in a scroll pane ([jScrollPane], the
 * widget's component). Mouse and key handlers are attached to the text pane itself.
 */
open class CTextPane : CWidget() {

    @HideInInspector
    @get:JvmName("jTextPaneValue")
    val jTextPane: PrefSizeTextPane = PrefSizeTextPane()

    fun getJTextPane(): PrefSizeTextPane = jTextPane

    @HideInInspector
    val jScrollPane: JScrollPane
        @JvmName("jScrollPaneValue") get() = jComponent as JScrollPane

    fun getJScrollPane(): JScrollPane = jScrollPane

    init {
        jComponent = ScrollPane(jTextPane)
    }

    override val swingMouseEventComponents: List<Component>
        get() = listOf(jTextPane)

    override val swingKeyEventComponents: List<Component?>
        get() = listOf(jTextPane)

    var text: String
        get() = jTextPane.text ?: ""
        set(v) {
            // The text is replaced as a whole, and any styling it had is lost.
            jTextPane.text = v
        }

    var isEditable: Boolean
        get() = jTextPane.isEditable
        set(v) {
            jTextPane.isEditable = v
        }

    @JvmName("setEditableValue")
    fun setEditable(v: Boolean) {
        isEditable = v
    }
}
