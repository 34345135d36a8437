package com.telvifen.meta

/**
 * An object that carries [CMetaData]: how it was built (for example the CX layout node that
 * created a widget).
 */
interface IMetaAccessible {
    /**
     * Calling addNode on this metadata records the layout node for the owning object.
     */
    val metaData: CMetaData
}
