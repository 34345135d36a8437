/*
 * Edits a parameter of the model in the inspector. Each setter writes the CParameterSource
 * directly and then calls changed(). The range setters keep min no larger than max and keep the
 * default inside the range. prepareUndo gives the inspector a snapshot undo whose undo and redo
 * run changed() again.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.IInspectorUndoable
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.reflect.PropertyChangeInfo

/**
 * パラメータのインスペクタ用ラッパー: the ID, name, range, default value and repetition of a
 * parameter of [model]. Each change is one undoable edit and updates the parameter palette.
 */
@InspectableClass
class Parameter_wrapperForInspector(
    @HideInInspector val pack: CECompletePack,
    @HideInInspector val model: CModel,
    @HideInInspector val obj: CParameterSource,
    @HideInInspector val rawData: Any,
) : IInspectorUndoable {

    /**
     * Rebuilds the parameter instances while keeping their current values, then refreshes the
     * parameter UI; with no current document the time stamp is skipped.
     */
    private fun changed() {
        model.source.updateParamInstanceKeepValue()
        pack.updateParameter(true)
        pack.currentDoc?.updateLastModifiedTime()
    }

    @StringDef(name = "ID", order = 100, unique = true, isId = true)
    var id: String
        get() = obj.id.idString
        set(v) {
            // An unchanged, invalid or already used ID leaves the parameter as it was and shows no
            // message.
            if (v == obj.id.idString || !model.source.handler.isIdValidAndUnique(v, true)) return
            obj.id = CParameterId(v)
            changed()
        }

    @StringDef(order = 101)
    var name: String
        get() = obj.name
        set(v) {
            obj.name = v
            changed()
        }

    @FloatDef(order = 200)
    var minValue: Float
        get() = obj.minValue
        set(v) {
            // The minimum can't pass the maximum: with max 30, entering 40 stores 30, and the
            // default is then pulled into the new range.
            obj.minValue = minOf(v, obj.maxValue)
            obj.defaultValue = obj.defaultValue.coerceIn(obj.minValue, obj.maxValue)
            changed()
        }

    @FloatDef(order = 201)
    var maxValue: Float
        get() = obj.maxValue
        set(v) {
            // Mirrors minValue: with min -30, entering -40 stores -30, and the default is clamped
            // again.
            obj.maxValue = maxOf(v, obj.minValue)
            obj.defaultValue = obj.defaultValue.coerceIn(obj.minValue, obj.maxValue)
            changed()
        }

    @FloatDef(order = 202)
    var defaultValue: Float
        get() = obj.defaultValue
        set(v) {
            // With a range of -30..30, entering 45 stores 30.
            obj.defaultValue = v.coerceIn(obj.minValue, obj.maxValue)
            changed()
        }

    /** 値を繰り返す (the values wrap round from the maximum to the minimum). */
    @BooleanDef(order = 300)
    var repeat: Boolean
        get() = obj.isRepeat
        set(v) {
            obj.isRepeat = v
            changed()
        }

    /**
     * The undo is named by the property name and restores obj; after undo or redo, changed()
     * brings the instances and palette in line with the restored values.
     */
    override fun prepareUndo(info: PropertyChangeInfo<Any>): ACUndoable =
        SimpleUndo(info.propertyName, obj).also { it.addUndoRedoListener { changed() } }
}
