/*
 * Works out how much uncompressed texture memory a layered image needs and picks a downscale
 * divisor of 1, 2, 4 or 8. It adds up the RGBA bytes of every CLayer image, builds one labelled
 * option per divisor, and marks the first option whose bytes fall below AppContext's texture
 * memory limit. If full size fits, it returns 1 with no prompt; otherwise it returns the divisor
 * of the option chosen in the prompt, or null if the prompt returns none.
 */
package com.telvifen.cubism.doc.modeling.ui

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.resources.ACLayerEntry
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.util.UUOption
import app.text.Messages

object TextureSizeChooser {
    fun chooseTextureSize(image: CLayeredImage): Int? {
        val width = image.width
        val height = image.height
        val maxWidth = maxOf(width, height)
        // Uncompressed RGBA byte size of all layer images
        var sum = 0L
        for (entry: ACLayerEntry in image.layerIterable()) {
            sum += if (entry is CLayer) {
                // A layer without an image resource adds 0, and so do entries that are not CLayer.
                // For example, a 1024 x 1024 layer adds 4,194,304 bytes.
                entry.imageResource?.let { it.width * it.height * 4L } ?: 0L
            } else {
                0L
            }
        }
        val textureBytes = sum.toLong()
        val textureResolution = AppContext.instance.maxTextureMemory()
        // Bytes are divided by 1048576 to give megabytes. Dividing both sides by d divides memory
        // by d², hence the /4, /16 and /64 below.
        val textureMegabytes = textureBytes / 1048576.0f
        val options = arrayOf(
            SizeSelector(
                Messages.instance.translate("CORE-0155") +
                    " ( $width x $height px / ${textureMegabytes.formatMegabytes()}MB )",
                1
            ),
            SizeSelector(
                Messages.instance.translate("CUB3-1427") +
                    " ( ${width / 2} x ${height / 2} px / ${(textureMegabytes / 4).formatMegabytes()}MB )",
                2
            ),
            SizeSelector(
                Messages.instance.translate("CUB3-1428") +
                    " ( ${width / 4} x ${height / 4} px / ${(textureMegabytes / 16).formatMegabytes()}MB )",
                4
            ),
            SizeSelector(
                Messages.instance.translate("CUB3-1429") +
                    " ( ${width / 8} x ${height / 8} px / ${(textureMegabytes / 64).formatMegabytes()}MB )",
                8
            )
        ).toList()
        // First size whose memory fits the limit, otherwise the smallest one
        val textureSizeStep =
            options.indexOfFirst { textureBytes / (it.divisor * it.divisor) < textureResolution }
                .takeIf { it >= 0 } ?: options.lastIndex
        // For example, with 100 MB against a 30 MB limit, full size fails and 100/4 = 25 fits, so
        // step 1 is marked. If none fits, the last option is marked.
        options[textureSizeStep].label += " < " + Messages.instance.translate("CUBI-1803")
        // A step of 0 means full size already fits, so the user is not asked.
        val selection = if (textureSizeStep == 0) {
            options[0]
        } else {
            UUOption.instance.promptChoice(
                Messages.instance.translate("CUB3-1430"),
                Messages.instance.translate("CUBI-0003"),
                options,
                textureSizeStep,
                false,
                BoundsKeyManager.BoundsKey.ModelingUiUtils
            ) as SizeSelector?
        }
        return selection?.divisor
    }

    /**
     * Values above 10 are truncated to whole megabytes, so 12.7 gives "12", while 3.5 gives
     * "3.50".
     */
    private fun Float.formatMegabytes(): String {
        return if (this > 10f) {
            this.toInt().toString()
        } else {
            "%.2f".format(this)
        }
    }

    /**
     * The label is mutable so that the recommended marker can be appended, and toString returns it
     * as the option's text.
     */
    private class SizeSelector(
        var label: String,
        val divisor: Int
    ) {
        override fun toString(): String = label
    }
}
