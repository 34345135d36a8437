/*
 * Original-shape record for a warp deformer, holding its column and row counts. Copy, write and
 * read each run the base class first, then handle the two counts under a version tag for this
 * class.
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
 * ワープデフォーマーの原型情報
 */
@SerializableClass
internal class WarpDeformerOriginalShape : ACDeformerOriginalShape() {

    @Serialize
    /**< 列の数 */
    var col: Int = 0

    @Serialize
    /**< 行の数 */
    var row: Int = 0

    override fun reinit(original_: ICopyable, copyParam: CopyParam) {
        // The cast throws ClassCastException if the source is another shape type.
        val original = original_ as WarpDeformerOriginalShape
        super.reinit(original, copyParam)

        this.col = original.col
        this.row = original.row
    }

    override fun serialize(element: Element, writer: XmlWriter) {
        super.serialize(element, writer)

        writer.setVersion("WarpDeformerOriginalShape", 1);

        writer.writeObject(element, "col", this.col)
        writer.writeObject(element, "row", this.row)
    }

    override fun deserialize(element: Element, reader: XmlReader) {
        super.deserialize(element, reader)

        // Without this class's version tag, col and row keep their current values.
        val version: Int = reader.getVersion("WarpDeformerOriginalShape")
            ?: return

        // Absent counts read as 0, matching the declared defaults.
        this.col = reader.readObject(element, "col") as Int? ?: 0
        this.row = reader.readObject(element, "row") as Int? ?: 0
    }
}
