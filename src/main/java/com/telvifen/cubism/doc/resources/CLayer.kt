/*
 * Holds one pixel layer of a layered image: an optional image resource and the rectangle it
 * occupies in the layered image's coordinates. Assigning imageResource releases the previous
 * resource and retains the new one for this layer, and dispose releases the current one.
 * Serialization stores the bounds and the image as PNG bytes, and deserialize turns those bytes
 * back into a resource through the same setter.
 */
package com.telvifen.cubism.doc.resources

import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.inspector.HideInInspector
import com.telvifen.serialize.CustomSerialize
import com.telvifen.serialize.IXmlSerializable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import com.telvifen.type.CRect
import org.jdom.Element
import java.io.ByteArrayOutputStream

/**
 * 画素を持つレイヤー。画像はレイヤーの範囲（[bounds]、レイヤー画像の座標）だけを持つ。
 */
@SerializableClass
class CLayer : ACLayerEntry, IXmlSerializable {

    /**
     * レイヤーの画像（[bounds] の大きさ）。空のレイヤーでは null。PNG で書き出す
     */
    @CustomSerialize
    @HideInInspector
    var imageResource: CImageResource? = null
        set(value) {
            // Release the old resource before retaining the new one, so this layer holds at most
            // one resource, tagged with the owning property's name.
            field?.releaseResource(this)
            field = value
            field?.retainResource(this, "CLayer#imageResource")
        }

    /**
     * レイヤー画像の中でこのレイヤーが占める範囲
     */
    @Serialize
    @HideInInspector
    var bounds: CRect = CRect()

    @Deprecated("for serialize")
    constructor() : super()

    constructor(layeredImage: CLayeredImage, name: String, image: CImageResource?, x: Int, y: Int) : super(layeredImage) {
        this.name = name
        this.imageResource = image
        // Width and height follow the image; with no image the bounds are an empty rectangle at
        // (x, y), which isEmpty reports as empty.
        this.bounds = CRect(x, y, image?.width ?: 0, image?.height ?: 0)
    }

    /**
     * Counts four bytes per pixel, e.g. a 100 x 50 image gives 20000; a layer without an image
     * counts 0.
     */
    override val memorySize: Int
        get() = imageResource?.let { it.width * it.height * 4 } ?: 0

    /** 画素が無い（空の）レイヤーのとき true */
    val isEmpty: Boolean
        get() = imageResource == null || bounds.width <= 0 || bounds.height <= 0

    override fun dispose() {
        imageResource?.releaseResource(this)
    }

    /** このクラスの値は自分で書く: 範囲と、画像を PNG で */
    override fun serialize(self: Element, writer: XmlWriter) {
        writer.writeObject(self, "bounds", bounds)
        // With no image png is null, and that null is written under imageResource.
        val png = imageResource?.let { res -> ByteArrayOutputStream().also { res.image.writeImageAsPng(it) }.toByteArray() }
        writer.writeObject(self, "imageResource", png)
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        // A missing bounds entry keeps the current bounds; the image goes through the setter, so a
        // loaded resource is retained for this layer.
        reader.readObject<CRect>(self, "bounds")?.let { bounds = it }
        imageResource = reader.readObject<ByteArray>(self, "imageResource")?.let { CImageResource(CWritableImage.fromBytes(it)) }
    }

    override fun toString(): String = name
}
