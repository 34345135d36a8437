package unnamed

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.view.context.actionManager.ActionContext2

/**
 * Whether the forms of an object can be edited now: it must not be locked (nor a part above it),
 * and the parameters must be on one of its keyforms.
 */
object ControllableChecker {
    val instance get() = this

    /** Whether [source] cannot be edited in [model] now. */
    fun isRestricted(model: CModel, source: ACParameterControllableSource): Boolean {
        // A lock on the object or on any of its ancestors blocks editing.
        if (source.isLocked || source.getAllParents().any { it.isLocked }) return true
        // An object the model does not hold counts as restricted.
        val obj = model.getObject(source.guid) ?: return true
        return obj.currentKeyform == null
    }

    /** The selected objects of the action's edit mode that cannot be edited now. */
    fun uneditableTargets(context: ActionContext2): List<ACParameterControllableSource> {
        val mode = context.editMode()
        // Without a current model nothing is reported as uneditable.
        val model = mode.currentModel ?: return emptyList()
        return mode.selector.selectedObjects.filter { isRestricted(model, it) }
    }
}
