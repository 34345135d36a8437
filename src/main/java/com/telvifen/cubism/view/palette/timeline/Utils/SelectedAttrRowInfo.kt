/*
 * Holds one attribute row's keyframe data: the attribute id, parallel lists of keyframes, values,
 * points, curve types and bezier handles, an optional range and an order number. The class can be
 * copied and stored as XML. deepCopy goes through reflectCopy. reinit rebuilds the fields from
 * another instance. serialize writes format version 4, and deserialize reads each field according
 * to the stored version so that older data still loads.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CBezierCtrlPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CCurveType
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.IXmlSerializable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import com.telvifen.type.CArrayList
import org.jdom.Element

/**
 * シンプルに構造体詰め替え
 * */
@SerializableClass
class SelectedAttrRowInfo(
    @Serialize var attrId: CAttrId? = null,
    @Serialize var keyframeList: CArrayList<Int> = CArrayList(),
    @Serialize var valueList: CArrayList<Double> = CArrayList(),
    @Serialize var pointList: CArrayList<GVector2> = CArrayList(),
    @Serialize var typeList: CArrayList<CCurveType> = CArrayList(),
    @Serialize var bezierHandles: CArrayList<CBezierCtrlPt> = CArrayList(),
    @Serialize var rangeMin: Double? = null,
    @Serialize var rangeMax: Double? = null,
    @Serialize var orderNumber: Int? = null,
) : ICopyable, IXmlSerializable {
    override fun deepCopy(copyParam: CopyParam): SelectedAttrRowInfo {
        // The `!!` turns a null result from reflectCopy into a NullPointerException.
        return reflectCopy(copyParam)!! as SelectedAttrRowInfo
    }

    /**
     * The id is rebuilt from its idString. The keyframe, value and curve-type lists are copied
     * into new CArrayLists, while the points and bezier handles are deep-copied with copyParam.
     * Passing any other type throws.
     */
    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        if (copyable !is SelectedAttrRowInfo) {

            throw IllegalStateException("reinit type mismatch : " + copyable)
        }
        this.attrId =  copyable.attrId?.let { CAttrId(it.idString) }
        this.keyframeList = CArrayList(copyable.keyframeList)
        this.valueList = CArrayList(copyable.valueList)
        this.pointList = copyable.pointList.deepCopy(copyParam)
        this.typeList = CArrayList(copyable.typeList)
        this.bezierHandles = copyable.bezierHandles.deepCopy(copyParam)
        this.rangeMin = copyable.rangeMin
        this.rangeMax = copyable.rangeMax
        this.orderNumber = copyable.orderNumber
    }

    override fun serialize(self: Element, writer: XmlWriter) {
        // Version 4 lines up with the thresholds in deserialize: 2 adds the range, 3 adds the
        // bezier handles and 4 adds orderNumber.
        writer.setVersion(SelectedAttrRowInfo::class.java.simpleName, 4)
        writer.writeObject(self, "attrId", this.attrId)
        writer.writeObject(self, "keyframeList", this.keyframeList)
        writer.writeObject(self, "valueList", this.valueList)
        writer.writeObject(self, "pointList", this.pointList)
        writer.writeObject(self, "typeList", this.typeList)
        writer.writeObject(self, "rangeMin", this.rangeMin)
        writer.writeObject(self, "rangeMax", this.rangeMax)

        writer.writeObject(self, "bezierHandles", this.bezierHandles)
        writer.writeObject(self, "orderNumber", this.orderNumber)
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        // Data with no recorded version is treated as version 1, so only the first five fields are
        // read.
        val version = reader.getVersion(this::class.java.simpleName) ?: 1
        this.attrId = reader.readObject(self, "attrId") as CAttrId?
        this.keyframeList = reader.readObject<Any>(self, "keyframeList") as CArrayList<Int>
        this.valueList = reader.readObject<Any>(self, "valueList") as CArrayList<Double>
        this.pointList = reader.readObject<Any>(self, "pointList") as CArrayList<GVector2>
        this.typeList = reader.readObject<Any>(self, "typeList") as CArrayList<CCurveType>
        // These defaults are set before the version checks. A version 1 record therefore ends with
        // a null range and empty handles. orderNumber is not reset here, so below version 4 it
        // keeps the value the object already had.
        this.rangeMin = null
        this.rangeMax = null
        this.bezierHandles = CArrayList()
        if (version >= 2) {
            this.rangeMin = reader.readObject(self, "rangeMin") as Double?
            this.rangeMax = reader.readObject(self, "rangeMax") as Double?
        }
        if (version >= 3) {
            this.bezierHandles = reader.readObject<Any>(self, "bezierHandles") as CArrayList<CBezierCtrlPt>
        }
        if (version >= 4) {
            // Like the other reads this cast is nullable, so a stored null orderNumber stays null.
            orderNumber =  reader.readObject(self, "orderNumber") as Int?
        }
    }

}
