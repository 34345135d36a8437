package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.ui.template.layout.LayoutPanel
import com.telvifen.cubism.doc.modeling.ui.template.layout.TemplatePreviewPanel
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JSlider
import javax.swing.JToggleButton
import javax.swing.SwingUtilities

/**
 * The template dialog as Modeling > Apply template opens it (CMD_APPLY_TEMPLATE): the template is
 * picked in the chooser first, then the dialog shows its layout and preview tabs. Its texts are
 * message keys, which show empty without the message tables, so widgets are found by their place.
 */
class TemplateApplyWindow private constructor(val dialog: JDialog) {

    /** The layout and preview tabs at the top of the dialog. */
    private fun tabs(): List<JToggleButton> = onUi {
        val layout = EditorFixture.find<LayoutPanel>(dialog).single()
        // Toggle buttons inside the layout panel are left out. What remains are the tabs: 0 is
        // layout and 1 is preview.
        EditorFixture.find<JToggleButton>(dialog).filter { !SwingUtilities.isDescendingFrom(it, layout) }
    }

    /** Opens the preview tab, which applies the template to the model's copy. */
    fun preview() = EditorFixture.pressLater(tabs()[1])

    /** The settings button beside the help button, which opens the merge settings. */
    fun mergeSettingsButton(): AbstractButton = onUi {
        // Found by place: the second child of the tab row's grandparent holds the help area, and
        // its first button is settings. A layout change breaks this.
        val help = tabs()[1].parent.parent.getComponent(1) as java.awt.Container
        help.getComponent(0) as AbstractButton
    }

    /** The preview's play button, which plays the template motions on the result. */
    fun playButton(): AbstractButton = onUi {
        val preview = EditorFixture.find<TemplatePreviewPanel>(dialog).single()
        // The play button is the first button of the preview panel.
        EditorFixture.find<AbstractButton>(preview).first()
    }

    /** The preview's parameter sliders of the result. */
    fun sliders(): List<JSlider> = onUi {
        val preview = EditorFixture.find<TemplatePreviewPanel>(dialog).single()
        EditorFixture.find<JSlider>(preview)
    }

    /** Item [item] of the menu at [menu] of the dialog's menu bar (edit, then template). */
    fun menuItem(menu: Int, item: Int): JMenuItem = onUi {
        val bar = EditorFixture.find<JMenuBar>(dialog).single()
        bar.getMenu(menu).getItem(item)
    }

    /** Drags the template in the layout tab by [dx] view pixels to the right, with the left button. */
    fun dragTemplate(dx: Int) = onUi {
        val view = EditorFixture.find<LayoutPanel>(dialog).single().getComponent(0)
        // The press starts at the centre of the view.
        val x = view.width / 2
        val y = view.height / 2
        val now = System.currentTimeMillis()
        val down = InputEvent.BUTTON1_DOWN_MASK
        view.dispatchEvent(MouseEvent(view, MouseEvent.MOUSE_PRESSED, now, down, x, y, 1, false, MouseEvent.BUTTON1))
        // Two drag steps, halfway and then the full dx, so the view sees movement. For dx 100 that
        // is 50, then 100.
        view.dispatchEvent(MouseEvent(view, MouseEvent.MOUSE_DRAGGED, now, down, x + dx / 2, y, 0, false, MouseEvent.NOBUTTON))
        view.dispatchEvent(MouseEvent(view, MouseEvent.MOUSE_DRAGGED, now, down, x + dx, y, 0, false, MouseEvent.NOBUTTON))
        // No button mask on release, since none is held any more.
        view.dispatchEvent(MouseEvent(view, MouseEvent.MOUSE_RELEASED, now, 0, x + dx, y, 1, false, MouseEvent.BUTTON1))
    }

    /** Presses OK and waits until the dialog has closed and the template is merged. */
    fun ok() = close("OK")

    fun cancel() = close("Cancel")

    private fun close(text: String) {
        // Pressed later, so the caller is not blocked while the close runs. The close is then
        // waited for.
        EditorFixture.pressLater(EditorFixture.button(dialog, text))
        EditorFixture.awaitClosed(dialog)
    }

    companion object {
        /** Sends CMD_APPLY_TEMPLATE, picks [template] in the chooser and waits for the template dialog. */
        fun open(template: File): TemplateApplyWindow {
            val before = choose("CMD_APPLY_TEMPLATE", template)
            // The template dialog is the new one that holds a layout panel. This skips the chooser
            // and notices.
            val dialog = EditorFixture.awaitDialog(30_000) { d -> d !in before && EditorFixture.components(d).any { it is LayoutPanel } }
            // the notice of a distributed template (one in the template folder), shown on opening
            val notice = EditorFixture.awaitDialog(30_000) { d -> EditorFixture.isMessage(d) }
            // Dismissed, or the template dialog stays behind it.
            EditorFixture.pressLater(EditorFixture.button(notice, "OK"))
            return TemplateApplyWindow(dialog)
        }

        /**
         * Clicks the menu item of [cmd], which shows the template chooser, and picks [template]
         * there; returns the dialogs shown until then.
         */
        fun choose(cmd: String, template: File): List<JDialog> {
            // This grows with every dialog seen, so none is matched twice.
            val before = EditorFixture.openDialogs().toMutableList()
            EditorFixture.pressLater(EditorFixture.menuItem(cmd))
            while (true) {
                val d = EditorFixture.awaitDialog(30_000) { it !in before }
                before += d
                val parts = onUi { EditorFixture.components(d) }
                val list = parts.filterIsInstance<JList<*>>().singleOrNull()
                // A dialog with no list is the notice. It is recognised by its check box.
                if (list == null) {
                    // the copyright notice shown once before the first chooser
                    check(parts.any { it is JCheckBox }) { "not the chooser: $d" }
                    EditorFixture.pressLater(EditorFixture.button(d, "OK"))
                    continue
                }
                onUi { list.setSelectedValue(template, true) }
                // If the file is not in the list, the selection is not the template, and this
                // check stops the test.
                check(onUi { list.selectedValue } == template) { "$template is not listed" }
                EditorFixture.pressLater(EditorFixture.button(d, "OK"))
                // Every dialog seen is returned, so callers can tell the next new one.
                return before
            }
        }
    }
}
