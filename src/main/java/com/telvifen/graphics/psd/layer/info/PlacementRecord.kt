/*
 * Record read and written in one fixed order: six values through offset written as ints, two
 * padding runs of 10 and 8 bytes, three offsets read through size and written as bytes, and a
 * final 10-byte run. Padding arrays keep the bytes read so write returns them unchanged.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class PlacementRecord : BinaryRecord() {

  private var top = 0
  private var left = 0
  private var bottom = 0
  private var right = 0

  private var depth = 0

  private var channelCount = 0

  private var padding1 = ByteArray(10)

  private var padding2 = ByteArray(8)


  private var offsetX = 0
  private var offsetY = 0
  private var offsetZ = 0

  private var padding3 = ByteArray(10)

  public override fun read(reader: PsdReader) {
    top = reader.offset
    left = reader.offset
    bottom = reader.offset

    right = reader.offset
    depth = reader.offset
    channelCount = reader.offset

    reader.appendBytes(this.padding1)

    reader.appendBytes(this.padding2)

    offsetX = reader.size.toInt()

    offsetY = reader.size.toInt()

    offsetZ = reader.size.toInt()

    reader.appendBytes(padding3)
  }

  public override fun write(writer: PsdWriter) {

    writer.writeInt(top)
    writer.writeInt(left)
    writer.writeInt(bottom)
    writer.writeInt(right)


    writer.writeInt(depth)
    writer.writeInt(channelCount)

    writer.writeBytes(padding1)
    writer.writeBytes(padding2)

    // Each offset goes out through writeByte, matching its single read through size.
    writer.writeByte(offsetX.toInt())
    writer.writeByte(offsetY.toInt())
    writer.writeByte(offsetZ.toInt())

    writer.writeBytes(padding3)
  }
}
