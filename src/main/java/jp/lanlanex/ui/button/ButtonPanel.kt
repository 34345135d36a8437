package jp.lanlanex.ui.button

import jp.lanlanex.ui.layout.ButtonLayout
import java.awt.BorderLayout
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * ダイアログの内容とボタン列のパネル: the content in the centre, the buttons in a row at the bottom
 * right, all as wide as the widest ([ButtonLayout]).
 */
class ButtonPanel : JPanel(BorderLayout()) {

    /**
     * An 8-pixel margin; not opaque, so the panel's background shows through.
     */
    private val buttonRow = JPanel(ButtonLayout()).apply {
        border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        isOpaque = false
    }

    private var content: JComponent? = null

    init {
        add(buttonRow, BorderLayout.SOUTH)
    }

    /**
     * ボタンを加える.
     *
     * @param action ボタンの動作 (also its text)
     * @param kind ボタンの種類 (1 OK, 2 Cancel), kept as the client property "ButtonPanel.kind"
     * @param defaultCapable ダイアログの既定ボタンにできるか
     * @return 加えたボタン
     */
    fun addButton(action: Action, kind: Int, defaultCapable: Boolean): JButton {
        val button = JButton(action)
        // The kind is only stored as a client property; nothing in this class reads it.
        button.putClientProperty(KIND, kind)
        button.isDefaultCapable = defaultCapable
        buttonRow.add(button)
        // Revalidates so that a button added after the panel is shown is laid out.
        buttonRow.revalidate()
        return button
    }

    /** ボタンの上に表示する内容を設定する (null removes it) */
    fun setContent(c: JComponent?) {
        // The previous content is removed first, so only one component sits in the centre.
        content?.let { remove(it) }
        content = c
        if (c != null) add(c, BorderLayout.CENTER)
        revalidate()
        repaint()
    }

    /**
     * Includes both the button row and the content.
     */
    val preferredWidth: Int
        get() = preferredSize.width

    val preferredHeight: Int
        get() = preferredSize.height

    companion object {
        const val KIND = "ButtonPanel.kind"
    }
}
