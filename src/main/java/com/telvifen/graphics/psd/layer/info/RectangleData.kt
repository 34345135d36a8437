/*
 * Record of top and left read through offset and written as ints, a depth read through size and
 * written as a byte, and a 2-byte padding run copied back unchanged.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class RectangleData: BinaryRecord() {

  private var top = 0

  private var left = 0

  private var depth = 0

  private var padding = ByteArray(2)

  public override fun read(reader: PsdReader) {

    top = reader.offset
    left = reader.offset

    depth = reader.size
    reader.appendBytes(padding)
  }

  public override fun write(writer: PsdWriter) {
    writer.writeInt(top)
    writer.writeInt(left)
    writer.writeByte(depth)
    writer.writeBytes(padding)
  }

}
