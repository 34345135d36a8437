package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.model

import app.text.Messages
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.FoldableGroupItem
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamGroupRowPane
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamRowPane
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable.ParamSliderState
import com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.singleRange.ParamRangeModel
import com.telvifen.type.CColor
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.ClipboardUtil

/**
 * Palette of the parameters of an attribute source (the model of a viewer): a row with a slider per
 * parameter under the row of their group. In the editor state a slider sets the value of its
 * parameter; in the selector state a click selects the parameter. The menu of a row copies its id
 * or name and resets its value.
 */
class AttributePalette(val source: ParamAttributeSource) {

    /** What the rows do: select parameters or edit their values. */
    enum class ParamEditState { ParamSelctor, ParamEditor }

    /** The value a parameter is reset to. */
    enum class DefaultValueType { DEFAULT, MIN, MAX }

    private val rows = CVBox()

    val rootPane = CScrollPane(rows)

    var editState = ParamEditState.ParamEditor
        private set

    private val models = LinkedHashMap<CParameterId, ParamRangeModel>()

    fun changeEditState(state: ParamEditState) {
        editState = state
        rebuild()
    }

    /** Builds the rows again from the parameters of the source. */
    fun rebuild() {
        rows.removeAll()
        models.clear()
        val group = source.getParameterGroup()
        val color = group.labelColor.color
        rows.add(ParamGroupRowPane(FoldableGroupItem(group.name, group.id, color, {}, {}, {}, {})))
        val set = source.getParameterSet()
        val ids = source.getParameterIds() ?: set.parameters.map { it.id }
        for (id in ids) {
            val param = set[id]?.source ?: continue
            val model = ParamRangeModel(id, param.name, param.minValue, param.maxValue, param.defaultValue, color)
            model.setValues(source.getValueMap()[id] ?: emptyList())
            model.value = source.getValue(id) ?: param.defaultValue
            models[id] = model
            val row = ParamRowPane(
                ParamSliderState(
                    model.min, model.max, model.values, model.name, id, model.color,
                    onPress = { setValue(id, it, false) },
                    onMove = {},
                    onDrag = { setValue(id, it, false) },
                    onRelease = { setValue(id, it, true) },
                    onParamChange = { source.getState().select(it) },
                    valueProvider = { source.getValue(id) ?: model.value },
                    view = null,
                    isLock = editState == ParamEditState.ParamSelctor,
                    isRepeat = false,
                )
            )
            row.setOnMouseReleased { e ->
                if (!e.isPopupTrigger) return@setOnMouseReleased
                val menu = ContextMenu()
                menu.addMenuItem(CMenuItem(Messages.identity("Copy id"), onAction = CopyParamIdAction(model)))
                menu.addMenuItem(CMenuItem(Messages.identity("Copy name"), onAction = CopyParamNameAction(model)))
                for (kf in DefaultValueType.values()) {
                    menu.addMenuItem(CMenuItem(Messages.identity("Reset to " + kf.name.lowercase())) { DefaultValueResetter(false, this, kf).invoke(id) })
                }
                menu.showAtEvent(e)
            }
            rows.add(row)
        }
        rows.revalidate()
        rows.repaint()
    }

    /** Sets [value] to the parameter [id] (in the editor state); [isFinal] ends the change. */
    private fun setValue(id: CParameterId, value: Float, isFinal: Boolean) {
        if (editState != ParamEditState.ParamEditor) return
        models[id]?.value = value
        val state = source.getState()
        state.setValue(id, value)
        state.notifyChange(id, value, isFinal)
        rootPane.repaint()
    }

    /** Resets the parameter [paramId] to its [kf] value (with [stretch]: every selected parameter). */
    internal fun resetValue(paramId: CParameterId, kf: DefaultValueType, stretch: Boolean) {
        val targets = if (stretch) source.getState().selected + paramId else setOf(paramId)
        for (id in targets) {
            val model = models[id] ?: continue
            val value = when (kf) {
                DefaultValueType.DEFAULT -> model.defaultValue
                DefaultValueType.MIN -> model.min
                DefaultValueType.MAX -> model.max
            }
            setValue(id, value, true)
        }
    }
}

/** Resets [paramId] of [self] to its [kf] value (with [stretch]: the selected parameters too). */
internal fun chainFunc(stretch: Boolean, self: AttributePalette, kf: AttributePalette.DefaultValueType, paramId: CParameterId) =
    self.resetValue(paramId, kf, stretch)

internal fun copyText(text: String) = ClipboardUtil.copyText(text)
