package com.telvifen.cubism.appCtrlImpl

import com.telvifen.util.async.ActionCallback
import jp.lanlanex.graphics.image.convert.FrameEncoder
import jp.lanlanex.graphics.gif.GifWriter
import java.awt.image.BufferedImage

/** GIF 프레임 시퀀스를 writer 에 기록 (delay 는 ms 단위). */
internal class GifExportAction(
    private val images: Array<BufferedImage>,
    private val list: ArrayList<FrameStrip.Frame>,
    private val encoder: FrameEncoder,
    private val flag: Boolean,
    private val totalDuration: Double,
    private val restoreBackground: Boolean,
    private val writer: GifWriter,
    private val callback: ActionCallback,
) : (ActionCallback) -> Unit {
    /**
     * Each frame's delay is its duration in ms, with totalDuration frames to a second (the frame
     * rate of the scene).
     */
    override fun invoke(actionCallback: ActionCallback) {
        var totalSec = 0
        // Indexes list with the image indices, so list must have at least as many frames as
        // images.
        for (index in images.indices) {
            val frame = list[index]
            val image = encoder.encode(images[index], flag)
            // Adding 0.5 before toInt rounds to nearest; e.g. duration 1 of total 3 gives 333.83
            // and then 333 ms.
            val rawDelay = 0.5 + 1000 * frame.getDuration() / totalDuration
            val delay = rawDelay.toInt()
            // Holds the summed rounded delays in ms despite its name.
            totalSec += delay
            // RESTORE_TO_BACKGROUND_COLOR clears each frame's area before the next; DO_NOT_DISPOSE
            // lets later frames draw over earlier ones.
            if (restoreBackground) {
                writer.addFrame(
                    image,
                    frame.getPosition().x,
                    frame.getPosition().y,
                    delay,
                    GifWriter.DisposalMethod.RESTORE_TO_BACKGROUND_COLOR
                )
            } else {
                writer.addFrame(
                    image,
                    frame.getPosition().x,
                    frame.getPosition().y,
                    delay,
                    GifWriter.DisposalMethod.DO_NOT_DISPOSE
                )
            }
            callback.setTotal(1)
        }
        println("totalSec : $totalSec")
    }
}
