package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.doc.model.CModel

/**
 * キーフォームの追加・削除 of the parameter palette: the commands act on the parameters of the
 * selected rows, at their current values in [CModel], for the objects selected in the modeling view.
 */
object ParamKeyFormActions {
    val instance get() = this

    /** Runs the keyform command [actionId] ([ActionIds.Keyform]); other ids do nothing. */
    fun execute(actionId: String, model: CModel, target: CEPaletteCtrl_Param.ViewCtrlParam) {
        val palette = target.parameterView()
        val parameters = palette.selectedParameters()
        val objects = palette.selectedControllables()
        // Nothing is done without a selected parameter or without selected objects; null objects
        // means the edit mode is not the main one.
        if (parameters.isEmpty() || objects.isNullOrEmpty()) return
        val controller = ParameterPaletteController().also {
            it.pack = palette.pack
            // After each key change the canvas is repainted and the rows refreshed, so the bars
            // show the new keys.
            it.onChanged = {
                palette.pack.repaintCanvas()
                palette.refreshItems(true)
            }
        }
        for (parameter in parameters) {
            // A parameter with no value in the model's parameter set is skipped and the rest still
            // run.
            val value = model.parameterSet[parameter.guid]?.value ?: continue
            when (actionId) {
                // Adding takes a list of values; here it is just the current value.
                ActionIds.Keyform.addKeyForm() -> controller.addKeys(listOf(value), parameter, objects, model)
                ActionIds.Keyform.removeKeyForm() -> controller.removeKeys(value, parameter, objects)
            }
        }
    }

    /** [execute] for a command of the menus and shortcuts. */
    fun handle(action: String, model: CModel, target: CEPaletteCtrl_Param.ViewCtrlParam) = execute(action, model, target)
}
