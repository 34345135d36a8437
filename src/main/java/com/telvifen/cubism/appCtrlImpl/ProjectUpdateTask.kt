/*
 * Wraps a ProjectUpdateStep in a run of task: invoke hands task.runTask a count of 1, a title
 * built from FrameStrip.titlePrefix plus a translated message, the flag true and a new step
 * holding the same values.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.util.async.ActionCallback
import java.io.File
import kotlin.jvm.internal.Ref

internal class ProjectUpdateTask(
    private val task: ActionCallback,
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
    private val mode: Int,
    private val flagD: Boolean,
    private val flagE: Boolean,
    private val doneRef: Ref.BooleanRef
) : (ActionCallback) -> Unit {
    override fun invoke(callback: ActionCallback) {
        task.runTask(
            1,
            FrameStrip.titlePrefix() + Messages.translate("CUBI-0027"),
            true,
            ProjectUpdateStep(
                ctrl,
                document,
                file,
                title,
                startIndex,
                endIndex,
                startRef,
                endRef,
                flagA,
                flagB,
                flagC,
                task,
                mode,
                flagD,
                flagE,
                doneRef
            )
        )
    }
}
