package com.telvifen.cubism.appCtrlImpl.ui.display

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.border.CTitledBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CColorChooserButton
import com.telvifen.ui.control.CComboBox2
import com.telvifen.ui.control.CSlidableInt
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.event.AdjustableValue
import com.telvifen.ui.event.DefaultedValue
import com.telvifen.util.GuiUtils
import java.awt.GridLayout
import javax.swing.SwingUtilities

/**
 * 設定ダイアログの1ページ: its title, its sections of controls (built once by [buildPage]) and the
 * way back to the values it was opened with ([revertSettings]). Every control made by the helpers
 * below marks the page as modified when it is used.
 */
abstract class BaseSettingsPanel(appCtrl: CEAppCtrl) {

    /**
     * Renames the property's JVM getter so it does not clash with getAppCtrl() below.
     */
    @get:JvmName("appCtrlValue")
    val appCtrl: CEAppCtrl = appCtrl

    fun getAppCtrl(): CEAppCtrl = appCtrl

    private val content = CVBox()

    private val panel: CWidget = CScrollPane(content)

    /**
     * Never set back to false for the life of the page.
     */
    private var modified = false

    /** The page's title (pages give it as [pageTitle] or [getTitle]). */
    open val pageTitle: String
        get() = getTitle()

    /**
     * pageTitle and getTitle each default to the other. A page must override one, or calling
     * either recurses until the stack overflows.
     */
    open fun getTitle(): String = pageTitle

    /** Builds the page's controls. */
    open fun buildPage() {
        // A page that overrides buildPage without calling super never runs buildPanel.
        buildPanel()
    }

    /** Builds the page's controls (the other pages' form of [buildPage]). */
    open fun buildPanel() {
    }

    /** Puts back the values the page was opened with. */
    abstract fun revertSettings()

    /** Whether a control of the page was used. */
    fun isModified(): Boolean = modified

    /** The page's card. */
    fun getPanel(): CWidget = panel

    /** The box the sections are added to. */
    fun getContent(): CVBox = content

    fun contentContainer(): CVBox = content

    fun defaultMargin(): CInsets = CInsets(5, 10, 5, 10)

    /** A section titled [title]. */
    fun section(title: String): CVBox = CVBox().apply {
        border = CTitledBorder(title)
        margin = defaultMargin()
    }

    fun createSection(title: String): CVBox = section(title)

    /** A section titled [title] holding [body]. */
    fun createSectionWith(title: String, body: CWidget): CVBox = section(title).apply { add(body) }

    /**
     * Marks the page before the handler runs, so it counts as modified even when the handler
     * throws.
     */
    private fun <T> marking(f: (T) -> Unit): (T) -> Unit = { modified = true; f(it) }

    fun checkBox(text: String, selected: Boolean, f: (ActionEventWrapper) -> Unit): CCheckBox =
        CCheckBox(text, selected).apply { addOnAction(marking(f)) }

    fun createCheckBox(text: String, selected: Boolean, f: (ActionEventWrapper) -> Unit): CCheckBox = checkBox(text, selected, f)

    /** A button; [isDefault] makes it the dialog's default button. */
    fun actionButton(text: String, enabled: Boolean = true, isDefault: Boolean = false, f: (ActionEventWrapper) -> Unit): CButton =
        CButton(text).apply {
            // This only lets the button become a default button. It is the root pane that picks
            // it.
            jButton.isDefaultCapable = isDefault
            setEnabled(enabled)
            addOnAction(marking(f))
        }

    /** A button; a [compact] one has small margins. */
    fun createButton(text: String, compact: Boolean = true, f: (ActionEventWrapper) -> Unit): CButton =
        CButton(text).apply {
            if (compact) jButton.margin = java.awt.Insets(2, 6, 2, 6)
            addOnAction(marking(f))
        }

    /** A combo box of [items] with [selectedIndex] chosen (none for -1), in a box. */
    fun <T> createComboBox(selectedIndex: Int, items: List<T>, f: (Any?) -> Unit): CHBox {
        val combo = CComboBox2(items)
        // An index outside items leaves the combo's own initial choice.
        if (selectedIndex in items.indices) combo.selectedIndex = selectedIndex
        // The choice is handled after the combo's own event: a new look and feel (the theme choice)
        // replaces the UI that is still handling the event.
        combo.setOnSelected(marking<T?> { SwingUtilities.invokeLater { f(it) } })
        return CHBox(combo)
    }

    /** A number field of [min]..[max]. */
    fun numberField(value: Int, enabled: Boolean = true, min: Int, max: Int, f: (DefaultedValue<Int>) -> Unit): CSlidableInt =
        CSlidableInt(value, min, max).apply {
            setEnabled(enabled)
            setOnChanged(marking(f))
        }

    /** [widgets] in [rows] rows of [cols], [gap] pixels apart. */
    fun grid(rows: Int, cols: Int, gap: Int, widgets: Array<CWidget>): CWidget {
        val pane = CSimplePane()
        // The vertical gap is always 4 pixels. gap sets only the horizontal gap.
        pane.jPanel.layout = GridLayout(rows, cols, gap, 4)
        for (w in widgets) pane.add(w)
        return pane
    }

    /** A colour button titled [title] with a text field of the colour beside it. */
    fun colorField(
        title: String,
        color: CColor,
        onColorChanged: (AdjustableValue<CColor>) -> Unit,
        onTextChanged: (AdjustableValue<String>) -> Unit
    ): CWidget {
        val text = CTextField()
        text.text = color.toString()
        val button = CColorChooserButton(color)
        button.title = title
        button.setOnColorChanged(marking<AdjustableValue<CColor>> {
            text.text = it.minValue.toString()
            onColorChanged(it)
        })
        text.setOnTextChanged(marking(onTextChanged))
        return CHBox(button, text)
    }

    /** Shows a change of the look: every window is laid out again when [relayout], else the main window is repainted. */
    fun refreshAfterChange(relayout: Boolean) {
        if (relayout) GuiUtils.refreshAllWindows()
        // Runs whether or not the windows were laid out again.
        appCtrl.mainFrameCtrl.mainFrame.repaint()
    }

    /**
     * Lists and combo boxes holding a page show its title.
     */
    override fun toString(): String = pageTitle

    companion object {
        @JvmStatic
        fun createComboPadding(): CInsets = CInsets(2, 5, 2, 5)

        @JvmStatic
        fun createDefaultPadding(): CInsets = CInsets(4, 0, 4, 0)
    }
}
