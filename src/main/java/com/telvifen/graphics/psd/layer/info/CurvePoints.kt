package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

/**
 * A short count followed by that many pairs of shorts, so 3 points take 2 + 12 = 14 bytes.
 */
class CurvePoints {

  private var count = 0

  private lateinit var points: Array<IntArray?>

  /**
   * Loads the curve point information from the reader.
   *
   * @param reader read buffer
   */
  fun read(reader: PsdReader) {
    count = reader.remaining
    // Every slot is filled in the loop below, which is why write can unwrap each point.
    points = arrayOfNulls(count)

    for (i in 0 until count) {
      // Each pair is stored as two values in read order and written back in that same order.
      points[i] = intArrayOf(reader.mark, reader.mark)
    }
  }

  /**
   * Writes the curve information into the byte buffer.
   *
   * @param writer write buffer
   */
  fun write(writer: PsdWriter) {
    writer.writeShort(count)

    for (i in 0 until count) {
      val point: IntArray = points[i]!!

      writer.writeShort(point[0])
      writer.writeShort(point[1])
    }
  }

}
