/*
 * A palette id whose XML form is only its idString, stored as the "idstr" attribute. The
 * superclass's own serialization is suppressed.
 */
package com.telvifen.ui.dock

import com.telvifen.core.id.Id
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

@SerializableClass
@SuppressSerializeSuperClass
class CPaletteId : Id {
  constructor() : super()

  constructor(id:String) : super(id)

  override fun serialize(self: Element, writer: XmlWriter) {
    self.setAttribute("idstr", idString)
  }

  override fun deserialize(self: Element, reader: XmlReader) {
    idString = self.getAttributeValue("idstr")
  }
}
