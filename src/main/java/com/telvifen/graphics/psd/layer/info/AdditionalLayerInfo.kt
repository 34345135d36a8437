/*
 * Parses and re-serialises one tagged extra-data block of a layer: the companion read checks the
 * signature, reads key and length, pads the length per key and lets a subclass chosen by key read
 * the body, with RawDataInfo keeping unknown keys. toBytes writes the header, then the subclass's
 * write.
 */
package com.telvifen.graphics.psd.layer.info

import app.text.Messages
import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import jp.lanlanex.util.DebugFlags

abstract class AdditionalLayerInfo {

  /**
   * Left unset by the no-argument constructor; toBytes throws until it is assigned.
   */
  lateinit var key: String

  var length: Int = 0  // length of the block

  constructor()

  constructor(len: Int, key: String) {
    length = len
    this.key = key
  }

  companion object {
    private val debug = DebugFlags.isDebugMode()
    /**
     * Shared by all reads: each unknown key is printed and added only once.
     */
    val unsupportedKeys = mutableListOf<String>()

    /** True when [pos] is [end] or holds the signature of a further block; the position is kept. */
    private fun startsBlock(reader: PsdReader, pos: Int, end: Int): Boolean {
      if (pos == end) return true
      // Fewer than 4 bytes before end cannot hold a signature.
      if (pos + 4 > end) return false
      val current = reader.position
      reader.seek(pos)
      val signature = reader.readFixedString(4)
      reader.seek(current)
      return signature == "8BIM" || signature == "8B64"
    }

    /**
     * size is an absolute end position, not a byte count; the bounds below compare against it.
     */
    fun read(reader: PsdReader, size: Int): AdditionalLayerInfo {
      reader.logFormat(0,"AdditionalLayerInfo")
      reader.logLine(4)

      val position: Int = reader.position

      // signature
      val magic = reader.readFixedString(4)

      if ("8BIM" != magic) {
        reader.fail(Messages.translate("COR3-0062"))
      }
      reader.logFormat(-4,"8BIM\n")

      // key
      val keyStr = reader.readFixedString(4)
      val key = keyStr.intern()

      reader.logFormat(-4,"key :: %s\n",key)

      // --------------------------------------------------
      // align to 2 bytes
      var length = reader.offset

      // Example: at position 100 with size 110, a length of 12 fails.
      if (length < 0 || length > size - reader.position) {
        reader.fail(Messages.translate("COR3-0062"))
      }

      // Odd lengths round up to even, so 5 becomes 6.
      if ((length % 2) != 0) {
        length++
      }
      // ----------------------------------------------------

      val valuePosition = reader.position
      // Even length before per-key padding; the fallback branch may restore it.
      val declaredLength = length

      reader.logFormat(-4,"length :: %s\n",length.toString())

      var info :AdditionalLayerInfo?=null
      info = when (key) {
        "lsct" -> SectionDividerBlock(length, key).also { it.read(reader)}
        "lyid" -> RawBlock(length, key).also { it.read(reader)}

        "luni",
        "lnsr" -> UnicodeLayerName(length, key).also { it.read(reader)}

        "infx" -> BlendInteriorElements(length, key).also { it.read(reader)}
        "knko" -> KnockoutEffect(length, key).also { it.read(reader)}
        "lspf" -> FlagsInfo(length, key).also { it.read(reader)}
        "lclr" -> SolidColorBlock(length, key).also { it.read(reader)}
        "fxrp" -> ReferencePointInfo(length, key).also { it.read(reader)}

        "clbl" -> BlendClippedElements(length, key).also { it.read(reader)}
        "shmd" -> MetadataBlock(length, key).also { it.read(reader)}
        "vmsk" -> SizedDataBlock(length, key).also { it.read(reader)}
        "vogk" -> RangedDataBlock(length, key).also { it.read(reader)}

        "sn2P" -> IntBlock(length, key).also { it.read(reader)}


        "lyvr" -> IntLayerInfo(length, key).also { it.read(reader)}

        "Patt" -> ColorModeInfo(length, key).also { it.read(reader)}
        "SoCo" -> ExtraDataBlock(length, key).also { it.read(reader)}
        "FMsk" -> ByteBlockInfo(length, key).also { it.read(reader)}
        "SoLd",
        "PlLd" -> NamedDataInfo(length, key).also { it.read(reader)}
        "Txt2" -> PaddedDataBlock(length, key).also { it.read(reader)
          // Length becomes the block's size2, which then sets the end check and the written
          // length.
          length = it.size2
        }
        "brit" -> BrightnessContrast(length, key).also { it.read(reader)}
        "CgEd" -> ContentGeneratorExtra(length, key).also { it.read(reader)}

        "levl" -> LayerInfo(length, key).also { it.read(reader)}
        "curv" -> LayerRecordInfo(length, key).also { it.read(reader)}
        "hue2" -> ChannelBoundsInfo(length, key).also { it.read(reader)}
        "tsly" -> PaddedIntBlock(length, key).also { it.read(reader)}
        "iOpa" -> IntQuadInfo(length, key).also { it.read(reader)}
        "lrFX" -> EffectsLayerInfo(length, key).also { it.read(reader)}

        "LMsk" -> {
          length += 2
          PaddedOptionalBlock(length, key).also { it.read(reader)}
        }
        "grdm" -> LayerMaskData(length, key).also { it.read(reader)}
        "cinf" -> {
          // 4で割ったあまりの値を足す
          length += (length % 4)
          CompositeInfo(length, key).also { it.read(reader)}
        }
        "pths" -> {
          // Length is already even, so length % 4 is 0 or 2 and this rounds up to a multiple of 4:
          // 10 becomes 12, 8 stays 8.
          length += (length % 4)
          OptionalDataBlock(length, key).also { it.read(reader)}
        }
        "Layr",
        "Lr16",
        "Lr32" -> {
          length += (length % 4)
          LayerInfoBlock(length, key).also { it.read(reader)}
        }

        else -> {

          // 定義なくても保持
          val diff = size - (reader.position + length)
          // Fewer than 4 bytes left before size join this block: with 2 left, length grows by 2.
          if (0 < diff && diff < 4) {
            length += diff
          }

          length += (length % 4)

          // Inside a layer record a block ends at its (even) declared length without padding;
          // the declared length is kept when the next block or the end follows right after it.
          if (length != declaredLength && startsBlock(reader, valuePosition + declaredLength, size)) {
            // Example: declared 10 is padded to 12, but if valuePosition + 10 equals size or holds
            // a signature, 10 is kept.
            length = declaredLength
          }

          // Unknown keys keep their raw bytes so the layer still writes back whole.
          RawDataInfo(length, key).also {it.read(reader)}.also {
            if (key !in unsupportedKeys) {
              val msg = "Unsupported key:" + key
              println(msg)
              unsupportedKeys!!.add(key)
            }
          }

        }
      }

      // Checks the expected body end valuePosition + length, labelled with the key; only a true
      // result in debug mode is logged.
      reader.checkString(valuePosition+length, "key=$key").let {
        if( it && debug )
          reader.logFormat(0,"- value and pos is correct -\n")
      }

      reader.logLine(-4)
      // Every branch above yields a non-null block, so this never throws.
      return info!!

    }
  }

  /**
   * 12 covers the signature, key and length field toBytes writes before the body.
   */
  fun getSize() = 12 + length

  val size: Int
    /**
     * Renamed on the JVM, where this getter would clash with getSize().
     */
    @JvmName("sizeValue") get() = getSize()

  /**
   * Reads the block body; the signature, key and length are already consumed by the companion read.
   */
  abstract fun read(reader: PsdReader)

  open fun toBytes(): ByteArray {
    val writer = PsdWriter(getSize())

    writer.writeShiftJisString("8BIM")
    writer.writeShiftJisString(key)
    writer.writeInt(length)

    write(writer)

    return writer.buffer
  }

  abstract fun write(writer: PsdWriter)
}
