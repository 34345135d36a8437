/*
 * Reads and writes a keyed section-divider block whose type code marks any other type, an open
 * folder, a closed folder or a bounding divider; isOpenFolder, isClosedFolder and
 * isBoundingDivider test codes 1, 2 and 3. Beyond the type, the declared length decides what else
 * is present: at 12 bytes or more a signature and a four-character name, and at 16 or more a sub
 * type. write uses the same two length gates, so it emits exactly the fields that read consumed.
 */
package com.telvifen.graphics.psd.layer.info

import app.text.Messages
import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

class SectionDividerBlock(len: Int, key: String) : AdditionalLayerInfo(len, key) {
    private var type = 0
    lateinit var name: String
    private var subType = 0

    private val typeNames = arrayOf(
            "ANY OTHER TYPE",                   //0
            "OPEN FOLDER",                      //1
            "CLOSED FOLDER",                    //2
            "BOUNDING SECTION DIVIDER"          //3
    )


    constructor(len: Int, key: String, type: Int) : this(len, key) {
        this.type = type
    }


    constructor(len: Int, key: String, settingKey: String, type: Int) : this(len, key) {
        this.name = settingKey
        this.type = type
    }

    fun isOpenFolder(): Boolean {
        return type == 1
    }

    fun isClosedFolder(): Boolean {
        return type == 2
    }

    fun isBoundingDivider(): Boolean {
        return type == 3
    }

    override fun read(reader: PsdReader) {

        type = reader.offset
        // Codes outside 0 to 3 are logged under the first name, so type 7 appears as ANY OTHER
        // TYPE.
        reader.logFormat(
                -4,
                "type :: %s",
                typeNames.getOrElse(type) { typeNames[0] }
        )

        if (length >= 12) {
            val signature = reader.readFixedString(4)
            // The comparison is case-sensitive, and a mismatch is passed to reader.fail.
            if (!"8BIM".equals(signature, false)) {
                reader.fail(
                        Messages.translate("COR3-0062")
                )
            }
            reader.logFormat(
                    -4,
                    "8BIM\n"
            )

            name = reader.readFixedString(4)
            reader.logFormat(
                    -4,
                    "%s\n",
                    name
            )
        }

        if (length >= 16) {
            subType = reader.offset
        }

    }


    override fun write(writer: PsdWriter) {
        writer.writeInt(type)

        if (length >= 12) {
            writer.writeShiftJisString("8BIM")
            writer.writeShiftJisString(name)
        }

        if (length >= 16) {
            writer.writeInt(subType)
        }
    }

}
