/*
 * Runs one movie export from a frame source, starting at the given frame index, and reports
 * success through a shared BooleanRef, because the task returns Unit.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.util.async.ActionCallback
import java.io.File
import kotlin.jvm.internal.Ref

/** FrameStrip 내보내기 task; 성공하면 done 을 true 로 설정 */
internal class MovieExportTask (
    private val strip: FrameStrip.FrameSource,
    private val frameIndex: Int,
    private val file: File,
    private val callback: ActionCallback,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val done: Ref.BooleanRef,
) : () -> Unit {
    override fun invoke() {
        try {
            FrameStrip.exportMovie(
                strip,
                FramePos(
                    frameIndex
                ),
                file, callback,
                flagA,
                flagB
            )
            // Set only after exportMovie returns normally. Any Throwable, errors included, is
            // printed and leaves done at whatever value it had before.
            done.element = true
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
