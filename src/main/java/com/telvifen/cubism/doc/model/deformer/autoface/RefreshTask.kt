/*
 * Wraps one face slider and its value label, and pushes slider changes into the deformer owner as
 * an undoable edit. After a delay, applyValue opens an edit, applies the part's targets and
 * records an undo entry for this task. syncValue then stores the new value as the baseline,
 * updates the label and refreshes the owner.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import app.text.Messages
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlider
import com.telvifen.util.UiThreads

class RefreshTask(
    private val owner: FaceDeformer,
    private val editMode: CModelingEditMode_Main,
    private val type: FaceSliderPart,
    isPrimary: Boolean,
    enabled: Boolean,
    value: Int,
    private val parent: RefreshTask?
) {
    /**
     * Declared before valueLabel because formatLabel reads it while valueLabel is being
     * initialized.
     */
    private val title: String = if (isPrimary) {
        Messages.instance.translate("CUB3-3575")
    } else {
        Messages.instance.translate("CUB3-3576")
    }
    val valueLabel: CLabel = CLabel(formatLabel(value))
    val slider: CSlider = createSlider(enabled, value)
    private var _applying: Boolean = false
    private var _value: Int = value

    private fun formatLabel(value: Int): String = "$title: $value"

    private fun createSlider(enabled: Boolean, value: Int): CSlider =
        CSlider(0, 25).apply {
            isEnabled = enabled
            this.value = value
            majorTickSpacing = 5
            minorTickSpacing = 1
            showTicks = true
            // Reacts only when the value differs from the last synced one and no apply is flagged
            // through setApplying. Setting the slider back to its synced value therefore schedules
            // no edit.
            setOnChanged { if (this.value != _value && !_applying) applyValue() }
        }

    /** スライダーの値を遅延実行でデフォーマーに適用します。 */
    fun applyValue() {
        // Runs after 100 ms under a key shared by every RefreshTask.
        UiThreads.instance.invokeLaterOnce(100L, "AutoFaceDeformerSlider_update", true) {
            editMode.beginEdit(Messages.instance.translate("CUB3-3577")).apply {
                owner.applyTargets(targetsFor(type), this)
                plusAssign(AutoFaceDeformerSliderUndo(this@RefreshTask))
            }

            editMode.endEdit()
            syncValue()
            // A disabled parent follows this slider: with this slider at 12 and the parent
            // disabled, the parent slider becomes 12.
            parent?.let { parent ->
                if (!parent.slider.isEnabled) {
                    parent.slider.value = slider.value
                }
            }
        }
    }

    fun syncValue() {
        _value = slider.value
        valueLabel.setText(formatLabel(slider.value))
        refreshOwner()
    }

    private fun refreshOwner() {
        owner.refresh()
    }

    fun isApplying(): Boolean = _applying

    fun getValue(): Int = _value

    fun setApplying(applying: Boolean) {
        _applying = applying
    }

    private fun targetsFor(part: FaceSliderPart): Array<FacePart> = when (part) {
        // FACE also moves both ears, and both nose parts act on the same NOSE target.
        FaceSliderPart.FACE -> arrayOf(FacePart.FACE, FacePart.LEFT_EAR, FacePart.RIGHT_EAR)
        FaceSliderPart.EYE -> arrayOf(FacePart.LEFT_EYE, FacePart.RIGHT_EYE)
        FaceSliderPart.BROW -> arrayOf(FacePart.LEFT_BROW, FacePart.RIGHT_BROW)
        FaceSliderPart.EAR -> arrayOf(FacePart.LEFT_EAR, FacePart.RIGHT_EAR)
        FaceSliderPart.MOUTH -> arrayOf(FacePart.MOUTH)
        FaceSliderPart.NOSE_PLUS -> arrayOf(FacePart.NOSE)
        FaceSliderPart.NOSE_MINUS -> arrayOf(FacePart.NOSE)
    }

    companion object
}
