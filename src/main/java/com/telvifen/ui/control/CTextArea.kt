/*
 * Wraps a Swing text area in a scroll pane and exposes its text, editability, line wrap, caret
 * position and scroll bar policies as properties that read and write the Swing components
 * directly, so no extra state is kept here. The init block builds the scroll pane and stores it as
 * the widget's component; jScrollPane casts it back. Mouse and key handlers go to the inner text
 * area. The @JvmName functions give Java callers setters that route to the same properties.
 */
package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.ui.CWidget
import com.telvifen.ui.swingImpl.PrefSizeTextArea
import com.telvifen.ui.swingImpl.ScrollPane
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

/**
 * 複数行の文字入力欄, in a scroll pane ([jScrollPane], the widget's component).
 */
open class CTextArea : CWidget {

    /** スクロールバーを出す条件 */
    enum class ScrollBarPolicy {
        AsNeeded,
        Never,
        Always
    }

    @HideInInspector
    val jTextArea: PrefSizeTextArea = PrefSizeTextArea()

    @HideInInspector
    val jScrollPane: JScrollPane
        get() = jComponent as JScrollPane

    init {
        // jScrollPane's cast depends on this assignment; replacing jComponent with anything other
        // than a JScrollPane breaks it.
        jComponent = ScrollPane(jTextArea)
    }

    /**
     * Input lands on the inner text area, not on the scroll pane, so handlers are attached there.
     */
    override val swingMouseEventComponents: List<java.awt.Component>
        get() = listOf(jTextArea)

    override val swingKeyEventComponents: List<java.awt.Component?>
        get() = listOf(jTextArea)

    constructor() : super()

    /**
     * @param text 最初の文字
     */
    constructor(text: String?) : super() {
        // The init block has already run, so jTextArea exists here; null leaves the area empty.
        if (text != null) this.text = text
    }

    var text: String
        get() = jTextArea.text ?: ""
        set(v) {
            jTextArea.text = v
        }

    @JvmName("getTextValue")
    fun getText(): String = text

    @JvmName("setTextValue")
    fun setText(v: String?) {
        text = v ?: ""
    }

    var isEditable: Boolean
        get() = jTextArea.isEditable
        set(v) {
            jTextArea.isEditable = v
        }

    @JvmName("setEditableValue")
    fun setEditable(v: Boolean) {
        isEditable = v
    }

    /** 右端で折り返すか (at word boundaries) */
    var lineWrap: Boolean
        get() = jTextArea.lineWrap
        set(v) {
            jTextArea.lineWrap = v
            // wrapStyleWord follows lineWrap, so wrapping breaks at word boundaries and turning
            // wrapping off clears both.
            jTextArea.wrapStyleWord = v
        }

    @JvmName("setLineWrapValue")
    fun setLineWrap(v: Boolean) {
        lineWrap = v
    }

    var caretPos: Int
        get() = jTextArea.caretPosition
        set(v) {
            // Swing throws on a position outside the document, so the value is clamped: with 5
            // characters, 9 becomes 5 and -2 becomes 0.
            jTextArea.caretPosition = v.coerceIn(0, jTextArea.document.length)
        }

    @JvmName("setCaretPosValue")
    fun setCaretPos(v: Int) {
        caretPos = v
    }

    var horizontalScrollBarPolicy: ScrollBarPolicy
        get() = when (jScrollPane.horizontalScrollBarPolicy) {
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER -> ScrollBarPolicy.Never
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS -> ScrollBarPolicy.Always
            else -> ScrollBarPolicy.AsNeeded
        }
        set(v) {
            jScrollPane.horizontalScrollBarPolicy = when (v) {
                ScrollBarPolicy.Never -> ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                ScrollBarPolicy.Always -> ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
                ScrollBarPolicy.AsNeeded -> ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
            }
        }

    var verticalScrollBarPolicy: ScrollBarPolicy
        get() = when (jScrollPane.verticalScrollBarPolicy) {
            ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER -> ScrollBarPolicy.Never
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS -> ScrollBarPolicy.Always
            else -> ScrollBarPolicy.AsNeeded
        }
        set(v) {
            jScrollPane.verticalScrollBarPolicy = when (v) {
                ScrollBarPolicy.Never -> ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
                ScrollBarPolicy.Always -> ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
                ScrollBarPolicy.AsNeeded -> ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
            }
        }

    override fun toString(): String = "CTextArea( ${text.length} chars ) "
}
