/*
 * Adds a part's own settings to the base wrapper, which supplies the name and the undo. Each
 * setter writes the CPartSource, rebuilds the model instances and then refreshes the part views.
 * The ID is checked, and the user alerted, before it is applied. drawOrder is a nested inspectable
 * object built around this wrapper.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.parts.CPart
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.DrawOrderSelectable
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef

/**
 * パーツのインスペクタ用ラッパー: the ID, the sketch and draw order group settings and the draw
 * order of a part.
 */
@InspectableClass
open class Parts_wrapperForInspector(
    pack: CECompletePack,
    doc: CModelingDocument,
    model: CModel,
    @HideInInspector override val obj: CPart,
    rawData: Any,
) : ParameterControllable_wrapperForInspector(pack, doc, model, obj, rawData) {

    /**
     * obj.source must be a CPartSource; any other source throws here, when the wrapper is built.
     */
    @HideInInspector
    val source: CPartSource = obj.source as CPartSource

    @StringDef(name = "ID", order = 200, unique = true, isId = true, formAnimationLock = true)
    override var id: String
        get() = source.id.idString
        set(v) {
            // An unchanged ID does nothing; an invalid or duplicate one is refused after
            // checkIdStringAndAlert has told the user.
            if (v == source.id.idString || !checkIdStringAndAlert(v)) return
            source.assignId(CPartId(v))
            model.source.updateModelInstances()
            // Verifies the model after the instances have been rebuilt with the new ID, and only
            // then updates the part views.
            model.source.verify(true)
            pack.updateManager.updatePart(true)
        }

    /** 下書き (a sketch part is not exported). */
    @BooleanDef(order = 300, formAnimationLock = true)
    var sketch: Boolean
        get() = source.isSketch
        set(v) {
            source.isSketch = v
            model.source.updateModelInstances()
            pack.updatePartPalette()
        }

    /** 描画順グループ (the objects of the part are drawn together). */
    @BooleanDef(order = 301, formAnimationLock = true)
    var drawOrderGroup: Boolean
        get() = source.enableDrawOrderGroup
        set(v) {
            // As with sketch, the instances are rebuilt first and the part palette refreshed
            // after.
            source.enableDrawOrderGroup = v
            model.source.updateModelInstances()
            pack.updatePartPalette()
        }

    /** 描画順 */
    @CInspectableObjectDef(name = "##CUBI-0893", order = 402)
    var drawOrder: DrawOrderSelectable = DrawOrderSelectable(this)
}
