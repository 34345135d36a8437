package jp.lanlanex.design.layer.core

import jp.lanlanex.xml.serialize.SerializeReader
import jp.lanlanex.xml.serialize.SerializeWriter
import jp.lanlanex.xml.serialize.XmlSerializable
import jp.telvifen.type_editor.EditorPoint
import org.jdom.Element
import java.io.Serializable

/**
 * Base of the layers of a layered canvas: the state every layer has (visibility, opacity) and
 * what each kind of layer supplies (drawing, hit test, copy).
 */
abstract class AbstractLayer : XmlSerializable, Serializable {

    var visible: Boolean = true

    /** 0..1 */
    var opacity: Float = 1f

    abstract fun deepClone(): Any

    /** Copies the state of [baseA], a layer of the same class, into this layer. */
    abstract fun init(baseA: Any)

    /** Copies the state held by this base class. */
    protected fun init_(a: AbstractLayer) {
        // Subclasses call this from init for the state held here.
        visible = a.visible
        opacity = a.opacity
    }

    override fun write(s: SerializeWriter, obj: Element) {
        s.writeValue(obj, "visible", visible)
        s.writeValue(obj, "opacity", opacity)
    }

    override fun read(reader: SerializeReader, element: Element) {
        // A missing or wrongly typed value falls back to the defaults, true and 1.
        visible = reader.readValue(element, "visible") as? Boolean ?: true
        // Any stored Number is accepted; opacity is not clamped to 0..1.
        opacity = (reader.readValue(element, "opacity") as? Number)?.toFloat() ?: 1f
    }

    abstract fun draw(context: DrawContext)

    abstract fun contains(point: EditorPoint): Boolean

    abstract fun setDirty()

    abstract fun isDirty(): Boolean

    abstract fun dump()

    /** Prepares the layer for drawing; false when there is nothing to draw. */
    abstract fun setupLayer(): Boolean

    companion object {
        /**
         * Changing it makes Java serialization reject layers serialized before.
         */
        private const val serialVersionUID = 1L
    }
}
