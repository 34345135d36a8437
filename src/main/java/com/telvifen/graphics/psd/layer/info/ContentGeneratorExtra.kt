/*
 * Body of the "CgEd" block: a version read through offset and written as an int, then the other
 * length - 4 bytes kept raw.
 */
package com.telvifen.graphics.psd.layer.info

import app.text.Messages
import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class ContentGeneratorExtra(length: Int, key: String) : AdditionalLayerInfo(length, key) {
  private var version = 0
  private lateinit var content: ByteArray

  override fun read(reader: PsdReader) {
    version = reader.offset
    // Lengths under 4 fail; 20 leaves 16 content bytes.
    if (length < 4) {
      reader.fail(Messages.translate("COR3-0062"))
    }
    content = ByteArray(length - 4)
    reader.appendBytes(content)
  }

  override fun write(writer: PsdWriter) {
    writer.writeInt(version)
    writer.writeBytes(content)
  }
}
