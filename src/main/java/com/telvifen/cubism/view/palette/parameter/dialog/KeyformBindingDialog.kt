/*
 * Builds and runs a modal OK/cancel dialog around one parameter's keyforms, made of a slider
 * panel, an icon-button toolbar, a scrollable keyform list and an error label. Construction runs
 * initDialog, which sets up the window, its handlers and the width-snapping listeners, and then
 * buildLayout, which fills the shared container; show() then packs and places the window.
 * Confirming is gated twice: canConfirm asks list.isValid(), and the enabled check writes its
 * message into the label. Confirming runs applyChanges, which marks the model updated, repaints,
 * resets or reapplies extended interpolation, flushes it and closes ExtensionInterpolationDialog.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.CExtendedInterpolationExtension
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.ExtendedInterpolationActions
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.view.palette.parameter.NumberTextUtils
import com.telvifen.cubism.view.palette.parameter.ParameterPalette
import com.telvifen.cubism.view.palette.parameter.ui.KeyformListPanel
import com.telvifen.cubism.view.palette.parameter.ui.KeyformSliderPanel
import com.telvifen.cubism.view.palette.parameter.ui.SingleParameterRowWidget
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.MultiResImage
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CPoint
import com.telvifen.type.CSize
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.GuiUtils

import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.MouseInfo
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * Modal dialog for editing the keyforms of a parameter.
 */
class KeyformBindingDialog(
    private val parameterSource: CParameterSource,
    private val rowWidget: SingleParameterRowWidget,
    private val controllableSources: List<ACParameterControllableSource>,
    private val host: ParameterPalette,
    private val window: CWindow
) {

    /**
     * Opens the secondary dialog that asks for a single keyform value.
     */
    private val addKeyformButton = CIconButton(addKeyformIcon) { showAddKeyformDialog() }
    /**
     * Clicking only reruns list.refreshList(); whether the button is enabled is set separately by
     * updateRemoveButtonState.
     */
    private val removeKeyformButton = CIconButton(removeKeyformIcon) { refreshList() }
    /**
     * Copied from list.interpolationEnabled during buildLayout and read only by applyChanges.
     */
    private var interpolationEnabled: Boolean = false
    /**
     * Holds the validation message from the enabled check; buildLayout gives it the theme's error
     * color.
     */
    private val label = CLabel()

    /**
     * Root content box; its width drives the multiple-of-20 listeners and the spacer widths
     * computed in buildLayout.
     */
    val container = CVBox()

    /**
     * Both panels receive this dialog instance, so they are created before the init block that
     * lays them out.
     */
    val sliderPanel: KeyformSliderPanel = KeyformSliderPanel(parameterSource, this)
    val list: KeyformListPanel = KeyformListPanel(parameterSource, controllableSources, host, this)

    /**
     * canConfirm checks the whole list via isValid, independently of the validateValue check
     * installed in initDialog.
     */
    val mainDialog: OkCancelDialog = object : OkCancelDialog(Messages["CUB3-0713"], false, window.jWindow) {
        override fun canConfirm(): Boolean {
            return this@KeyformBindingDialog.list.isValid()
        }
    }

    /**
     * Property initializers run in textual order, so list, sliderPanel and mainDialog already
     * exist when these calls use them.
     */
    init {
        initDialog()
        buildLayout()
    }

    /**
     * Runs on confirm. It resets the list, marks the parameter set updated, repaints the host
     * canvas, revalidates the row widget and bumps the document's modification time when a
     * document is open.
     */
    private fun applyChanges() {
        list.reset()
        host.currentModel.parameterSet.setUpdated()

        host.pack.repaintCanvas()
        rowWidget.revalidate()
        host.pack.currentDoc?.updateLastModifiedTime()

        // Reset happens for every keyform source before any extension is reapplied below.
        if (interpolationEnabled) {
            for (source in list.keyforms()) {
                ExtendedInterpolationActions.reset(source)
            }
        }

        // For each controllable source, only the first CExtendedInterpolationExtension in its
        // extensions is used; sources with none reach the continue and are skipped.
        for (source in controllableSources) {
            val extensions = source.extensions
            var extension: ACExtension? = null
            for (extension1 in extensions) {
                if (extension1 is CExtendedInterpolationExtension) {
                    extension = extension1
                    break
                }
            }

            val interpolationExtension = extension as? CExtendedInterpolationExtension
            interpolationExtension ?: continue
            ExtendedInterpolationActions.apply(interpolationExtension, true)
        }

        // Flushing happens once, after all apply calls, against the host pack.
        ExtendedInterpolationActions.flush(host.pack)
        ExtensionInterpolationDialog.close()
    }


    /**
     * Fixed 648x480, non-resizable and application-modal; the title is the message text directly
     * followed by the parameter name.
     */
    private fun initDialog() {
        mainDialog.apply {
            val dailog = this.dialog
            dailog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
            dailog.setSize(Dimension(648, 480))
            dailog.title = "${Messages["CUB3-0713"]}${parameterSource.name}"
            dailog.isResizable = false

            // Cancel goes through the shared CancelAction object rather than a per-dialog lambda.
            setOnCancel(CancelAction)

            setOnConfirm {
                applyChanges()
            }

            // Returns false and shows the error text when list.validateValue(parameterSource)
            // fails; on success it clears the label, so the message never lingers.
            setEnabledCheck {
                if (!list.validateValue(parameterSource)) {
                    label.text = Messages["CUB3-1117"]
                    false
                } else {
                    label.text = ""
                    true
                }
            }

            // Widen the dialog until the content width is a multiple of 20
            dailog.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent?) {
                    // The event is assumed non-null. The copied bounds grow one pixel per pass and
                    // are reassigned until the container width is a multiple of 20; if the
                    // container tracked the dialog width exactly, a width of 605 would take 15
                    // passes to reach 620.
                    val b = e!!.component.bounds
                    while (container.width % 20 != 0) {
                        e.component.invalidate()
                        b.width++
                        e.component.bounds = b
                        e.component.revalidate()
                        e.component.repaint()
                    }
                    super.componentResized(e)
                }
            })

            // Applies the same width snapping after a mouse release on the dialog.
            dailog.addMouseListener(object : MouseAdapter() {
                override fun mouseReleased(e: MouseEvent) {
                    val b = e.component.bounds
                    while (container.width % 20 != 0) {
                        e.component.invalidate()
                        b.width++
                        e.component.bounds = b
                        e.component.revalidate()
                        e.component.repaint()
                    }
                    super.mouseReleased(e)
                }
            })
        }
    }

    private fun refreshList() {
        list.refreshList()
    }

    /**
     * Secondary application-modal dialog owned by mainDialog's window, with a text field starting
     * at "0".
     */
    private fun showAddKeyformDialog() {
        OkCancelDialog(Messages["CUB3-0272"], false, mainDialog.jWindow).apply {
            dialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL

            val field = CTextField("0")

            val box = CVBox().apply {
                +CSpacer(0, 20)
                +CHBox().apply {
                    +CSpacer(40, 0)
                    +CLabel().apply {
                        text = Messages["CUB3-0717"]
                    }
                    +field.apply {
                        prefSize = CSize(100, 30)
                        // Focus loss normalizes the text, and every input event reruns the enabled
                        // check so OK tracks the typed value.
                        setOnFocusLost {
                            text = NumberTextUtils.normalizeNumber(text)
                        }
                        setOnInputEvent {
                            updateEnabledState()
                        }
                    }
                    +CSpacer(40, 0)
                }
                +CSpacer(0, 20)
            }
            setContent(box)

            setEnabledCheck {
                // Non-numeric text such as "abc" disables OK. The snap epsilon comes from the last
                // controllable source's binding for this parameter's guid, with 0.001f when no
                // binding exists; last() throws if controllableSources is empty.
                val value = field.text.toFloatOrNull() ?: return@setEnabledCheck false
                val v = controllableSources.last().keyformGridSource.findKeyformBinding(parameterSource.guid)
                val snap = v?.snapEpsilon ?: 0.001f
                list.validateValue(value, snap)
            }

            setOnConfirm {
                // Normalizes again so the applied value uses normalized text even when focus never
                // left the field.
                field.text = NumberTextUtils.normalizeNumber(field.text)
                list.applyValue(field.text.toFloat())
            }

            // Placed 400 pixels left of and 100 above the pointer, then packed, with the packed
            // size kept as the minimum size.
            location = CPoint(MouseInfo.getPointerInfo().location.x - 400, MouseInfo.getPointerInfo().location.y - 100)
            pack()
            minSize = CSize(width, height)
            WindowShowHelper.showAtBounds(this, BoundsKeyManager.BoundsKey.ParamKeyformSettingDialog, mainDialog.jWindow)
        }
    }

    /**
     * The local container shadows the property but is the same CVBox, so widths read here are its
     * size at build time.
     */
    private fun buildLayout() {
        mainDialog.apply {
            val container = container.apply {
                +CSpacer().apply { prefHeight = 10 }

                +sliderPanel.box

                +CHBox().apply {
                    +CIconButton(insertKeyformIcon) { list.addKeyform() }.apply { prefWidth = 30 }
                    +CIconButton(addBulkKeyformIcon) { list.addBulkKeyform() }.apply { prefWidth = 30 }
                    +CIconButton(removeAllKeyformIcon) { list.removeAll() }.apply { prefWidth = 30 }
                    +CHBox().apply {
                        // Right-aligned row; the checkbox starts selected and forwards each toggle
                        // to sliderPanel.setOptionEnabled.
                        jPanel.layout = FlowLayout(FlowLayout.RIGHT)
                        +CCheckBox(Messages["CUB3-0714"]).apply {
                            setSelected(true)
                            addOnAction {
                                sliderPanel.setOptionEnabled(isSelected)
                            }
                        }
                        // Row width is the container width minus 200 pixels for the three buttons
                        // and margins.
                        prefWidth = container.width - 200
                    }
                    prefHeight = 40
                }

                +CVBox().apply {

                    +CHBox().apply {
                        +CSpacer().apply { prefWidth = 25 }
                        +CLabel("No")
                        +CSpacer().apply {
                            // Integer arithmetic splits the width left over after 150 pixels three
                            // to two: a width of 650 gives 300 here and 200 for the second spacer.
                            prefWidth = 3 * (container.width - 150) / 5
                        }
                        +CLabel(Messages["CUBI-0875"])
                        +CSpacer().apply {
                            prefWidth = 2 * (container.width - 150) / 5
                        }
                        +addKeyformButton.apply {
                            prefWidth = 30
                        }
                        +removeKeyformButton.apply {
                            prefWidth = 30
                        }
                    }

                    // The list's interpolation flag is captured once here, not re-read at confirm
                    // time.
                    setInterpolationEnabled(list.interpolationEnabled)
                    val scroll = CScrollPane(list.content).apply {
                        prefWidth = 300
                    }

                    // The scroll pane takes all spare vertical space in the bordered box.
                    setVgrow(scroll, FillPolicy.ALWAYS)
                    +scroll

                    // Box is 40 pixels narrower than the container and 300 pixels tall.
                    prefSize = CSize(container.width - 40, 300)
                    border = CLineBorder()
                }


                // Error color follows the current FlatLaF theme.
                label.textColor = CColor(FlatLaFCommon.theme.errorTextColor())
                label.padding = CInsets(0, 10, 10, 10)
                +label
            }

            setContent(container)
        }
    }

    /**
     * Repaints both canvases, packs and adjusts the window, then shows it with its own bounds key,
     * owned by the palette window.
     */
    fun show() {
        repaint()
        mainDialog.pack()
        GuiUtils.adjustWindow(mainDialog)
        WindowShowHelper.showAtBounds(mainDialog, BoundsKeyManager.BoundsKey.ParamKeyformSettingDialog_MainDialog, window.jWindow)
    }

    fun setInterpolationEnabled(value: Boolean) {
        interpolationEnabled = value
    }

    // Disables the remove button while keyforms exist and at most three rows remain
    fun updateRemoveButtonState(rows: ArrayList<Any>) {
        val keyforms = list.keyforms()
        val button = removeKeyformButton
        button.setEnabled(true)
        val hasKeyforms = keyforms.size > 0
        // Two entries of rows count as one row: 6 entries give 3 rows and disable the button when
        // keyforms exist, while 8 entries give 4 rows and leave it enabled.
        val rowCount = rows.size / 2
        if (hasKeyforms && rowCount <= 3) {
            button.setEnabled(false)
        }
    }

    fun repaint() {
        sliderPanel.canvas.repaint()
        host.pack.repaintCanvas()
    }

    /**
     * Icons are loaded once and shared by every instance of the dialog.
     */
    companion object {
        private val removeKeyformIcon = HiDPIUtils.createIcon(
            ResolutionImageSet("image/icons/ParamKFmRemove_20x20_Default.png")
        )
        private val addKeyformIcon = HiDPIUtils.createIcon(
            ResolutionImageSet("image/icons/ParamKFmAdd1_20x20_Default.png")
        )
        private val thumbnailIcon = HiDPIUtils.createMultiResImage(
            ResolutionImageSet("image/parameter/ParamThumbNormal.png")
        )

        private val insertKeyformIcon = HiDPIUtils.createIcon(
            ResolutionImageSet("image/icons/ParamKFmAdd2_24x24_Default.png")
        )
        private val addBulkKeyformIcon = HiDPIUtils.createIcon(
            ResolutionImageSet("image/icons/ParamKFmAdd3_24x24_Default.png")
        )

        private val removeAllKeyformIcon = HiDPIUtils.createIcon(
            ResolutionImageSet("image/icons/ParamKFmRemoveAll_24x24_Default.png")
        )

        fun getThumbnailIcon(): MultiResImage = thumbnailIcon
    }
}
