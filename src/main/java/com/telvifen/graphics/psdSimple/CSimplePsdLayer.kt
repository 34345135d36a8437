/*
 * Wraps one PSD layer as an AbstractLayer by holding its name and image. The Layer constructor
 * copies both, while cloning goes deepClone → init, which copies base-class state and the name.
 * Serialization defers entirely to the superclass.
 */
package com.telvifen.graphics.psdSimple

import com.telvifen.graphics.psd.layer.Layer
import jp.telvifen.type_editor.EditorPoint
import jp.telvifen.type_editor.image.LDImage
import jp.lanlanex.design.layer.core.AbstractLayer
import jp.lanlanex.design.layer.core.DrawContext
import jp.lanlanex.xml.serialize.SerializeReader
import jp.lanlanex.xml.serialize.SerializeWriter
import org.jdom.Element

class CSimplePsdLayer : AbstractLayer {

    lateinit var layerName: String

    internal lateinit var image: LDImage

    constructor()

    /**
     * The image must be non-null. Otherwise `!!` throws NullPointerException before the layer is
     * usable.
     */
    constructor(layer: Layer) {
        layerName = layer.getLayerName()
        image = layer.getImage()!!
    }

    /**
     * Builds an empty instance through the no-arg constructor and fills it via init. layerName
     * must already be set on this object, or the lateinit read in init throws.
     */
    override fun deepClone(): Any {
        val c = CSimplePsdLayer()
        c.init(this)

        return c
    }

    /**
     * baseA must be a CSimplePsdLayer, or the cast throws ClassCastException. Base state is copied
     * through init_ before the name.
     */
    override fun init(baseA: Any) {
        val a = baseA as CSimplePsdLayer
        super.init_(a)

        layerName = a.layerName
    }

    override fun read(r: SerializeReader, element: Element) {
        super.read(r, element)
    }

    override fun write(w: SerializeWriter, element: Element) {
        super.write(w, element)
    }

    override fun draw(context: DrawContext) {
    }

    override fun contains(point: EditorPoint): Boolean {
        return false
    }

    override fun setDirty() {
    }

    override fun dump() {
    }

    override fun isDirty(): Boolean {
        return false
    }

    override fun setupLayer(): Boolean {
        return false
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
