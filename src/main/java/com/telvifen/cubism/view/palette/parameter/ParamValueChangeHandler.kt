/*
 * Writes a new parameter value into the model, then pushes the change on through the document's
 * completePack. The pack applies the value, repaints the canvas, updates parameters and updates
 * the inspector, in that order.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.id.CParameterId

class ParamValueChangeHandler(
    private val model: CModel,
    private val id: CParameterId
) : Function2<Float, Boolean, Unit> {
    override fun invoke(p1: Float, p2: Boolean) {
        // The value is stored first, so the steps that follow see it.
        this.model.parameterSet.setValue(this.id, p1)

        val document = this.model.source.document
        if (document != null) {
            val pack = document.completePack
            if (pack != null) {
                // Looks up the entry again to get its source id. The !! throws if the parameter
                // set has no entry for this id.
                ParameterPaletteController.utils.applyParameterValue(
                    pack,
                    this.model.parameterSet.get(id)!!.source.id,
                    p1
                )
            }
        }

        // This runs even without a document or pack, so the set is still marked as updated.
        this.model.parameterSet.setUpdated()

        // Each following step reads the document and pack again; if either is null, that step is
        // skipped.
        val document1 = this.model.source.document
        if (document1 != null) {
            val pack1 = document1.completePack
            if (pack1 != null) {
                pack1.repaintCanvas()
            }
        }

        val document2 = this.model.source.document
        if (document2 != null) {
            val pack2 = document2.completePack
            if (pack2 != null) {
                pack2.updateParameter()
            }
        }

        val document3 = this.model.source.document
        if (document3 != null) {
            val pack3 = document3.completePack
            if (pack3 != null) {
                pack3.updateInspector()
            }
        }
    }
}
