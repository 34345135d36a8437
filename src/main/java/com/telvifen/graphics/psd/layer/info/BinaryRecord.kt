/*
 * Base for fixed-layout records filled by read and emitted by write.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

abstract class BinaryRecord {


  abstract fun read(reader: PsdReader)


  abstract fun write(writer: PsdWriter)

}
