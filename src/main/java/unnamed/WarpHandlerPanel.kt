/*
 * Builds and refreshes a panel that edits the temporary handler setting and, for warp handlers,
 * shows and changes their grid size. Construction creates the buttons and labels. buildContent
 * must run once before the box has children, and it wires the inspector so each edit recreates the
 * handler. updateFromView then refreshes the manager and shows the grid options only when the
 * current handler is a warp handler. The setting, the inspector and its group come from
 * TemporaryHandlerUi, so every instance shares them.
 */
package unnamed

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.temporaryHandler.warp.TemporaryWarpHandler
import com.telvifen.type.CColor
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.border.CTitledBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import app.text.Messages

class WarpHandlerPanel {
    /**
     * These hold the singleton's objects, so registering the inspector here affects every user of
     * TemporaryHandlerUi.
     */
    private val handlerInspector = TemporaryHandlerUi.handlerInspector
    private val inspectorGroup = TemporaryHandlerUi.inspectorGroup
    private val handlerSetting = TemporaryHandlerUi.handlerSetting

    val content = CVBox()
    /**
     * Guards buildContent so the inspector registration, the callback and the children of content
     * are added once; a second pass would duplicate them.
     */
    private var initialized = false

    /**
     * Assigned in the init block, which runs when the instance is constructed, so these are set
     * before any method can be called.
     */
    private val deleteButton: CButton
    private val twiceColumnButton: CButton
    private val halfColumnButton: CButton
    private val twiceRowButton: CButton
    private val halfRowButton: CButton
    private val widthLabel: CLabel
    private val heightLabel: CLabel
    private val optionsBox: CHBox

    fun buildContent(app: CECompletePack) {
        if (initialized) return;

        // The inspector edits a one-element list holding the shared setting. Later calls return
        // early, so the callback keeps the app given on the first call.
        inspectorGroup.addInspector(handlerInspector)
        inspectorGroup.refresh()

        handlerInspector.setValueList(listOf(handlerSetting))
        handlerInspector.updateInspector()
        handlerInspector.setOnUpdated {
            registerHandler(app)
        }

        content.apply {
            +inspectorGroup.widget
            +optionsBox

            val buttonRow = CHBox().apply {
                +CSpacer()
                +deleteButton
            }
            +buttonRow
        }

        initialized = true
    }

    // Recreates the temporary handler of the selected type in the current modeling view
    private fun registerHandler(app: CECompletePack) {
        // The view is read when an edit arrives, so the handler goes to whichever view is current
        // then; other view types are ignored.
        val view = app.getCurrentViewContext()
        if (view !is CEViewContext_ModelingView) return

        // A null result or any other context type aborts without creating a handler.
        val actionContext = view.createActionPack(null, null) as? ActionContext2 ?: return
        view.getTemporaryHandlerManager().createHandler(handlerSetting.type, actionContext)
    }

    fun updateFromView(view: CEViewContext_ModelingView) {
        // The manager is updated before its current handler is read, so visibility and counts
        // reflect the refreshed state.
        view.getTemporaryHandlerManager().update()

        val handler = view.getTemporaryHandlerManager().getCurrentHandler()
        if (handler is TemporaryWarpHandler) {
            setOptionsVisible(true)
            updateValues(handler)
        } else {
            setOptionsVisible(false)
        }
    }

    private fun setOptionsVisible(visible: Boolean) {
        optionsBox.setVisible(visible)
    }

    private fun updateValues(handler: TemporaryWarpHandler) {
        val rowCount = handler.getRowCount()
        val columnCount = handler.getColumnCount()

        // The row count goes to widthLabel and the column count to heightLabel; with 4 rows and 2
        // columns they read 4 and 2.
        widthLabel.setText(rowCount.toString())
        heightLabel.setText(columnCount.toString())
    }

    /**
     * The underlying Swing button neither paints a focus ring nor takes keyboard focus when
     * clicked.
     */
    fun createButton(label: String, tooltip: String): CButton {
        val button = CButton(label)
        button.setToolTipText(tooltip)
        button.getJButton().setFocusPainted(false)
        button.getJButton().setFocusable(false)
        return button
    }

    /**
     * Makes the rounded grey boxes, 45 wide with centered text, that show the counts; their height
     * is set where they are placed.
     */
    fun createLabel(): CLabel {
        return CLabel().apply {
            setBorder(CLineBorder().apply {
                color = CColor(176, 176, 176)
                isRoundedCorners = true
            })
            setPrefWidth(45)
            setHorizontalAlignment(HorizontalAlignment.CENTER)
        }
    }

    init {
        // Unlike the grid buttons this one stays focusable, and it gets a fixed 90 by 25 size.
        deleteButton = CButton(Messages.translate("CUB3-1200")).apply {
            getJButton().setFocusPainted(false)
            setPrefWidth(90)
            setPrefHeight(25)
            setToolTipText(Messages.translate("CUB3-2983"))
            addOnAction {
                CEAppCtrl.getInstance().command_deleteTemporaryHandler()
            }
        }

        // Each grid button only sends a command to the application controller; the labels change
        // on the next updateFromView.
        twiceColumnButton = createButton("+", Messages.translate("CUB3-2991")).apply {
            addOnAction { CEAppCtrl.getInstance().command_twiceColumnWarpHandler() }
        }
        halfColumnButton = createButton("-", Messages.translate("CUB3-2992")).apply {
            addOnAction { CEAppCtrl.getInstance().command_halfColumnWarpHandler() }
        }
        twiceRowButton = createButton("+", Messages.translate("CUB3-2993")).apply {
            addOnAction { CEAppCtrl.getInstance().command_twiceRowWarpHandler() }
        }
        halfRowButton = createButton("-", Messages.translate("CUB3-2994")).apply {
            addOnAction { CEAppCtrl.getInstance().command_halfRowWarpHandler() }
        }

        widthLabel = createLabel()
        heightLabel = createLabel()

        optionsBox = CHBox().apply {
            setBorder(CTitledBorder(Messages.translate("CUB3-3018")))

            // Text and value labels copy this height so each row lines up with its minus and plus
            // buttons.
            val buttonHeight = twiceRowButton.getPrefHeight()

            val buttonColumnLayout = CVBox().apply {
                +CSpacer(10)
                +CSpacer(10)
            }
            +buttonColumnLayout

            +CVBox().apply {
                +CLabel(Messages.translate("CUB3-3016"))
                    .apply { setPrefHeight(buttonHeight) }
                +CLabel(Messages.translate("CUB3-3017"))
                    .apply { setPrefHeight(buttonHeight) }
            }

            +CVBox().apply {
                +halfColumnButton
                +halfRowButton
            }

            +CVBox().apply {
                +heightLabel.apply { setPrefHeight(buttonHeight) }
                +widthLabel.apply { setPrefHeight(buttonHeight) }
            }

            +CVBox().apply {
                +twiceColumnButton
                +twiceRowButton
            }
        }
    }

}
