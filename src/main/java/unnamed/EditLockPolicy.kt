package unnamed

import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView

/**
 * How one value of the forms of an object (an opacity, a point coordinate ...) is read and
 * written from the inspector, and when it may be edited.
 */
interface EditLockPolicy {

    /** The value in the current keyform of [obj]; null when the parameters are not on a keyform. */
    fun getCurrentKeyformValue(obj: ACParameterControllable): Float?

    /**
     * Writes [newValue] (or, when [isRelative], the value plus [relativeValue]) into the current
     * keyform of [obj]. The values are in display space.
     */
    fun setValue(obj: ACParameterControllable, isRelative: Boolean, relativeValue: Float, newValue: Float, pack: CECompletePack)

    /** The value of [obj] as the parameters of [model] give it now. */
    fun getValue(obj: ACParameterControllable, model: CModel): Float

    /** Whether an extra limit (of a morph target, for example) keeps [obj] from being edited now. */
    fun isExtraEditLimited(obj: ACParameterControllable, pack: CECompletePack): Boolean

    /** Smallest value (display space). */
    fun min(): Float

    /** Largest value (display space). */
    fun max(): Float

    /** Unit shown after the value. */
    fun suffix(): String

    /** [value] as it is shown. */
    fun toDisplayValue(value: Float): Float = value

    /**
     * Both checks read the pack's current edit mode and view each time they are called. Even the
     * main modeling mode is locked while a form animation view is current.
     */
    companion object {
        /**
         * Whether the forms cannot be edited in the inspector now: only the modeling mode edits
         * them, and not in a form animation view.
         */
        fun isModelingEditLocked(pack: CECompletePack): Boolean =
            pack.currentEditMode !is CModelingEditMode_Main || pack.currentViewContext is CEViewContext_FormAnimationView
    }
}
