package com.telvifen.cubism.appCtrlImpl.ui

import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.ui.AnchorSelector.AnchorLayout.AnchorPosition
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.GridLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * キャンバスサイズの変更 UI.
 */
object CanvasSizeUi {
    /**
     * The canvas size dialog: the new width and height in pixels, and the anchor the model keeps
     * its place at. Shown by its caller; [isApproved] tells whether OK closed it.
     */
    class AnchorLayout(owner: Frame?, modal: Boolean) : JDialog(owner, Messages.identity("Canvas Size"), modal) {

        /** The anchor chosen. */
        class Anchor(val position: AnchorPosition)

        /**
         * Each side is kept within 1..MAX_SIZE. The fields show 1 until setCanvasSize is called.
         */
        private val widthField = JSpinner(SpinnerNumberModel(1, 1, MAX_SIZE, 1))
        private val heightField = JSpinner(SpinnerNumberModel(1, 1, MAX_SIZE, 1))
        private val selector = AnchorSelector()
        private var approved = false

        init {
            // The canvas size dialog asks for a result, so it is always modal.
            isModal = true
            // Closing the window leaves approved false, the same as Cancel.
            defaultCloseOperation = DISPOSE_ON_CLOSE
        }

        /** Builds the dialog's content. */
        fun setupLayout() {
            val sizes = JPanel(GridLayout(2, 2, 8, 4))
            sizes.add(JLabel("W"))
            sizes.add(widthField)
            sizes.add(JLabel("H"))
            sizes.add(heightField)
            val anchor = JPanel(FlowLayout(FlowLayout.CENTER))
            anchor.add(selector)
            val ok = JButton("OK")
            ok.addActionListener {
                // Pushes typed but uncommitted text into the value before it is read. If the text
                // does not parse, commitEdit throws and the dialog stays open and unapproved.
                widthField.commitEdit()
                heightField.commitEdit()
                approved = true
                dispose()
            }
            val cancel = JButton(Messages.translate("CUBI-1386"))
            cancel.addActionListener { dispose() }
            val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
            buttons.add(ok)
            buttons.add(cancel)
            val content = JPanel(BorderLayout(8, 8))
            content.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
            content.add(sizes, BorderLayout.NORTH)
            content.add(anchor, BorderLayout.CENTER)
            content.add(buttons, BorderLayout.SOUTH)
            contentPane = content
            // Enter presses OK.
            rootPane.defaultButton = ok
        }

        /** The size the fields start with (the canvas's size now). */
        fun setCanvasSize(width: Int, height: Int) {
            widthField.value = width
            heightField.value = height
        }

        fun isApproved(): Boolean = approved

        /**
         * The model is a SpinnerNumberModel, so the value is a Number.
         */
        fun resultWidth(): Int = (widthField.value as Number).toInt()

        fun resultHeight(): Int = (heightField.value as Number).toInt()

        fun anchor(): Anchor = Anchor(selector.position)

        companion object {
            // The largest width or height the fields accept.
            private const val MAX_SIZE = 16384
        }
    }
}
