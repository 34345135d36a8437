/*
 * A numeric control that changes a value by dragging horizontally across a label, with a text
 * field for typed entry; subclasses supply onPressed, onDragBegin, onDragEnd and onValueChanged. A
 * press records the anchor x and resets dragCount, then calls onPressed and onDragBegin. Each
 * accepted drag turns the pixel delta into a value through currentScale, dragRatio, stepSize and
 * applyScale, reports it with settle true, then re-anchors through clampDrag. Release or loss of
 * focus sends a final onValueChanged(0f, …, false) if any drag events were counted. For typed
 * entry, a click arms the field, and Enter, Escape, loss of focus or a press elsewhere go to
 * onCommit, which clears armed and settled and marks the field committed.
 */
package com.telvifen.ui.control.spinner

import com.telvifen.cursor.CursorSet
import com.telvifen.flags.FeatureFlagsG
import com.telvifen.type.CCursor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.event.CKeyCode
import com.telvifen.util.GuiUtils
import com.telvifen.util.PenInput
import app.text.Messages
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionListener
import java.awt.image.BufferedImage
import javax.swing.AbstractAction
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder
import javax.swing.border.LineBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.EventListenerList
import javax.swing.text.JTextComponent

abstract class DragValueField(mouseDragScale: Float, mouseDragSpeed: Int) : DragPanelBase() {
    val maxDigits = 4
    val precision = 2
    val minValue = -1
    val maxValue = -1
    var scale = 1.0f
    open val currentScale: Float
        get() = scale
    val label = JLabel()
    val textField = JTextField()
    /**
     * Starts far from any real label x, so the first drag event is never taken for a repeat of the
     * previous x.
     */
    private var dragX = -30000
    /**
     * Origin of the current pixel delta; set to the press x and replaced by the possibly clamped x
     * after each applied step.
     */
    var dragStartPos = 0
        @JvmName("getDragStartPos")
        get
        @JvmName("setDragStartPos")
        set
    /**
     * Press x; clampDrag uses it as the anchor, so the pointer is held within 5 px of where the
     * drag began.
     */
    var dragEndPos = 0
        @JvmName("getDragEndPos")
        get
        @JvmName("setDragEndPos")
        set
    /**
     * Drag events counted since the last applied step; a value above zero at release or focus loss
     * triggers the closing onValueChanged call.
     */
    var dragCount = 0
        @JvmName("getDragCount")
        get
        @JvmName("setDragCount")
        set
    /**
     * Used twice: as the event-thinning interval and as the divisor of the per-step value.
     */
    var stepSize = 1
        @JvmName("getStepSize")
        get
        @JvmName("setStepSize")
        set
    private var dirty = false
    var dragRatio = 1.0f
        @JvmName("getDragRatio")
        get
        @JvmName("setDragRatio")
        set
    private var armed = false
    /**
     * Set by onDragStart on a click and cleared by onCommit; while true, mouseReleased does
     * nothing and text edits mark the field settled.
     */
    protected var isArmed: Boolean
        get() = armed
        private set(value) {
            armed = value
        }
    private var committed = false
    /**
     * Set by onCommit and cleared by onDragStart; while editing, it stops focus loss or an outside
     * press from committing a second time.
     */
    protected var isCommitted: Boolean
        get() = committed
        private set(value) {
            committed = value
        }
    private var editing = false
    var isEditing: Boolean
        get() = editing
        set(value) {
            editing = value
        }
    private var settled = false
    /**
     * True once the document changes while editing and armed; passed as the settle flag on commit,
     * and reset by focusGained and onCommit.
     */
    protected var isSettled: Boolean
        get() = settled
        set(value) {
            settled = value
        }
    private var pressing = false
    var isPressing: Boolean
        get() = pressing
        set(value) {
            pressing = value
        }
    open var isEditable: Boolean
        get() = textField.isEditable
        set(value) {
            textField.isEditable = value
            // Assigning foreground goes through the setForeground override, which colors both the
            // text field and the label.
            val updatedColor = if (value) FlatLaFCommon.theme.editableForeground()
                            else FlatLaFCommon.theme.disabledForeground()
            foreground = updatedColor
        }
    val listeners = EventListenerList()
    var valueCallback: ((Boolean) -> Boolean)? = null


    companion object {
        /**
         * A new TYPE_INT_ARGB image is fully transparent, so this cursor hides the pointer during
         * a drag.
         */
        private val blankImage = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
        private val blankCursor = Toolkit.getDefaultToolkit().createCustomCursor(blankImage, Point(0, 0), "blank cursor")

        fun getBlankCursor(): Cursor {
            return blankCursor
        }

        private fun handleAction(field: DragValueField, evt: ActionEvent?) {
            // Enter commits; settle is true only while isEditing is set.
            if (!field.isEditing) {
                field.onCommit(true, false)
            } else {
                field.onCommit(true, true)
            }
        }

        // Commits the edit when the mouse is pressed anywhere outside the text field
        private fun handleGlobalEvent(field: DragValueField, _event: AWTEvent) {
            try {
                if (_event.id == MouseEvent.MOUSE_PRESSED) {
                    // Presses on the text field itself keep editing; any other press commits, or
                    // commits with the current settled state if the field is editing and not yet
                    // committed.
                    if ((_event as MouseEvent).component !== field.textField) {
                        if (!field.isEditing) {
                            field.onCommit(true, false)
                        } else if (!field.isCommitted) {
                            field.onCommit(true, field.isSettled)
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any throwable is printed here instead of being passed on to the event dispatch
                // that called the listener.
                e.printStackTrace()
            }
        }
    }

    fun setDirty(value: Boolean) {
        dirty = value
    }

    protected fun setDragConfig(ratio: Float, step: Int) {
        dragRatio = ratio
        stepSize = step
    }

    init{
        setDragConfig(mouseDragScale, mouseDragSpeed)
        val preferredSize = Dimension(50, 20)
        label.preferredSize = preferredSize
        textField.preferredSize = preferredSize

        val borderTitle = FlatLaFCommon.theme.borderColor()
        label.border = CompoundBorder(LineBorder(borderTitle, 1), EmptyBorder(1, 2, 1, 2))
        textField.border = CompoundBorder(LineBorder(borderTitle, 1), EmptyBorder(1, 2, 1, 2))
        label.isOpaque = true
        label.background = FlatLaFCommon.theme.fieldBackground()
        label.font = textField.font
        label.horizontalAlignment = SwingConstants.RIGHT
        textField.horizontalAlignment = SwingConstants.RIGHT

        textField.isRequestFocusEnabled = true
        textField.addFocusListener(object : FocusListener {

            override fun focusLost(e: FocusEvent) {
                // Escape held while focus leaves is treated as a cancel, so commit is passed as
                // false.
                val isEscaped = GuiUtils.isKeyDown(CKeyCode.VK_ESCAPE.vkCode, 1000)
                if (!isEditing) {
                    onCommit(!isEscaped, true)
                } else if (!isCommitted) {
                    onCommit(!isEscaped, isSettled)
                }
            }

            override fun focusGained(evt: FocusEvent) {
                try {
                    textField.cursor = CCursor.textCursor().jCursor
                    val text = textField.text
                    // Parses only as a check; text that is not a float, e.g. "abc", is cleared
                    // before editing.
                    text.toFloat()
                } catch (e: NumberFormatException) {
                    textField.text = ""
                }
                isSettled = false
            }
        })

        textField.addActionListener(object : ActionListener {
            override fun actionPerformed(evt: ActionEvent?) {
                handleAction(this@DragValueField, evt)
            }
        }
        )
        textField.document.addDocumentListener(object : DocumentListener {
            fun notifyEdit() {
                // Typing counts as settling only while the field is editing and armed by a click.
                if (!isEditing) {
                    return
                }
                if (!isArmed) {
                    return
                }
                isSettled = true
            }

            override fun insertUpdate(evt: DocumentEvent?) {
                notifyEdit()
            }

            override fun removeUpdate(evt: DocumentEvent?) {
                notifyEdit()
            }

            override fun changedUpdate(evt: DocumentEvent?) {
                notifyEdit()
            }
        }
        )
        // A keymap of its own, so the Escape binding stays local to this field
        var _kp = JTextComponent.addKeymap(null, textField.keymap)
        _kp.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), object : AbstractAction() {
            override fun actionPerformed(evt: ActionEvent) {
                // Escape cancels: commit and settle are both false.
                onCommit(false, false)
            }
        }
        )
        textField.keymap = _kp

        label.addFocusListener(object : FocusAdapter() {
            override fun focusLost(e: FocusEvent?) {
                val rootPane = label.rootPane
                val contentPane = rootPane?.contentPane
                contentPane?.cursor = CCursor.defaultCursor().jCursor
                label.cursor = CCursor.defaultCursor().jCursor
                // Focus leaving mid-drag finishes the drag the same way a release does.
                if (isPressing && dragCount > 0) {
                    onValueChanged(0f, DragPanelBase.isHintEnabled(), false)
                    dragCount = 0
                }
                super.focusLost(e)
            }
        }
        )
        label.addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent?) {
                val parent = label.parent
                // A blank cursor on the parent means a drag is in progress, so the label keeps the
                // pointer hidden.
                if ((parent?.cursor) == getBlankCursor()) {
                    label.cursor = getBlankCursor()
                } else if (isEditable) {
                    // Falls back to the default cursor when the arrow set has none for this label.
                    var arrowCursor = CursorSet.arrowBig().getCursorForComponent(label)
                    if (arrowCursor == null) {
                        arrowCursor = Cursor.getDefaultCursor()
                    }
                    label.cursor = arrowCursor
                    label.toolTipText = Messages.instance.translate("CORE-0246")
                }
                super.mouseEntered(e)
            }

            override fun mousePressed(e: MouseEvent) {
                if (!isEnabled || !isEditable) {
                    return
                }
                dragEndPos = e.x
                dragStartPos = e.x
                dragCount = 0
                // Focus on the label lets its focusLost handler finish the drag if focus moves
                // away before release.
                label.requestFocusInWindow()
                this@DragValueField.onPressed()
                this@DragValueField.onDragBegin()
            }

            override fun mouseClicked(e: MouseEvent) {
                if (!isEnabled || !isEditable) {
                    return
                }
                // A click arms the field for typed editing and clears the committed flag.
                onDragStart()
            }

            override fun mouseReleased(e: MouseEvent) {
                // While armed, the release leaves cursors, the pending value and onDragEnd
                // untouched.
                if (isArmed) {
                    return
                }
                val rootPane = label.rootPane
                val contentPane = rootPane.contentPane
                contentPane.cursor = CCursor.defaultCursor().jCursor
                label.cursor = CCursor.defaultCursor().jCursor
                if (!isEditable) {
                    return
                }
                if (dragCount > 0) {
                    onValueChanged(0f, DragPanelBase.isHintEnabled(), false)
                    dragCount = 0
                }
                this@DragValueField.onDragEnd()
            }

            override fun mouseExited(e: MouseEvent) {
                // While the label owns focus, leaving it keeps the drag cursor state.
                if (label.isFocusOwner) {
                    return
                }
                val rootPane = label.rootPane
                val contentPane = rootPane.contentPane
                contentPane.cursor = CCursor.defaultCursor().jCursor
                label.cursor = CCursor.defaultCursor().jCursor
                if (isEditable && dragCount > 0) {
                }
            }
        }
        )
        label.addMouseMotionListener(object : MouseMotionListener {
            override fun mouseMoved(e: MouseEvent) {
            }

            override fun mouseDragged(e: MouseEvent) {
                if (!isEnabled || !isEditable) {
                    return
                }
                // Skips the event caused by clampDrag moving the pointer, so the jump is not read
                // as user movement.
                if (isDragging) {
                    isDragging = false
                    return
                }
                var mx = e.x
                // An event at the same x as the last one is ignored.
                if (dragX == mx) {
                    return
                }
                dragX = mx

                // Only every stepSize-th drag event changes the value
                dragCount++
                if (dragCount < stepSize) {
                    // With stepSize 3 the first step applies on the third event; dragCount then
                    // resets to 1, so later steps apply on every second event. dragCount is
                    // counted before the zero-value check, so it stays above zero for release.
                    return
                }
                dragCount = 1
                if (!PenInput.instance.isStylusOrEraser() && isEditable) {
                    // The pointer is hidden for mouse drags but not for stylus or eraser input.
                    label.rootPane.contentPane.cursor = getBlankCursor()
                    label.parent.cursor = getBlankCursor()
                }
                if (!isEditable || !label.isVisible) {
                    return
                }
                val cscale = currentScale
                // E.g. mx 130, dragStartPos 100, scale 2 gives 15. Truncation makes a 1 px move at
                // scale 2 give 0, and that return leaves dragStartPos alone, so small moves add
                // up.
                val value = ((mx - dragStartPos) / cscale).toInt()
                if (value == 0) {
                    return
                }
                // E.g. 15 with dragRatio 0.5 and stepSize 3 gives 2.5.
                val stepValue = value * dragRatio / stepSize
                val scaledValue = applyScale(stepValue)
                onValueChanged(scaledValue, DragPanelBase.isHintEnabled(), true)

                FeatureFlagsG.flagOne
                if (!PenInput.instance.isStylusOrEraser()) {
                    val locationOnScreen = label.locationOnScreen
                    // Passes the label's screen origin, so a move back lands at screen x origin +
                    // dragEndPos ± 5 and y origin + 10. E.g. dragEndPos 100 with mx 120 returns
                    // 105.
                    mx = clampDrag(locationOnScreen, mx, 0, dragEndPos)
                }
                // The next delta is measured from where the pointer now is.
                dragStartPos = mx
                dragX = mx
            }
        }
        )
        this.layout = BorderLayout()
        // Only the label is placed here, in the BorderLayout center, since no constraint is given.
        add(label)
    }

    override fun setEnabled(value: Boolean) {
        super.setEnabled(value)
        textField.isEnabled = value
        label.isEnabled = value
        // The label background follows the enabled state; updateForeground then picks a
        // contrasting text color on the next paint when dirty.
        val updatedColor = if (value) FlatLaFCommon.theme.fieldBackground() else FlatLaFCommon.theme.disabledBackground()
        label.background = updatedColor
    }

    /**
     * Sends each event it receives to handleGlobalEvent for this instance; AWT delivers events
     * only once it is added to the toolkit.
     */
    val globalListener: AWTEventListener = AWTEventListener { event -> handleGlobalEvent(this, event) }

    override fun setCursor(cursor: Cursor) {
        // Applies the cursor to both children instead of the panel itself.
        textField.cursor = cursor
        label.cursor = cursor
    }

    protected open fun onDragStart() {
        isArmed = true
        isCommitted = false
    }

    protected abstract fun onPressed()

    protected open fun onCommit(commit: Boolean, settle: Boolean) {
        // After this, while editing, focus loss and outside presses skip committing until a click
        // calls onDragStart again.
        isArmed = false
        isCommitted = true
        isSettled = false
    }

    abstract fun onDragBegin()

    abstract fun onDragEnd()

    /**
     * Hook for subclasses to rescale each drag step; the default leaves it unchanged.
     */
    protected open fun applyScale(value: Float): Float {
        return value
    }

    private fun updateForeground() {
        // Runs on every paint, so it returns early unless marked dirty and skips assigning a color
        // the label already has.
        if (!dirty) {
            return
        }
        if (!isEditable) {
            if (label.foreground == FlatLaFCommon.theme.disabledForeground()) {
                return
            }
            label.foreground = FlatLaFCommon.theme.disabledForeground()
        } else {
            val afColor = label.background
            // Picks a text color that contrasts with the label's current background.
            val updatedColor = FlatLaFCommon.theme.contrastForeground(afColor)
            if (label.foreground == updatedColor) {
                return
            }
            label.foreground = updatedColor
        }
    }

    fun addSpinnerListener(listener: SpinnerListener) {
        // Listeners are stored under the SpinnerListener class key, so removal needs the same key.
        listeners.add(SpinnerListener::class.java, listener)
    }

    @Suppress("unused")
    fun removeSpinnerListener(listener: SpinnerListener) {
        listeners.remove(SpinnerListener::class.java, listener)
    }

    protected abstract fun onValueChanged(value: Float, commit: Boolean, settle: Boolean)

    // May run from the superclass constructor, before the fields are set
    override fun setForeground(color: Color) {
        if (textField == null) {
            return
        }
        if (label == null) {
            return
        }
        textField.foreground = color
        label.foreground = color
    }

    override fun paint(g: Graphics?) {
        // Brings the label color up to date before the children are painted.
        updateForeground()
        super.paint(g)
    }
}
