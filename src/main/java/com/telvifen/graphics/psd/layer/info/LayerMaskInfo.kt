/*
 * Record of five values read through offset and written as ints, four reserved byte runs, six
 * values read through size and written as bytes, and, only when left is 2, two further 10-byte
 * runs. read and write walk the fields in the same order and test the same condition, so a record
 * written back matches what was read.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class LayerMaskInfo : BinaryRecord() {

  private var top = 0

  private var left = 0

  private var bottom = 0

  private var right = 0

  private var defaultColor = 0

  /**
   * Reserved runs keep their bytes as read so write reproduces them.
   */
  private var reserved1 = ByteArray(8)
  private var reserved2= ByteArray(8)

  private var reserved3 = ByteArray(10)
  private var reserved4 = ByteArray(10)

  private var realTop = 0
  private var realLeft = 0
  private var realBottom = 0
  private var realRight = 0

  private var realDefaultColor = 0


  private var flags = 0

  private var reserved5 = ByteArray(10)
  private var reserved6 = ByteArray(10)

  public override fun read(reader: PsdReader) {

    top = reader.offset
    left = reader.offset
    bottom= reader.offset
    right= reader.offset
    defaultColor= reader.offset

    reader.appendBytes(reserved1)
    reader.appendBytes(reserved2)

    reader.appendBytes(reserved3)
    reader.appendBytes(reserved4)

    realTop = reader.size
    realLeft = reader.size
    realBottom = reader.size
    realRight = reader.size
    realDefaultColor = reader.size

    flags = reader.size

    // Dropping this test from either read or write would shift every later byte by 20.
    if (left == 2) {

      reader.appendBytes(reserved5)
      reader.appendBytes(reserved6)

    }
  }

  public override fun write(writer: PsdWriter) {
    writer.writeInt(top)
    writer.writeInt(left)
    writer.writeInt(bottom)
    writer.writeInt(right)
    writer.writeInt(defaultColor)

    writer.writeBytes(reserved1)
    writer.writeBytes(reserved2)

    writer.writeBytes(reserved3)
    writer.writeBytes(reserved4)

    writer.writeByte(realTop)
    writer.writeByte(realLeft)
    writer.writeByte(realBottom)
    writer.writeByte(realRight)
    writer.writeByte(realDefaultColor)

    writer.writeByte(flags)

    if (left == 2) {
      writer.writeBytes(reserved5)
      writer.writeBytes(reserved6)
    }
  }

}
