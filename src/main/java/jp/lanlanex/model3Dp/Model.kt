package jp.lanlanex.model3Dp

import com.telvifen.serialize.SerializableClass
import jp.lanlanex.design.layer.ImageCanvas
import jp.lanlanex.framework.ID
import jp.lanlanex.model3Dp.parts.PartsData
import jp.lanlanex.model3Dp.parts.draw.data.IDrawData

/**
 * A model in the older editor's format, as the model loader fills it in; its art is drawn on
 * [canvas] (null until a model is loaded). It is saved and read by the XML archiver.
 */
@SerializableClass
open class Model {
    /**
     * Stays null until a model is loaded, so drawing code must check it first.
     */
    var canvas: ImageCanvas? = null

    /** The parts of the model, each with its base data and draw data. */
    val partsDataList = ArrayList<PartsData>()

    /** The parameters of the model. */
    val paramDefs = ArrayList<ParamDef>()

    /** False for a model that may only be viewed (read from a file that cannot be written). */
    var isEditable = true

    /** The draw data of the model in drawing order. */
    @Transient
    val drawContext = DrawContext(this)

    /** The definition of the parameter [id], or null when the model has none of that id. */
    fun getParamDef(id: ID.Param): ParamDef? = paramDefs.firstOrNull { it.id == id }

    /** A parameter of the model: its id, its range and its default value. */
    @SerializableClass
    class ParamDef(val id: ID.Param, val min: Double, val max: Double, val defaultValue: Double) {
        /**
         * Only the id appears in text; the range and default are left out.
         */
        override fun toString(): String = id.toString()
    }

    /** What is drawn, and in which order: the draw data of the parts, part by part. */
    class DrawContext(private val model: Model) {
        /**
         * Rebuilt on every read, so it follows changes to the parts but allocates a new array each
         * time. The order is parts first, then the draw data within each part.
         */
        val drawDataArray: Array<IDrawData>
            get() = model.partsDataList.flatMap { it.drawDataList }.toTypedArray()
    }
}
