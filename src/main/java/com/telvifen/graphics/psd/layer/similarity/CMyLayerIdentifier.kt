/*
 * Identifies a layer by its name path and an optional ID string, and saves and loads both through
 * the XmlSerializable read and write hooks. Two identifiers are equal when their toString texts
 * match, so line breaks in the path are ignored when comparing. A nested test class and a main
 * method save one value to an XML file and load it back.
 */
package com.telvifen.graphics.psd.layer.similarity

import jp.lanlanex.xml.serialize.SerializeReader
import jp.lanlanex.xml.serialize.SerializeWriter
import jp.lanlanex.xml.serialize.XmlSerializable
import jp.lanlanex.xml.serialize.XmlSerializer
import org.jdom.Element
import java.io.File

internal class CMyLayerIdentifier : XmlSerializable {
    lateinit var layerNamePath: String
        internal set

    var layerIDStr: String? = null
        internal set

    override fun equals(other: Any?): Boolean {
        if (other !is CMyLayerIdentifier) {
            return false
        }
        // Example: paths "a\nb" and "ab" with ID "7" both give "ab // 7" and count as equal.
        return toString() == other.toString()
    }

    override fun toString(): String {
        return s(layerNamePath) + " // " + layerIDStr
    }

    /**
     * 改行コードを除去する
     */
    internal fun s(s: String): String {
        return Regex("\n").replace(s, "")
    }

    override fun write(s: SerializeWriter, obj: Element) {
        s.writeValue(obj, "layerNamePath", layerNamePath)
        s.writeValue(obj, "layerIDStr", layerIDStr)
    }

    override fun read(reader: SerializeReader, element: Element) {
        // If readValue gives null or a non-String here, this cast throws; the path is then
        // interned so equal paths share one String instance.
        layerNamePath = reader.readValue(element, "layerNamePath") as String
        layerIDStr = reader.readValue(element, "layerIDStr") as String?

        // Stringをinternする
        layerNamePath = layerNamePath.intern()
    }

    internal class XX : XmlSerializable {
        internal lateinit var test: String

        override fun write(s: SerializeWriter, obj: Element) {
            s.writeValue(obj, "test", test)
        }

        override fun read(reader: SerializeReader, element: Element) {
            test = reader.readValue(element, "test") as String
        }

        companion object {
            /** Serial Version ID  */
            private const val serialVersionUID = 1L
        }

    }

    companion object {
        /** Serial Version ID  */
        private const val serialVersionUID = 1L

        /**
         * テスト用のメイン関数
         */
        @JvmStatic
        fun main(args: Array<String>) {
            roundTripDemo(args)
        }

        @JvmStatic
        fun roundTripDemo(args: Array<String>) {
            val xx = XX()
            xx.test = ""
            val file = File("hello.xml")
            // Writes to hello.xml relative to the working directory, then loads that same file and
            // casts the result back to XX.
            XmlSerializer.save(file, xx)
            val loadedXX = XmlSerializer.load(file) as XX

            System.out.printf("", "" + loadedXX.test)
        }
    }

}
