package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.undo.ACUndoable

/**
 * Puts a face slider back to the value it had before an apply (undo) or to the applied value
 * (redo), without starting a new apply; the keyforms themselves are restored by the other undo
 * entries of the same group.
 */
class AutoFaceDeformerSliderUndo(private val task: RefreshTask) : ACUndoable("AutoFaceDeformerSlider") {
    /**
     * Both values are captured at construction: the task still holds the value from before the
     * apply, while the slider already shows the new one.
     */
    private val oldValue: Int = task.getValue()
    private val newValue: Int = task.slider.value

    override fun undo() = setSliderValue(oldValue)

    override fun redo() = setSliderValue(newValue)

    private fun setSliderValue(value: Int) {
        // While the flag is set, the slider change does not start another apply. finally clears
        // the flag even if syncing throws.
        task.setApplying(true)
        try {
            task.slider.value = value
            task.syncValue()
        } finally {
            task.setApplying(false)
        }
    }
}
