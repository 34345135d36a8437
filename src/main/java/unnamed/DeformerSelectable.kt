package unnamed

import app.text.Messages
import com.telvifen.cubism.doc.modeling.editor.DeformerTargetEditor
import com.telvifen.cubism.view.palette.inspector.editPalette.ParameterControllable_wrapperForInspector
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.type.CDeformerGuid
import com.telvifen.ui.CWidget
import com.telvifen.ui.control.CComboBox

/**
 * The target deformer of a drawable in the inspector: the deformer that moves it, chosen among
 * the deformers of the model (or none).
 */
class DeformerSelectable(private val wrap: ParameterControllable_wrapperForInspector) : AInspectableObject() {

    /** A deformer of the list (the root guid for none). */
    class DeformerItem(val guid: CDeformerGuid, private val label: String) {
        /**
         * The combo box shows toString, so the label is the text the user sees.
         */
        override fun toString(): String = label
    }

    override fun createInspectableUi(): AInspectableUiFactory<DeformerSelectable> = DeformerSelectableUiFactory()

    private inner class DeformerSelectableUiFactory : AInspectableUiFactory<DeformerSelectable>() {
        private val comboBox = CComboBox<DeformerItem>()

        override val widget: CWidget = comboBox

        init {
            // A null selection is ignored. The change goes to the first value the factory holds.
            comboBox.setOnSelected { item -> if (item != null) values.firstOrNull()?.applyTarget(item.guid) }
        }

        override fun updateWidget() {
            // Falls back to this object when the factory has no values yet.
            val wrap = (values.firstOrNull() ?: this@DeformerSelectable).wrap
            // The root guid entry stands for no target deformer and always comes first.
            val items = listOf(DeformerItem(CDeformerGuid.rootGuid(), Messages.identity("(none)"))) +
                wrap.obj.source.modelSource.allDeformers.map { DeformerItem(it.guid, it.nameOrIdString) }
            comboBox.setModel(CComboBox.ItemModel(items))
            val current = wrap.obj.source.targetDeformerGuid
            // When no item matches the current target, null is selected.
            comboBox.setSelectedItem(items.firstOrNull { it.guid == current }, false)
        }
    }

    /** Makes [guid] the target deformer of the drawable, as one edit. */
    private fun applyTarget(guid: CDeformerGuid) {
        val source = wrap.obj.source
        // Choosing the current target again makes no edit.
        if (source.targetDeformerGuid == guid) return
        // A model source without a document leaves the target unchanged.
        val doc = wrap.obj.source.modelSource.document ?: return
        DeformerTargetEditor(doc.editMode_modeling).applyTargetDeformer(wrap.obj.model, source, guid, null)
    }
}
