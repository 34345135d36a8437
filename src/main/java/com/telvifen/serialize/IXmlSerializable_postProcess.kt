package com.telvifen.serialize

import org.jdom.Element

/**
 * A class that finishes its set-up after the whole document has been read: the reader calls
 * [onDeserialized] once every object of the document exists.
 */
interface IXmlSerializable_postProcess {
    /**
     * Called after the document is read, with the element the object was read from.
     */
    fun onDeserialized(self: Element, reader: XmlReader) {}

    object XmlPostProcessUtils {
        val instance get() = this

        /**
         * Schedules [IXmlSerializable_postProcess.onDeserialized] of [target] for the end of the
         * read.
         */
        fun postProcess(target: IXmlSerializable_postProcess, element: Element, reader: XmlReader) {
            // The callback runs only after readRoot has read the whole root value, in queue order.
            // Callbacks queued from inside it also run before readRoot returns.
            reader.onPostProcess { target.onDeserialized(element, reader) }
        }
    }
}
