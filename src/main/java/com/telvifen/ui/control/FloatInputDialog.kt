/*
 * Shows a borderless, always-on-top text field over a float slider so its value can be typed, then
 * writes the result back to the slider. The constructor formats the value into the field, places
 * and sizes the dialog on the slider's screen, and wires Enter, Escape and text-change handlers.
 * Opening registers a toolkit-wide event listener and closing removes it. Every path ends in
 * finish, which the committed flag limits to one effective run, while deferred records whether
 * text changed under auto-apply and so decides whether a commit on deactivation also notifies.
 */
package com.telvifen.ui.control

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CPoint
import com.telvifen.type.CSize
import com.telvifen.ui.control.CSlidableFloat.SliderSource
import com.telvifen.ui.window.DialogBase
import com.telvifen.ui.window.WindowEvent2
import com.telvifen.ui.window.WindowModality
import java.awt.AWTEvent
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.AWTEventListener
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.util.Locale
import javax.swing.AbstractAction
import javax.swing.KeyStroke
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

class FloatInputDialog(window: Window, private val slider: SliderSource) :
    DialogBase(window, null, WindowModality.MODELESS) {
    private val textField: CTextField
    /**
     * True once text is edited under auto-apply before finish runs; reset on open, close and
     * finish, and passed as the notify flag when deactivation commits.
     */
    private var deferred = false
    /**
     * The same instance must go to both add and remove on the toolkit, so it is created once and
     * cannot be replaced from outside.
     */
    var eventListener: AWTEventListener = AWTEventListener { event -> handleGlobalEvent(this, event) }
        private set
    private val originalValue: Float
    /**
     * Set first in finish, so later global events cannot finish twice and the text finish itself
     * restores does not mark the edit deferred.
     */
    private var committed = false
    private val autoApply: Boolean
    private var currentValue: Float

    init {
        val field = CTextField()
        val format = slider.customFormat() ?: slider.defaultFormat()
        // Locale.ROOT keeps a period as decimal separator, matching toFloatOrNull in finish, which
        // would reject a comma-formatted number.
        val text = String.format(Locale.ROOT, format, slider.value())
        field.text = text
        textField = field
        originalValue = slider.value()
        currentValue = slider.value()
        autoApply = slider.isAutoApplyEnabled()
        getJDialog().setUndecorated(true)
        setAlwaysOnTop(true)
        setContentPane(textField)
        val screenDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        // Uses the screen whose bounds contain the slider, or the default screen when none does.
        val sliderLocation = slider.getLocationOnScreen()
        val foundDevice = screenDevices.firstOrNull { device: GraphicsDevice ->
            device.getDefaultConfiguration().getBounds()
                .contains(sliderLocation.x.toInt(), sliderLocation.y.toInt())
        }
        val currentScreenDevice =
            foundDevice ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        val location = currentScreenDevice.getDefaultConfiguration().getBounds().getLocation()
        val size = currentScreenDevice.getDefaultConfiguration().getBounds().getSize()
        // Device pixels per logical unit; a 2880-pixel-wide mode over 1440-wide bounds gives 2.0.
        val scaleX =
            currentScreenDevice.getDisplayMode().getWidth().toFloat() / size.width.toFloat()
        val scaleY =
            currentScreenDevice.getDisplayMode().getHeight().toFloat() / size.height.toFloat()
        // The screen with the smallest width ratio supplies the factors for the chosen screen's
        // origin, or 1 by 1 when no screens are reported.
        val min = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().minByOrNull { device: GraphicsDevice ->
            device.getDisplayMode().getWidth()
                .toFloat() / device.getDefaultConfiguration().getBounds().getWidth()
                .toFloat()
        }
        val minScale = if (min != null) GVector2(
            min.getDisplayMode().getWidth()
                .toFloat() / min.getDefaultConfiguration().getBounds().getWidth().toFloat(),
            min.getDisplayMode().getHeight()
                .toFloat() / min.getDefaultConfiguration().getBounds().getHeight().toFloat()
        ) else GVector2(1.0f, 1.0f)
        // Place the dialog over the slider, converting logical coordinates to device pixels
        val locationOnScreen = slider.getLocationOnScreen()
        val baseX = (location.x * minScale.x).toInt()
        val offsetX =
            ((locationOnScreen.x.toFloat() - location.x) * scaleX).toInt()
        // Scaled origin plus the slider's scaled offset on its screen: origin 1440, minimum ratio
        // 1, slider x 1500 and scaleX 2 give 1440 + 120 = 1560.
        val screenX = baseX + offsetX
        val baseY = (location.y * minScale.y).toInt()
        val offsetY =
            ((locationOnScreen.y.toFloat() - location.y) * scaleY).toInt()
        setLocation(CPoint(screenX, baseY + offsetY))
        // A 100 by 20 preferred size at ratios of 2 becomes 200 by 40 for both field and dialog.
        val width = slider.getPreferredSize().getWidth()
            .toFloat() * scaleX
        val height = slider.getPreferredSize().getHeight()
            .toFloat() * scaleY
        val dialogSize = CSize(width.toInt(), height.toInt())
        textField.setPrefSize(dialogSize)
        setSize(dialogSize)
        setOnWindowOpened { windowEvent: WindowEvent2 ->
            setDeferred(this, false)
            // Both masks go to the one listener, so while open it sees mouse and window events
            // from every window.
            Toolkit.getDefaultToolkit()
                .addAWTEventListener(this.eventListener, AWTEvent.MOUSE_EVENT_MASK)
            Toolkit.getDefaultToolkit()
                .addAWTEventListener(this.eventListener, AWTEvent.WINDOW_EVENT_MASK)
        }
        setOnWindowClosed { windowEvent: WindowEvent2 ->
            setDeferred(this, false)
            Toolkit.getDefaultToolkit().removeAWTEventListener(this.eventListener)
        }
        textField.getJTextField().addActionListener { actionEvent ->
            onEnterPressed(
                this,
                actionEvent
            )
        }
        // Any insert, removal or attribute change marks the edit deferred, only under auto-apply
        // and before finish.
        textField.getJTextField().getDocument().addDocumentListener(object : DocumentListener {
            private fun onDocumentChanged() {
                if (!isAutoApply(this@FloatInputDialog)) {
                    return
                }
                if (isCommitted(this@FloatInputDialog)) {
                    return
                }
                setDeferred(this@FloatInputDialog, true)
            }

            override fun changedUpdate(documentEvent: DocumentEvent?) {
                onDocumentChanged()
            }

            override fun insertUpdate(documentEvent: DocumentEvent?) {
                onDocumentChanged()
            }

            override fun removeUpdate(documentEvent: DocumentEvent?) {
                onDocumentChanged()
            }
        })
        // Unnamed keymap resolving to the field's current one, so existing bindings stay and
        // Escape is added to cancel.
        val keymap = JTextComponent.addKeymap(null as String?, textField.getJTextField().getKeymap())
        keymap.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), object : AbstractAction() {
                override fun actionPerformed(actionEvent: ActionEvent) {
                    finishWith(this@FloatInputDialog, false, false)
                }
            })
        textField.getJTextField().setKeymap(keymap)
        textField.focusTextField()
    }

    /**
     * Unparsable text such as "abc" falls back to currentValue. A commit writes to the slider only
     * when the value differs from originalValue, calling commitValue only if notify is set; a
     * cancel restores the original text and value. The dialog is then hidden and disposed, focus
     * moves to the first focusable window up the owner chain, and the slider is told the edit
     * ended.
     */
    private fun finish(commit: Boolean, notify: Boolean) {
        committed = true
        deferred = false
        val parsed = textField.getText().toFloatOrNull()
        val value = parsed ?: currentValue
        if (commit) {
            if (originalValue != value) {
                slider.setValue(value, true)
                if (notify) {
                    slider.commitValue(value)
                }
            }
        } else {
            textField.setText(originalValue.toString())
            slider.setValue(originalValue, true)
        }
        hide()
        dispose()
        val owner = getOwner()
        val window =
            findFocusableWindow(if (owner != null) owner.getJWindow() else null as Window?)
        if (window != null) {
            window.requestFocus()
        }
        slider.onEditFinished()
    }


    companion object {
        /**
         * Without auto-apply this commits and notifies once. With it, the edit finishes once,
         * and notifies only if the text was edited.
         */
        private fun commitOnDeactivate(dialog: FloatInputDialog) {
            if (!dialog.autoApply && !dialog.committed) {
                dialog.finish(true, true)
            } else if (!dialog.committed) {
                dialog.finish(true, dialog.deferred)
            }
        }

        /**
         * The first id is treated as a mouse event and commits when it comes from any component
         * but the text field; the other two are treated as window events and commit only for this
         * dialog's window. Throwables are printed, never rethrown into event dispatch.
         */
        private fun handleGlobalEvent(dialog: FloatInputDialog, event: AWTEvent) {
            try {
                if (event.id == 501) {
                    val mouseEvent = event as? MouseEvent
                    if (mouseEvent == null) {
                        return
                    }
                    if (mouseEvent.component !== dialog.textField.getJComponent()) {
                        commitOnDeactivate(dialog)
                    }
                } else if (event.id == 209 || event.id == 208) {
                    val windowEvent = event as? WindowEvent
                    if (windowEvent == null) {
                        return
                    }
                    if (windowEvent.component == dialog.getJWindow()) {
                        commitOnDeactivate(dialog)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        private fun onEnterPressed(dialog: FloatInputDialog, event: ActionEvent) {
            dialog.finish(true, true)
        }

        private fun findFocusableWindow(window: Window?): Window? {
            if (window == null) {
                return null
            }
            if (window.isFocusableWindow()) {
                return window
            }
            // Walks the owner chain; null when it ends without a focusable window.
            return findFocusableWindow(window.getOwner())
        }

        private fun setDeferred(dialog: FloatInputDialog, value: Boolean) {
            dialog.deferred = value
        }

        private fun isAutoApply(dialog: FloatInputDialog): Boolean {
            return dialog.autoApply
        }

        private fun isCommitted(dialog: FloatInputDialog): Boolean {
            return dialog.committed
        }

        private fun finishWith(dialog: FloatInputDialog, commit: Boolean, notify: Boolean) {
            dialog.finish(commit, notify)
        }
    }
}
