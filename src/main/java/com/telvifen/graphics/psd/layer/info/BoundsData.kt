/*
 * Holds six bounds fields read in the fixed order top, left, depth, bottom, right, flags, and
 * written in the same order: four read through offset as ints, depth and flags read through
 * remaining as shorts.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class BoundsData : WritableBlock() {
  private var top = 0
  private var left = 0
  private var depth = 0
  private var bottom = 0
  private var right = 0
  private var flags = 0

  fun read(reader: PsdReader) {
    top = reader.offset
    left = reader.offset
    depth = reader.remaining
    bottom = reader.offset
    right = reader.offset
    flags = reader.remaining
  }

  override fun write(writer: PsdWriter) {
    writer.writeInt(top)
    writer.writeInt(left)
    writer.writeShort(depth)
    writer.writeInt(bottom)
    writer.writeInt(right)
    writer.writeShort(flags)
  }
}
