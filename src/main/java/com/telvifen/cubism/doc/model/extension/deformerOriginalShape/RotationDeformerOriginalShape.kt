/*
 * Original-shape record for a rotation deformer: angles, global scale, a radius premultiplied by
 * that scale, handle length and two reflect flags. reinit copies every field from another instance
 * after the base class copies its own. serialize and deserialize also call the base class first,
 * then write or read each field under its own name beneath a version tag for this class.
 */
package com.telvifen.cubism.doc.model.extension.deformerOriginalShape

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter

import org.jdom.Element

/**
 * 回転デフォーマーの原型情報
 */
@SerializableClass
internal class RotationDeformerOriginalShape : ACDeformerOriginalShape() {

    @Serialize
    /**< 基準角度 */
    var baseAngle: Float = 0f

    @Serialize
    /**< Global角度 */
    var globalAngle: Float = 0f

    /**
     * It defaults to 1 rather than 0, and deserialize uses the same fallback.
     */
    @Serialize
    /**< Globalスケール */
    var globalScale: Float = 1f

    @Serialize
    /**< 円半径*Globalスケール */
    var circleRadiusTimesScale: Float = 0f

    @Serialize
    /**< ハンドルの長さ */
    var handleLength: Float = 0f

    @Serialize
    /**< Reflect X */
    var isReflectX: Boolean = false

    @Serialize
    /**< Reflect Y */
    var isReflectY: Boolean = false

    override fun reinit(original_: ICopyable, copyParam: CopyParam) {
        // The cast throws ClassCastException if the source is another shape type.
        val original = original_ as RotationDeformerOriginalShape
        super.reinit(original, copyParam)

        baseAngle = original.baseAngle
        globalAngle = original.globalAngle
        globalScale = original.globalScale
        circleRadiusTimesScale = original.circleRadiusTimesScale
        handleLength = original.handleLength
        isReflectX = original.isReflectX
        isReflectY = original.isReflectY
    }

    override fun serialize(element: Element, writer: XmlWriter) {
        super.serialize(element, writer)

        // Version 1 is recorded under this class's key, which deserialize checks before reading
        // any rotation field.
        writer.setVersion("RotationDeformerOriginalShape", 1);

        writer.writeObject(element, "baseAngle", this.baseAngle)
        writer.writeObject(element, "globalAngle", this.globalAngle)
        writer.writeObject(element, "globalScale", this.globalScale)
        writer.writeObject(element, "circleRadiusTimesScale", this.circleRadiusTimesScale)
        writer.writeObject(element, "handleLength", this.handleLength)
        writer.writeObject(element, "isReflectX", this.isReflectX)
        writer.writeObject(element, "isReflectY", this.isReflectY)
    }

    override fun deserialize(element: Element, reader: XmlReader) {
        super.deserialize(element, reader)

        // If the element lacks this class's version, only the base fields are read and every
        // rotation field keeps its current value.
        val version: Int = reader.getVersion("RotationDeformerOriginalShape")
            ?: return

        // Each absent field falls back to its declared default: globalScale to 1, the other floats
        // to 0, and the flags to false. A stored value of another type makes the cast throw.
        this.baseAngle = reader.readObject(element, "baseAngle") as Float? ?: 0f
        this.globalAngle= reader.readObject(element, "globalAngle") as Float? ?: 0f
        this.globalScale = reader.readObject(element, "globalScale") as Float? ?: 1f
        this.circleRadiusTimesScale = reader.readObject(element, "circleRadiusTimesScale") as Float? ?: 0f
        this.handleLength = reader.readObject(element, "handleLength") as Float? ?: 0f
        this.isReflectX = reader.readObject(element, "isReflectX") as Boolean? ?: false
        this.isReflectY = reader.readObject(element, "isReflectY") as Boolean? ?: false
    }
}
