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
class CWorkspaceId : Id {
  companion object {
    /**
     * One shared marker for an unset id, returned by notInitialized.
     */
    private val NOT_INITIALIZED = CWorkspaceId("__NotInitialized__")
    val notInitialized: CWorkspaceId
      get() = CWorkspaceId.NOT_INITIALIZED

    /** The id a workspace has until it is given one. */
    fun createDefault(): CWorkspaceId = CWorkspaceId("Default")

    private val SEPARATOR = CWorkspaceId("__Separator__")

    /** The id of the divider entry of the workspace lists: no workspace, it can't be chosen. */
    val separator: CWorkspaceId
      get() = SEPARATOR

    fun separator(): CWorkspaceId = SEPARATOR

    /** The entry of the workspace lists that can't be chosen (the divider). */
    fun getPlaceholderId(): CWorkspaceId = SEPARATOR
  }

  constructor() : super()

  /**
   * Only ids created through this constructor are checked. The no-argument constructor and
   * deserialize skip the check.
   */
  constructor(id:String) : super(id) {
    IdValidator.warnIfUnavailable(id)
  }

  override fun serialize(self: Element, writer: XmlWriter) {
    self.setAttribute("idstr", idString)
  }

  /**
   * Reads the same "idstr" attribute that serialize writes. A missing attribute gives null.
   */
  override fun deserialize(self: Element, reader: XmlReader) {
    idString = self.getAttributeValue("idstr")
  }
}
