/*
 * Holds the modeling guides and supports deep copying and XML serialization of them. deepCopy
 * builds an empty instance and calls reinit, which appends a deep copy of each source guide, so
 * the copy shares no guide objects with the original. serialize writes the list under the name
 * guidesModeling, and deserialize reads it back from that same name into the existing list.
 */
package com.telvifen.cubism.doc.modeling.ui.guide

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.IXmlSerializable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import com.telvifen.type.CArrayList
import com.telvifen.type.CollectionUtil
import org.jdom.Element

@SerializableClass
class CGuidesSetting : ICopyable, IXmlSerializable {
    @Serialize
    var guidesModeling: CArrayList<CGuide_Modeling> = CArrayList<CGuide_Modeling>()

    override fun deepCopy(param: CopyParam): CGuidesSetting {
        val setting = CGuidesSetting()
        setting.reinit(this, param)
        return setting
    }

    override fun reinit(copyable: ICopyable, param: CopyParam) {
        if (copyable !is CGuidesSetting) {
            throw IllegalStateException("reinit type mismatch : $copyable")
        }

        // reinit appends without clearing first, so the result matches the source only when this
        // list starts empty, as it does in deepCopy.
        for (guideSetting in copyable.guidesModeling) {
            this.guidesModeling.add(guideSetting.deepCopy() as CGuide_Modeling)
        }
    }

    override fun serialize(self: Element, writer: XmlWriter) {
        writer.writeObject(self, "guidesModeling", guidesModeling)
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        // If readObject returns null, the !! on the next line throws NullPointerException.
        val guidesModeling = reader.readObject(self, "guidesModeling") as CArrayList<CGuide_Modeling>?
        CollectionUtil.setAll(this.guidesModeling, guidesModeling!!)
    }
}
