package com.telvifen.cubism.doc.selection.clipboard

import com.telvifen.core.id.Id
import com.telvifen.serialize.UUSerialize
import com.telvifen.util.log.AppLogger
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * What the modeling mode puts on the editor's clipboard: the ids of the copied objects ([data])
 * and the copied data ([clipboardData]).
 *
 * Stored by value, the data is kept in its serialized form and every [clipboardData] call reads
 * a fresh copy of it, so that one copy can be pasted any number of times.
 */
class CClipboardTransferable : Transferable {

    /** Ids of the copied objects. */
    val data = ArrayList<Id>()

    private var reference: ACClipboardData? = null

    private var bytes: ByteArray? = null

    /**
     * Sets the copied data; with [byReference] the object itself is kept, otherwise its serialized
     * form (the object is kept when it cannot be serialized).
     */
    fun setClipboardData(clipboardData: ACClipboardData, byReference: Boolean) {
        // The object is kept even when serializing, as the fallback when serialization or reading
        // fails.
        reference = clipboardData
        // Cleared first, so a failed serialization does not leave the bytes of earlier data.
        bytes = null
        if (byReference) return
        try {
            bytes = UUSerialize.serializeToBytes(clipboardData)
        } catch (e: Exception) {
            AppLogger.warn("clipboard data kept by reference : ${e.message}")
        }
    }

    /** The copied data (a fresh copy when it is kept serialized); null when nothing is set. */
    fun clipboardData(): ACClipboardData? {
        val stored = bytes ?: return reference
        return try {
            // A new object on each call; bytes that read back as another type give null, not the
            // kept object.
            UUSerialize.deserializeFromBytes(stored) as? ACClipboardData
        } catch (e: Exception) {
            AppLogger.error("cannot read the clipboard data : ${e.message}")
            // A failed read falls back to the object kept at set time.
            reference
        }
    }

    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(dataFlavor())

    override fun isDataFlavorSupported(flavor: DataFlavor?): Boolean = flavor == dataFlavor()

    override fun getTransferData(flavor: DataFlavor?): Any {
        if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
        // Returns itself, not a copy; callers read data and clipboardData from it.
        return this
    }

    companion object {
        private val FLAVOR = DataFlavor(CClipboardTransferable::class.java, "Modeling objects")

        /** The flavor of the modeling clipboard. */
        fun dataFlavor(): DataFlavor = FLAVOR
    }
}
