/*
 * Presents an ACDrawable to the inspector as annotated properties, where each order value sets
 * placement and the setters write into the drawable's source and then refresh model instances. The
 * ID setter validates the new string, reassigns it, verifies the model and forces part and
 * deformer updates before refreshing the editor host. prepareUndo picks an undo kind from the
 * changed property's name. Mask settings get basic-setting undos, while colors, opacity and draw
 * order get keyform-edit undos, and each undo or redo refreshes model instances; any other
 * property is passed to the superclass.
 */
package unnamed

import app.text.lang
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.inspector.editPalette.ParameterControllable_wrapperForInspector
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.CMultiplyColorSelectable
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.CScreenColorSelectable
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.DrawOrderSelectable
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.IdListEditable
import com.telvifen.cubism.view.palette.inspector.editPalette.properties.pathpoint.PathPointSlotProperty
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef
import com.telvifen.type.CColor
import com.telvifen.undo.ACUndoable
import com.telvifen.util.DebugUtil
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import com.telvifen.util.reflect.PropertyChangeInfo

@InspectableClass
open class Drawable_wrapperForInspector(
    pack: CECompletePack,
    doc: CModelingDocument,
    model: CModel,
    @HideInInspector override val obj: ACDrawable,
    rawData: Any
) : ParameterControllable_wrapperForInspector(pack, doc, model, obj, rawData) {

    /**
     * This captures the source at construction; the mask setter uses this field, while the ID
     * setter reads model.source directly.
     */
    @HideInInspector
    val modelSource: CModelSource = model.source

    /**
     * Construction throws if no view context is current, or if the current one is not a modeling
     * view.
     */
    @HideInInspector
    val view: CEViewContext_ModelingView = pack.currentViewContext!! as CEViewContext_ModelingView

    /**
     * ID
     */
    @StringDef(name = "ID", order = 200, unique = true, isId = true, formAnimationLock = true)
    override var id: String
        set(value) {
            // An unchanged ID returns here, before verification or any updates run.
            if (value == obj.source.id.idString) return

            // チェック
            if (checkIdStringAndAlert(value) == false) {
                return
            }

            // Source側に反映
            obj.source.assignId(CDrawableId(value))
            // The getter reads obj.id, while this writes obj.source, and the instance refresh
            // follows immediately after.
            model.source.updateModelInstances()

            model.source.verify(true)
            pack.updateManager.updatePart(true)
            pack.updateManager.updateDeformer(true)
            EditorHost.refresh()

        }
        get() = obj.id.idString

    /**
     * ターゲット
     */
    @CInspectableObjectDef(
        name = "##CUB3-0300", order = 400, formAnimationLock = true
    ) val targetDeformer = DeformerSelectable(this@Drawable_wrapperForInspector)

    /**
     * The field is declared as IdListEditable, but it holds a ClippingMaskIdEditable built with
     * the pack and document.
     */
    @CInspectableObjectDef(name = "##CUB3-0662", order = 500, formAnimationLock = true)
    val clippingMaskId: IdListEditable = ClippingMaskIdEditable(pack, doc, this@Drawable_wrapperForInspector)

    /**
     * マスク反転
     */
    @BooleanDef(name = "##CUB3-2372", order = 1011, formAnimationLock = true)
    var invertClippingMask: Boolean
        set(value) {
            // For a supported target version any value is stored; otherwise, turning inversion on
            // is refused with a tagged alert notice, and only false can be written.
            if (ACDrawableSource.isSupportedVersion(model.source.targetVersion)) {
                obj.source.invertClippingMask = value
                modelSource.updateModelInstances()
            } else {
                if (value) {
                    val message = lang("CUB3-2528")
                    UUOption.showTaggedNotice(message, 5, CColor.alertColor())
                } else {
                    obj.source.invertClippingMask = value
                    modelSource.updateModelInstances()
                }
            }
        }
        get() = obj.source.invertClippingMask

    /**
     * 描画順
     */
    @CInspectableObjectDef(name = "##CUBI-0893", order = 1100)
    var drawOrder = DrawOrderSelectable(this@Drawable_wrapperForInspector)

    /**
     * 不透明度
     */
    @CInspectableObjectDef(name = "##CUBI-0742", order = 2000)
    var opacity = PropertySelectable(this@Drawable_wrapperForInspector, PathPointSlotProperty(), 0)

    /**
     * 乗算色
     */
    @CInspectableObjectDef(name = "##CUB3-3125", order = 2001)
    var multiplyColor = CMultiplyColorSelectable(this@Drawable_wrapperForInspector)

    /**
     * スクリーン色
     */
    @CInspectableObjectDef(name = "##CUB3-3126", order = 2002)
    var screenColor = CScreenColorSelectable(this@Drawable_wrapperForInspector)

    //-----------------------------------------------------------------------------------------------------
    // Undo
    //-----------------------------------------------------------------------------------------------------
    override fun prepareUndo(change: PropertyChangeInfo<Any>): ACUndoable {
        val undoName = getUndoName(change)
        val propName = change.propertyName
        // Matching on property references keeps these branches in step with the property names if
        // they are renamed.
        return when (propName) {
            ::invertClippingMask.name, ::clippingMaskId.name -> {
                obj.source.handler.createUndo_forBasicSetting(undoName).also {
                    it.addUndoRedoListener {
                        // The listener re-applies the restored source to model instances after
                        // each undo or redo.
                        obj.source.modelSource.updateModelInstances()
                    }
                }
            }
            ::multiplyColor.name, ::screenColor.name, ::opacity.name, ::drawOrder.name -> {
                obj.source.handler.createUndo_forKeyformEdit(undoName).also {
                    it.addUndoRedoListener {
                        obj.source.modelSource.updateModelInstances()
                    }
                }
            }
            else -> {
                // Unhandled properties are logged only in local debug builds before the superclass
                // builds their undo.
                if (DebugUtil.isLocalDebug) {
                    AppLogger.info("prepareUndo Drawable C : $undoName")
                }
                super.prepareUndo(change)
            }
        }
    }
}
