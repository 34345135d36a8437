/*
 * Base identifier value whose equality and hash rest only on the concrete class and the id string.
 * The word split of that string is built on the first read of idWords and then cached. Every
 * assignment to idString, including internal_setIdString, clears the cache so that the next read
 * splits the string again. XML serialize and deserialize both throw IllegalStateException.
 */
package com.telvifen.core.id

import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.IXmlSerializable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import org.jdom.Element
import java.io.Serializable

@SerializableClass
abstract class Id : IXmlSerializable, Serializable
{
    /// ID文字列
    var idString : String = "Not Initialized"
        protected set(v) {
            field = v
            _idWords = null
        }

    @DontSerialize
    var _idWords : List<IdWord>? = null


    constructor() {}
    constructor(id : String)
    {
        idString = id.intern()
    }

    @DontSerialize
    val idWords : List<IdWord> get() {
        if(_idWords == null) {
            _idWords = IdWord.splitWords(idString)
        }
        return _idWords!!
    }

    override fun serialize(self: Element, writer: XmlWriter) { throw IllegalStateException()}

    override fun deserialize(self: Element, reader: XmlReader) { throw IllegalStateException() }


    override fun toString() : String  {
        return idString
    }

    override fun equals(other : Any?) : Boolean {
        if(other == null)
            return false;

        // The exact runtime class must match, so a DummyId and the anonymous notInitialized Id
        // never compare equal even when they hold the same string.
        if(javaClass != other.javaClass)
        {
            return false
        }
        return idString == (other as Id).idString
    }

    override fun hashCode() : Int {
        return idString.hashCode()
    }


    fun internal_setIdString(s : String) {
        idString = s
    }


    companion object {
        private val NOT_INITIALIZED: Id = object : Id("Not Initialized") {}
        val notInitialized : Id get() = NOT_INITIALIZED
    }

}
