package com.telvifen.cubism.view.palette.inspector.editPalette

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef
import com.telvifen.type.CColor
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.IInspectorUndoable
import com.telvifen.util.UUOption
import com.telvifen.util.reflect.PropertyChangeInfo

/**
 * インスペクタ用ラッパーの基底: shows an object of the model (an instance [obj] of the model being
 * edited) in the inspector, and records the undo of each edit of its properties.
 */
@InspectableClass
abstract class ParameterControllable_wrapperForInspector(
    @HideInInspector val pack: CECompletePack,
    @HideInInspector val doc: CModelingDocument,
    @HideInInspector val model: CModel,
    obj: ACParameterControllable,
    @HideInInspector val rawData: Any,
) : IInspectorUndoable {

    /**
     * Subclasses override this with a narrower type. The constructor argument lets the base hold
     * any object.
     */
    @HideInInspector
    open val obj: ACParameterControllable = obj

    /** 名前 (the local name). */
    @StringDef(order = 100)
    open var name: String
        get() = obj.source.localName
        set(v) {
            // An unchanged name returns early, with no rebuild and no palette refresh.
            if (v == obj.source.localName) return
            obj.source.localName = v
            // Instances are rebuilt from the source before the part and deformer palettes refresh.
            model.source.updateModelInstances()
            pack.updatePartPalette()
            pack.updateDeformerPalette()
        }

    /** ID of the object (each kind of object has its own kind of ID). */
    abstract var id: String

    /**
     * Whether the morph targets of the object act on it in the modeling view now: it has morph
     * targets and the current parameters give it a morphed form.
     */
    @HideInInspector
    @get:JvmName("isAnyMorphTargetActiveOnModelingViewValue")
    val isAnyMorphTargetActiveOnModelingView: Boolean
        get() = pack.currentViewContext is CEViewContext_ModelingView &&
            obj.source.keyformMorphTargetSet.boundParameterGuids.isNotEmpty() && obj.preClampMorphedForm != null

    /**
     * The getter's JvmName keeps this function from clashing with the property's getter on the
     * JVM.
     */
    fun isAnyMorphTargetActiveOnModelingView(): Boolean = isAnyMorphTargetActiveOnModelingView

    /** Whether an edit goes to the active morph target (in the main modeling mode only). */
    @HideInInspector
    @get:JvmName("isMorphTargetEditableValue")
    val isMorphTargetEditable: Boolean
        get() = isAnyMorphTargetActiveOnModelingView && pack.currentEditMode is CModelingEditMode_Main

    /**
     * Renamed getter for the same reason as above.
     */
    fun isMorphTargetEditable(): Boolean = isMorphTargetEditable

    /**
     * Whether the model's target version takes enhanced morph target edits; when it does not, a
     * notice says so and false is returned.
     */
    fun showMorphTargetEnhancementUnSupportedMessageIfNeed(): Boolean {
        // Supported versions return true without any notice.
        if (ACParameterControllableSource.isMorphTargetEnhancementSupported(model.source.targetVersion)) return true
        UUOption.showTaggedNotice(MorphTargetUtils.getEnhancementNotSupportedMessage(), 5, CColor.warningColor())
        return false
    }

    /**
     * Checks a new ID: it must be a valid ID not used by another object of the model; when it is
     * not, the user is told and false is returned.
     */
    fun checkIdStringAndAlert(v: String): Boolean {
        // A valid, unused ID passes silently. Otherwise the message is shown and the setter makes
        // no change.
        if (model.source.handler.isIdValidAndUnique(v, true)) return true
        UUOption.showInformationOnFrame(Messages.translate("CUB3-1281"))
        return false
    }

    /** The name of the undo of a change of [info]'s property (the title of its definition). */
    fun getUndoName(info: PropertyChangeInfo<Any>): String {
        for (a in info.annotations) {
            // Any annotation with a no-argument name() is read by reflection, so the definition
            // annotations need no shared type. The first usable title wins.
            val m = a.annotationClass.java.methods.firstOrNull { it.name == "name" && it.parameterCount == 0 } ?: continue
            val title = m.invoke(a) as? String ?: continue
            // The unset default "__NOT_INITIALIZED__" is skipped. For @StringDef(name = "ID") the
            // undo name resolves from "ID". With no title at all, the property name is used.
            if (title != "__NOT_INITIALIZED__") return Messages.resolveKey(title)
        }
        return info.propertyName
    }

    /**
     * The undo of a change of a property: the ID and name restore the basic settings, any other
     * property the whole object; both rebuild the model instances on undo and redo.
     */
    override fun prepareUndo(info: PropertyChangeInfo<Any>): ACUndoable {
        val name = getUndoName(info)
        // ID and name edits need only the basic settings saved. Any other edit may touch anything,
        // so the whole object is saved.
        val u = when (info.propertyName) {
            "id", "name" -> obj.source.handler.createUndo_forBasicSetting(name)
            else -> obj.source.handler.createUndo_forAllEdit(name)
        }
        // Undo and redo restore the source only, so the instances are rebuilt and the part palette
        // refreshed each time.
        u.addUndoRedoListener {
            obj.source.modelSource.updateModelInstances()
            pack.updatePartPalette()
        }
        return u
    }
}
