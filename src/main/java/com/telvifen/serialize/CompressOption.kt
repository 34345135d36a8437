package com.telvifen.serialize

/**
 * How a file entry is stored in an archive: as is, or as a zip stream holding one entry.
 *
 * @property id the number stored in the archive's file table
 */
enum class CompressOption(val id: Int) {
    /**
     * These ids are written into archives, so renumbering them changes how existing files are
     * read.
     */
    RAW(0x00),
    ZIP(0x01);

    companion object {
        /**
         * Throws NoSuchElementException if no entry has this number.
         */
        fun fromId(id: Byte): CompressOption = values().first { it.id == id.toInt() }
    }
}
