/*
 * A workspace group id stored in XML only as the "idstr" attribute. notInitialized always returns
 * one shared instance.
 */
package com.telvifen.ui.dock

import com.telvifen.core.id.Id
import com.telvifen.core.id.IdValidator
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.SuppressSerializeSuperClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element

@SerializableClass
@SuppressSerializeSuperClass
class CWorkspaceGroupId : Id {
  companion object {
    private val NOT_INITIALIZED = CWorkspaceGroupId("__NotInitialized__")
    val notInitialized: CWorkspaceGroupId
      get() = CWorkspaceGroupId.NOT_INITIALIZED
  }

  constructor() : super()

  /**
   * Only the string constructor runs IdValidator.warnIfUnavailable, and the no-arg constructor
   * skips it.
   */
  constructor(id:String) : super(id) {
    IdValidator.warnIfUnavailable(id)
  }

  override fun serialize(self: Element, writer: XmlWriter) {
    self.setAttribute("idstr", idString)
  }

  override fun deserialize(self: Element, reader: XmlReader) {
    idString = self.getAttributeValue("idstr")
  }
}
