/*
 * Models one image resource block: an "8BIM" signature, a numeric id, a name, a data length, the
 * data held as RawData, and padding. The companion read consumes these fields in that order and
 * checks that the reader ended where the length and padding say it should. byteSize and toBytes
 * produce the same layout for writing. A static table maps known ids to description text, which
 * read uses in its log output.
 */
package com.telvifen.graphics.psd.layer

import app.text.Messages
import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter
import com.telvifen.graphics.psd.layer.info.RawData
import java.nio.charset.Charset

class ImageResource {

    var id = 0

    /**
     * byteSize and toBytes treat the empty string specially and otherwise dereference this, so it
     * must be set before either runs.
     */
    var name: String? = null

    /**
     * Length of the resource data alone, without header, name or padding; it is written as stored
     * and is not recomputed from info.
     */
    var dataSize = 0

    lateinit var info: RawData //Resource情報

    /**
     * Count returned by readPadding for the bytes that follow the data.
     */
    var padding = 0

    val byteSize: Int
        get() {
            var size = 0
            // Four bytes of signature plus two of id.
            size += 6
            // An empty name takes two bytes. Otherwise it takes the Shift_JIS length plus its
            // length byte, plus one more byte when the length is even, so the name field is always
            // even. Example: "ab" gives 2 + 1 + 1 = 4, and "abc" gives 3 + 1 = 4.
            size += if ("" == name) {
                2
            } else {
                val bs = name!!.toByteArray(Charset.forName("Shift_JIS"))
                val len = bs.size
                len + 1 + if (len % 2 == 0) {
                    1
                } else {
                    0
                }
            }
            // Four bytes for the data length field, then the data and its padding.
            size += 4 + dataSize + padding
            return size
        }

    /**
     * Writes the fields in the order read consumes them, into a buffer sized by byteSize.
     */
    fun toBytes(): ByteArray {
        val writer = PsdWriter(byteSize)

        writer.writeShiftJisString("8BIM")
        writer.writeShort(id)

        if ("" == name) {
            writer.writeZeros(2)
        } else {
            writer.writePascalString(name!!)

            val bs = name!!.toByteArray(Charset.forName("Shift_JIS"))
            // adds an extra zero if the length is even
            if (bs.size % 2 == 0) {
                writer.writeZeros(1)
            }
        }

        // Written from the field, so it must equal the length of info's bytes for the block to
        // read back correctly.
        writer.writeInt(dataSize)

        writer.writeBytes(info.toBytes())

        return writer.buffer
    }

    /**
     * サポートされるリソースの説明クラス
     * @param id ID
     * @param description 説明
     */
    class ResourceDescriptor(id: Int, description: String) {
        /**
         * Both properties are fixed after construction because their setters are private.
         */
        var id: Int = id
            private set
        var description: String = description
            private set
    }

    companion object {


        /**
         * Each entry repeats its id; createResourceDescriptor throws if the two differ, so a
         * mismatched pair fails as soon as the companion is initialised.
         */
        private val descriptors = arrayOf<ResourceDescriptor>(
         createResourceDescriptor(
                            1000,
                            1000,
                            Messages
                                .identity("Obsolete\u2014Photoshop 2.0 only. Contains five int16 values: number of channels, rows, columns, depth, and mode.")
                        ),
        createResourceDescriptor(1001, 1001, "Optional. Macintosh print manager print info record."),
        createResourceDescriptor(
                            1003,
                            1003,
                            Messages.identity("Obsolete\u2014Photoshop 2.0 only. Contains the indexed color table.")
                        ),
        createResourceDescriptor(1005, 1005, "ResolutionInfo structure. See Appendix A."),
        createResourceDescriptor(1006, 1006, "Names of the alpha channels as a series of Pascal strings."),
        createResourceDescriptor(1007, 1007, "DisplayInfo structure. See Appendix A ."),
        createResourceDescriptor(1008, 1008, "Optional. The caption as a Pascal string."),
        createResourceDescriptor(1009, 1009, "Border information. Contains a fixed-number for the border width,\tand an int16 for border units (1=inches, 2=cm, 3=points, 4=picas,\t5=columns)."),
        createResourceDescriptor(1010, 1010, "Background color. See the Colors file information in chapter 9."),
        createResourceDescriptor(1011, 1011, "Print flags. A series of one byte boolean values (see Page Setup dialog):\tlabels, crop marks, color bars, registration marks, negative, flip,\tinterpolate, caption."),
        createResourceDescriptor(1012, 1012, "Grayscale and multichannel halftoning information."),
        createResourceDescriptor(1013, 1013, "Color halftoning information."),
        createResourceDescriptor(1014, 1014, "Duotone halftoning information."),
        createResourceDescriptor(1015, 1015, "Grayscale and multichannel transfer function."),
        createResourceDescriptor(1016, 1016, "Color transfer functions."),
        createResourceDescriptor(1017, 1017, "Duotone transfer functions."),
        createResourceDescriptor(1018, 1018, "Duotone image information."),
        createResourceDescriptor(1019, 1019, "Two bytes for the effective black and white values for the dot range.\t2. Document File Formats\tAdobe Photoshop Software Development Kit 8"),
        createResourceDescriptor(1020, 1020, "Obsolete."),
        createResourceDescriptor(1021, 1021, "EPS options."),
        createResourceDescriptor(1022, 1022, "Quick Mask information. 2 bytes containing Quick Mask channel ID,\t1 byte boolean indicating whether the mask was initially empty."),
        createResourceDescriptor(1023, 1023, "Obsolete."),
        createResourceDescriptor(1024, 1024, "Layer state information. 2 bytes containing the index of target layer.\t0=bottom layer."),
        createResourceDescriptor(1025, 1025, "Working path (not saved). See path resource format later in this\tchapter."),
        createResourceDescriptor(1026, 1026, "Layers group information. 2 bytes per layer containing a group ID\tfor the dragging groups. Layers in a group have the same group ID."),
        createResourceDescriptor(1027, 1027, "Obsolete."),
        createResourceDescriptor(1028, 1028, "IPTC-NAA record. This contains the File Info... information."),
        createResourceDescriptor(1029, 1029, "Image mode for raw format files."),
        createResourceDescriptor(1030, 1030, "JPEG quality. Private."),
        createResourceDescriptor(1032, 1032, "New since version 4.0 of Adobe Photoshop:\tGrid and guides information. See grid and guides resource format later in this chapter. New since version 4.0 of Adobe Photoshop."),
        createResourceDescriptor(1034, 1034, "New since version 4.0 of Adobe Photoshop:\tCopyright flag. Boolean indicating whether image is copyrighted.Can be set via Property suite or by user in File Info..."),
        createResourceDescriptor(1035, 1035, "New since version 4.0 of Adobe Photoshop:\tURL. Handle of a text string with uniform resource locator. Can be set via Property suite or by user in File Info..."),
        createResourceDescriptor(
                            1044,
                            1044,
                            "(Photoshop 5.0) Document-specific IDs seed number. 4 bytes: Base value, starting at which layer IDs will be generated (or a greater value if existing IDs already exceed it). Its purpose is to avoid the case where we add layers, flatten, save, open, and then add more layers that end up with the same IDs as the first set."
                        ),
          createResourceDescriptor(1069, 1069, "(Photoshop CS2) Layer Selection ID(s). 2 bytes count, following is repeated for each count: 4 bytes layer ID")
        )

        /**
         * 説明文マップ
         */
        var descriptions: HashMap<Int, String> = HashMap()
            private set

        /**
         * Must stay after both declarations, because companion initialisers run in source order; a
         * repeated id would keep the later description.
         */
        init {
            for (a in descriptors) {
                descriptions[Integer.valueOf(a.id)] = a.description
            }
        }

        /**
         * ResourceDescriptorを生成する
         * @param index 照合するID
         * @param id ID
         * @param description 説明
         * @return ResourceDescriptor
         */
        fun createResourceDescriptor(
            index: Int,
            id: Int,
            description: String
        ): ResourceDescriptor {
            // The index exists only for this consistency check and is not stored.
            if (index == id) {
                return ResourceDescriptor(id, description)
            } else {
                throw RuntimeException("Illegal state :_" + id)
            }
        }

        /**
         * 　ストリームからデータを読み取り出力する
         * @param reader PsdReader
         * @return PSDからシアライズされたオブジェクト
         */
        fun read(reader: PsdReader): ImageResource {
            val ret = ImageResource()

            reader.logFormat(0, "ImageResourceBlocks\n")
            reader.logLine(4)
            run {
                run {
                    // The block must start with the four-character signature "8BIM", or
                    // reader.fail is called.
                    val signature = reader.readFixedString(4)


                    if ("8BIM" != signature) {
                        reader.fail("error signature :: ")
                    }
                    reader.logFormat(-4, "8BIM\n")
                }

                run {
                    val id = reader.readShort()
                    ret.id = id

                    // Unknown ids give null here, which the log prints as "null".
                    val description = descriptions[ret.id]


                    reader.logFormat(-2, "id :: %04X(%d) %s\n", ret.id, ret.id, description.toString())
                }

                run {
                    val name = reader.readCString(2)
                    ret.name = name
                    reader.logFormat(-2, "name :: %s\n", ret.name!!)
                }

                var pos = 0
                run {
                    run {
                        val actualSizeOfRes = reader.readInt()
                        ret.dataSize = actualSizeOfRes
                        // Taken just after the length field, so pos marks where the resource data
                        // begins.
                        pos = reader.position
                        reader.logFormat(-4, "actualSizeOfRes :: %d\n", ret.dataSize)
                    }

                    // The data is kept as RawData of the given length and is not interpreted by
                    // id.
                    ret.info = RawData.read(reader, ret.dataSize)
                }

                run {
                    // readPadding receives the data length and an alignment of 2; its result is
                    // kept so byteSize can count it.
                    val pad = reader.readPadding(ret.dataSize, 2)
                    ret.padding = pad

                }

                // Compares the stream position with data start plus data and padding; for dataSize
                // 5 with padding 1 that is pos + 6. Only a match is logged here.
                if (reader.checkPosition(pos + ret.dataSize + ret.padding)) {
                    reader.logFormat(0, "- value and pos is correct -\n")
                }
            }
            reader.logLine(-4)

            return ret
        }
    }
}
