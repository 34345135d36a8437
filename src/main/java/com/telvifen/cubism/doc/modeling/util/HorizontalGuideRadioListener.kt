/*
 * When its radio button is selected, this refills the guide combo box with the 1-based numbers of
 * each modeling guide that is not horizontal. An event that arrives while the button is unselected
 * leaves the items as they are.
 */
package com.telvifen.cubism.doc.modeling.util

import com.telvifen.cubism.doc.modeling.ui.guide.CGuide_Modeling
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.event.ActionEventWrapper
import javax.swing.DefaultComboBoxModel

//-----------------------------------------------------------------------------------------------
// 水平以外のガイドの番号をコンボボックスの項目にする
// ラジオボタンの選択状態が変わったらコンボボックスの項目を更新する
//-----------------------------------------------------------------------------------------------
internal class HorizontalGuideRadioListener(private val button: CRadioButton,
                                            private val view: GuideComboPanel.GuideComboView)
    : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        if (button.isSelected) {
            // If the combo's model is not a DefaultComboBoxModel, the safe cast gives null, and
            // both the clearing and the adding are skipped.
            val model = view.guideComboBox.jComboBox.model as? DefaultComboBoxModel<String>
            model?.removeAllElements()
            view.document().source.guides.guidesModeling.forEachIndexed { i, guide ->
                if (guide.type != CGuide_Modeling.GuideType.HORIZONTAL) {
                    // Numbers keep each guide's position in the full list, so guides [vertical,
                    // horizontal, vertical] produce items 1 and 3.
                    model?.addElement((i + 1).toString())
                }
            }
        }
    }
}
