package com.telvifen.cubism.appCtrlImpl

/** 16진수 byte 포맷 helper */
internal object HexByteFormatter {
    fun toHex(b: Byte): CharSequence {
        // %02x pads to two lowercase digits; Byte is signed but %x on a Byte prints its
        // two's-complement value, e.g. -1 gives "ff".
        return String.format("%02x", b)
    }
}
