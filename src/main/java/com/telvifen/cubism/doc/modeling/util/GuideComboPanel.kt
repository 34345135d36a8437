package com.telvifen.cubism.doc.modeling.util

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.ui.guide.CGuide_Modeling
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.event.ActionEventWrapper
import javax.swing.DefaultComboBoxModel

/**
 * The guides of a model to choose from: a horizontal and a vertical choice, and a list of the
 * numbers of the guides ([GuideComboView]) that the choices fill.
 *
 * @param model gives the model whose guides are listed
 */
class GuideComboPanel(private val model: () -> CModel) : CHBox(), GuideComboPanel.GuideComboView {

    /** The guide list of a panel and the model it lists. */
    interface GuideComboView {
        val guideComboBox: CComboBox<String>

        fun document(): CModel
    }

    /**
     * Horizontal starts selected, so guideType is HORIZONTAL until the user switches.
     */
    val horizontalButton = CRadioButton(Messages.identity("Horizontal"), true)

    val verticalButton = CRadioButton(Messages.identity("Vertical"))

    override val guideComboBox = CComboBox<String>()

    private val horizontalListener = HorizontalGuideRadioListener(horizontalButton, this)

    private val verticalListener = VerticalGuideRadioListener(verticalButton, this)

    init {
        // The choices fill the list through its model, which must be a DefaultComboBoxModel.
        guideComboBox.jComboBox.model = DefaultComboBoxModel<String>()
        // Groups the two choices so that selecting one deselects the other.
        CButtonGroup(horizontalButton, verticalButton)
        horizontalButton.addOnAction(horizontalListener)
        verticalButton.addOnAction(verticalListener)
        +horizontalButton
        +verticalButton
        +guideComboBox
        // Fills the list once at construction; horizontal is selected then, so its listener does
        // it.
        refresh()
    }

    /**
     * Calls the supplier every time, so a model the supplier returns later is used at once.
     */
    override fun document(): CModel = model()

    /** The type the choices stand for. */
    val guideType: CGuide_Modeling.GuideType
        get() = if (verticalButton.isSelected) CGuide_Modeling.GuideType.VERTICAL else CGuide_Modeling.GuideType.HORIZONTAL

    /** The guide chosen in the list: its index among the model's guides; null when none is. */
    val selectedGuideIndex: Int?
        get() = (guideComboBox.jComboBox.selectedItem as? String)?.toIntOrNull()?.minus(1)

    /** Fills the list again from the model's guides. */
    fun refresh() {
        // Refreshing takes the same path as a click on the selected choice, with a blank event.
        val listener = if (verticalButton.isSelected) verticalListener else horizontalListener
        listener(ActionEventWrapper())
    }
}
