package com.telvifen.serialize

import org.jdom.Element

/**
 * A class that writes (part of) its state itself.
 *
 * The archiver writes the fields of the classes that do not declare [serialize] by reflection,
 * then calls [serialize] with the object's element; reading runs the same way with
 * [deserialize]. Values are written and read by name with [XmlWriter.writeObject] and
 * [XmlReader.readObject].
 */
interface IXmlSerializable {
    /**
     * Values share self with the reflected fields' keys, and reading takes the first child with a
     * key, so do not reuse field names.
     */
    fun serialize(self: Element, writer: XmlWriter)

    @Throws(XmlSerializeException::class)
    fun deserialize(self: Element, reader: XmlReader)
}
