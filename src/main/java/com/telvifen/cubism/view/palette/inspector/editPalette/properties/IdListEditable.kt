/*
 * Inspector item editing a list of ID strings; subclasses supply reading and writing.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.InspectableClass

@InspectableClass
abstract class IdListEditable(
    val pack: CECompletePack,
    val doc: CModelingDocument,
) : AInspectableObject() {
    override fun createInspectableUi(): IdListStringUiFactory {
        return IdListStringUiFactory()
    }

    abstract fun getContent(): List<String>

    abstract fun setContent(content: List<String>)

    /**
     * JvmName keeps this method from clashing with the getPack getter Kotlin generates for the
     * pack property.
     */
    @JvmName("getPackValue")
    fun getPack(): CECompletePack = pack
}
