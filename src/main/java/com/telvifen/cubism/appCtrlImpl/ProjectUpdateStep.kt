/*
 * Runs one export pass through FrameStrip.runExport with the values held at construction and
 * records in a shared flag whether it finished. The range bounds are read from startRef and endRef
 * when invoke runs, not when the step is built, so changes made to them in between take effect.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.util.async.ActionCallback
import java.io.File
import kotlin.jvm.internal.Ref

internal class ProjectUpdateStep(
    private val ctrl: CEAppCtrl,
    private val document: CSceneDocument,
    private val file: File,
    private val title: String,
    private val startIndex: Int,
    private val endIndex: Int,
    private val startRef: Ref.IntRef,
    private val endRef: Ref.IntRef,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val flagC: Boolean,
    private val task: ActionCallback,
    private val mode: Int,
    private val flagD: Boolean,
    private val flagE: Boolean,
    private val doneRef: Ref.BooleanRef
) : (ActionCallback) -> Unit {
    override fun invoke(callback: ActionCallback) {
        // The prefix gets one trailing space, so the text that follows it in the export title is
        // kept apart from it.
        val s = String.format("%s ", FrameStrip.titlePrefix())
        val strip = FrameStrip.runExport(
            ctrl,
            document,
            file,
            "",
            title,
            startIndex,
            endIndex,
            startRef.element,
            endRef.element,
            flagA,
            flagB,
            flagC,
            task,
            false,
            prefix = s,
            mode = mode,
            flagD = flagD,
            flagE = flagE
        )
        val done = strip.isDone()
        // The OR makes doneRef sticky: once any run reports done, later runs that return false
        // leave it true.
        doneRef.element = doneRef.element || done
    }
}
