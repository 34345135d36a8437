/*
 * Edits nullable String values in a single-line field, or in a scrolled text area when the
 * definition asks for more than one line. The text is written to every inspected object on Enter
 * in the field and on focus loss in either component. When the objects hold different texts, the
 * component shows MIXED, and committing that unchanged marker edits nothing.
 */
package com.telvifen.inspector.simpleInspectors

import com.telvifen.inspector.StringDef
import com.telvifen.ui.CWidget
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.text.JTextComponent

/**
 * 文字列のインスペクタ: a text field (a text area of [StringDef.lineCount] lines). The text is
 * taken over on Enter (single line) and when the field loses the focus.
 */
class CInspector_String(val def: StringDef? = null) : CInspectorBase<String?>() {
    init {
        def?.let { applyDefinition(it.name, it.description, it.hideLabel, it.labelPlacement, it.const, it.formAnimationLock) }
    }

    private lateinit var textComponent: JTextComponent

    override fun createControl(): CWidget {
        val lines = def?.lineCount ?: 1
        return if (lines > 1) {
            val area = JTextArea(lines, 20)
            textComponent = area
            wrap(JScrollPane(area))
        } else {
            val field = JTextField()
            field.addActionListener { commitText() }
            textComponent = field
            wrap(field)
        }.also {
            textComponent.addFocusListener(object : FocusAdapter() {
                override fun focusLost(e: FocusEvent) = commitText()
            })
        }
    }

    private fun commitText() {
        val text = textComponent.text
        // Leaves the objects alone while the text is still the MIXED marker shown for differing
        // values, so focus passing through does not overwrite them.
        if (text == MIXED && commonValue() == null && values.size > 1) return
        if (values.all { it == text }) return
        editAll(text)
    }

    override fun showValues(values: List<String?>) {
        control
        textComponent.text = if (values.size > 1 && commonValue() == null) MIXED else (values.firstOrNull() ?: "")
    }
}
