package unnamed

import app.text.Messages
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.IdListEditable
import com.telvifen.type.CDrawableGuid
import com.telvifen.undo.LambdaUndo

/**
 * The clipping masks of a drawable in the inspector: the ids of the drawables that mask it.
 * Ids that are not of drawables of the model are left out, with a hint.
 */
class ClippingMaskIdEditable(
    pack: CECompletePack,
    doc: CModelingDocument,
    private val wrap: Drawable_wrapperForInspector
) : IdListEditable(pack, doc) {

    private val source
        get() = wrap.obj.source

    /**
     * An id that cannot be resolved shows as "null", since toString is called on a null id string.
     */
    override fun getContent(): List<String> =
        source.clipGuidList.map { doc.modelSource.getObject(it)?.id?.idString.toString() }

    override fun setContent(content: List<String>) {
        // Blank entries are dropped before the lookup.
        val ids = content.map { it.trim() }.filter { it.isNotEmpty() }
        val found = ids.map { doc.modelSource.getObject(it)?.guid }
        // Only drawable guids become masks. Unknown ids (null) and ids of other objects are left
        // out, and they are counted below.
        val masks = found.filterIsInstance<CDrawableGuid>()
        val list = source.clipGuidList
        // Whole-list snapshots before and after the change let undo and redo restore the list in
        // one step.
        val before = ArrayList(list)
        val mode = doc.editMode_modeling
        val undo = mode.beginEdit(Messages.translate("CUB3-0662"))
        list.clear()
        list.addAll(masks)
        val after = ArrayList(list)
        undo += LambdaUndo("Clipping", list, { l -> l.clear(); l.addAll(before) }, { l -> l.clear(); l.addAll(after) })
        mode.endEdit {
            doc.modelSource.updateModelInstances()
            pack.updatePartPalette()
            pack.repaintCanvas()
        }
        // Any id that was dropped, whether unknown or not a drawable, shows the hint.
        if (found.size != masks.size) {
            wrap.view.showHint(Messages.translate("CUB3-3388"), 10f)
        }
    }
}
