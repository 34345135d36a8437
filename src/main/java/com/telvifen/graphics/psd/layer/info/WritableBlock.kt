/*
 * Requires each subclass to supply write, which emits the block through a PsdWriter.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.io.PsdWriter

abstract class WritableBlock {
    abstract fun write(writer: PsdWriter)
}
