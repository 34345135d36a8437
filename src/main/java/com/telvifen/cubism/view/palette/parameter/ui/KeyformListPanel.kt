package com.telvifen.cubism.view.palette.parameter.ui

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.interpolator.KeyformUtils
import com.telvifen.cubism.doc.model.interpolator.extendedInterpolation.CExtendedInterpolationExtension
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.palette.parameter.NumberTextUtils
import com.telvifen.cubism.view.palette.parameter.ParameterPalette
import com.telvifen.cubism.view.palette.parameter.ParameterPaletteController
import com.telvifen.cubism.view.palette.parameter.dialog.KeyformBindingDialog
import com.telvifen.type.CSize
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import kotlin.math.abs

/**
 * The keys of [parameter] on [sources] as an editable list (No, value, and a check box that marks
 * the row for removal). The edits are kept in the list and written to the keyforms by [reset].
 */
class KeyformListPanel(
    private val parameter: CParameterSource,
    private val sources: List<ACParameterControllableSource>,
    private val host: ParameterPalette,
    private val dialog: KeyformBindingDialog,
) {
    /** The rows of the list. */
    val content = CVBox()

    /**
     * Sorted at construction; takeFields later replaces them in the order of the fields.
     */
    private val values: MutableList<Float> =
        ParameterPaletteController.getKeyValues(parameter, sources).sorted().toMutableList()

    private val fields = ArrayList<CTextField>()
    private val removeChecks = ArrayList<CCheckBox>()

    /** Whether an object has an extended interpolation on the parameter. */
    val interpolationEnabled: Boolean = sources.any { src ->
        src.extensions.any { it is CExtendedInterpolationExtension && it.findEntry(parameter.guid) != null }
    }

    init {
        rebuild()
    }

    /** The objects whose keyforms the list edits (those bound to the parameter). */
    fun keyforms(): List<ACParameterControllableSource> =
        sources.filter { ParameterPaletteController.isUsingParameter(it, parameter.guid) }

    /** The key values as the fields show them now (unparsable fields left out). */
    fun keyValues(): List<Float> = fields.mapNotNull { it.text.toFloatOrNull() }

    private fun rebuild() {
        content.removeAll()
        fields.clear()
        removeChecks.clear()
        // The fields and check boxes, interleaved, are handed to the dialog to update its remove
        // button.
        val rows = ArrayList<Any>()
        for ((i, v) in values.withIndex()) {
            val field = CTextField(NumberTextUtils.normalizeNumber(v.toString()))
            field.prefSize = CSize(120, 24)
            // Losing focus rewrites the field in normalized form and repaints the dialog.
            field.setOnFocusLost {
                field.text = NumberTextUtils.normalizeNumber(field.text)
                dialog.repaint()
            }
            val check = CCheckBox()
            fields += field
            removeChecks += check
            rows += field
            rows += check
            content.unaryPlus(CHBox().also {
                it.unaryPlus(CSpacer().also { s -> s.prefWidth = 25 })
                it.unaryPlus(CLabel("${i + 1}"))
                it.unaryPlus(CSpacer())
                it.unaryPlus(field)
                it.unaryPlus(check)
            })
        }
        dialog.updateRemoveButtonState(rows)
        content.revalidate()
        dialog.repaint()
    }

    private fun takeFields() {
        val parsed = keyValues()
        // Taken only when every field parses; a single bad field leaves all the values as they
        // were.
        if (parsed.size == fields.size) {
            values.clear()
            values.addAll(parsed)
        }
    }

    /** Drops the rows marked for removal (the first and last key stay) and shows the list again. */
    fun refreshList() {
        takeFields()
        // The first and last positions are kept whatever their check box says.
        val keep = values.filterIndexed { i, _ -> i == 0 || i == values.lastIndex || !removeChecks[i].isSelected }
        values.clear()
        values.addAll(keep)
        rebuild()
    }

    /** Adds a key in the middle of the widest gap between two keys. */
    fun addKeyform() {
        takeFields()
        val sorted = values.sorted()
        // Fewer than two keys leave no gap, so nothing is added. With -1, 0, 1 the gaps tie and
        // the first wins, adding -0.5.
        val i = (0 until sorted.size - 1).maxByOrNull { sorted[it + 1] - sorted[it] } ?: return
        values.add((sorted[i] + sorted[i + 1]) / 2f)
        values.sort()
        rebuild()
    }

    /** Adds a key in the middle of every gap between two keys. */
    fun addBulkKeyform() {
        takeFields()
        val sorted = values.sorted()
        // For example, -1, 0, 1 becomes -1, -0.5, 0, 0.5, 1.
        values.addAll((0 until sorted.size - 1).map { (sorted[it] + sorted[it + 1]) / 2f })
        values.sort()
        rebuild()
    }

    /** Removes every key but the first and the last. */
    fun removeAll() {
        takeFields()
        // Two keys or fewer are already only the ends.
        if (values.size <= 2) return
        val ends = listOf(values.first(), values.last())
        values.clear()
        values.addAll(ends)
        rebuild()
    }

    /** Adds the key [value]. */
    fun applyValue(value: Float) {
        takeFields()
        // No range or spacing check here; validateValue is a separate call.
        values.add(value)
        values.sort()
        rebuild()
    }

    /** Whether [value] is in the range of the parameter and at least [snap] away from every key. */
    fun validateValue(value: Float, snap: Float): Boolean =
        value in parameter.minValue..parameter.maxValue && keyValues().none { abs(it - value) < snap }

    /** Whether every field holds a value in the range of [parameter], with no key twice. */
    fun validateValue(parameter: CParameterSource): Boolean {
        val parsed = keyValues()
        // A field that does not parse makes the list invalid.
        if (parsed.size != fields.size) return false
        if (parsed.any { it !in parameter.minValue..parameter.maxValue }) return false
        val sorted = parsed.sorted()
        // After sorting, only neighbours need comparing to find keys closer than snapEpsilon.
        return (0 until sorted.size - 1).none { abs(sorted[it + 1] - sorted[it]) < parameter.snapEpsilon }
    }

    fun isValid(): Boolean = validateValue(parameter)

    /** Writes the keys of the list to the keyforms of the objects (one undoable edit). */
    fun reset() {
        takeFields()
        // Nothing is written outside the main modelling edit mode or when no object is bound to
        // the parameter.
        val editMode = host.pack.currentEditMode as? CModelingEditMode_Main ?: return
        val targets = keyforms()
        if (targets.isEmpty()) return
        val undo = editMode.beginEdit("Edit Keys")
        for (source in targets) {
            undo += source.handler.createUndo_forKeyformGridSourceEdit()
            // An object with no binding for the parameter is skipped, though its undo was already
            // recorded.
            val old = source.keyformGridSource.findKeyformBinding(parameter.guid)?.keys?.toList() ?: continue
            // Old keys with no list value within snapEpsilon are removed; matching ones stay for
            // addKeys.
            for (k in old) if (values.none { abs(it - k) < parameter.snapEpsilon }) source.keyformGridSource.removeKey(k, parameter.guid)
        }
        // The list's keys are added to every target within the same undoable edit.
        KeyformUtils.addKeys(targets, KeyformUtils.ParameterKeys(parameter, values.toList()), host.currentModel, undo)
        // Each target is marked modified as the edit ends.
        editMode.endEditDefault { targets.forEach { it.onModified() } }
    }
}
