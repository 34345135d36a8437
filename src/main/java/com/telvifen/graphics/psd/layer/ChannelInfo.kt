/*
 * Pairs a channel ID with its data length, and ID -2 marks the user layer mask.
 */
package com.telvifen.graphics.psd.layer

class ChannelInfo(val channelID: Int, val length: Int) {
    val isUserLayerMask: Boolean
        get() = channelID == -2

    companion object {
        var idRed = 0
            private set
        val idGreen = 1
        val idBlue = 2
        val idTransparency = -1
    }
}
