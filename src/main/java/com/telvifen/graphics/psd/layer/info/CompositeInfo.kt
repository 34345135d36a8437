/*
 * Body of the "cinf" block: a value read through offset and written as an int, then leftover
 * bytes.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

// composite value
class CompositeInfo(length: Int, key: String) :AdditionalLayerInfo(length,key) {

  private var compositeValue = 0
  private var extraData: ByteArray? = null

  override fun read(reader: PsdReader) {
    val pos = reader.position
    compositeValue = reader.offset
    val pos_ = reader.position
    // If length is 12 and the value advanced 4, 8 bytes remain; with none left, extraData stays
    // null and write emits only the value.
    if (length > pos_ - pos) {
      extraData = ByteArray(length - (pos_ - pos))
      reader.appendBytes(extraData!!)
    }
  }

  override
  fun write(writer: PsdWriter) {
    writer.writeInt(compositeValue)

    if (extraData != null) {
      writer.writeBytes(extraData!!)
    }
  }
}
