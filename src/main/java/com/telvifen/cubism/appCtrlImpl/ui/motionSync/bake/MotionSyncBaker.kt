/*
 * Bakes lip motion from an audio track into keyframes of Cubism parameter attributes. The track's
 * sound file is analyzed into per-frame curves, which are resampled when the sync sample rate
 * differs from the scene fps. The curves are clipped to the frames where the audio track plays, or
 * to their full span if the user agrees to trim. bake drives the flow and writes keys inside a
 * synchronous progress task through bakeCurves and setValuesAt. finishBake then widens the audio
 * track, target track and scene workspace to cover the last written frame.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.bake

import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.analyzer.CriLipSyncAnalyzer
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.analysis.CurveResampler
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.analyzer.MotionSyncAnalyzer
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.doc.animation.io.IMotion3Exportable
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_LipSync
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.SyncType
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption
import com.telvifen.util.async.ActionCallback

import kotlin.math.max
import kotlin.math.min

object MotionSyncBaker {

    /**
     * Stops with nothing written when the settings are not ready, the existing-lip-sync prompt is
     * declined, analysis returns null, or the effective window is shorter than one frame.
     * Declining the trim prompt does not stop the bake; it keeps the clipped window.
     */
    fun bake(
        settings: CMotionSyncSettingSource,
        paramMap: Map<String, CMvAttrF>,
        audioTrack: CMvTrack_JavaSoundTrack_Source,
        ts: ICMvTrack_Source,
        bakeSetting: MotionSyncBakeSetting
    ) {
        if (!settings.checkReadyForAnalyze()) {
            return
        }

        if (!hasValidLipSync(ts)) {
            return
        }

        val mapping = settings.mapping
        val outFps = settings.postProcSetting.sampleRate
        val audioFile = audioTrack.resourceRef.srcFile!!

        val analyzer = when (mapping.syncType) {
            SyncType.CRI -> CriLipSyncAnalyzer(settings)
        }

        var curves = analyzer.bakeMotion(audioFile, bakeSetting, outFps.toDouble()) ?: run {
            UUOption.showError(Messages.translate("CUB3-3485"), Messages.translate("CUB3-3484"))
            return
        }

        val tsFps = audioTrack.sceneSource.movieInfo.fps
        if (outFps.toDouble() != tsFps.toDouble()) {
            curves = CurveResampler.resample(curves, tsFps, outFps)
        }

        // Example: startFrame 10, start 20, end 50, 30 curves gives cycleStart 20, cycleEnd 40,
        // offset 10 and cycleLen 21. Because 21 < 30, the trim prompt follows.
        var cycleStart: Int
        var cycleEnd: Int
        var offset: Int
        val curvesSize = curves.size
        if (audioTrack.startFrame + curvesSize < 0) {
            cycleStart = 0
            cycleEnd = 0
            offset = 0
        } else {
            cycleStart = arrayOf(0, audioTrack.start, audioTrack.startFrame).max()
            cycleEnd = min(audioTrack.end, audioTrack.startFrame + curvesSize)
            offset = cycleStart - audioTrack.startFrame
        }
        val cycleLen = cycleEnd - cycleStart + 1
        var needTrim = false
        // Accepting resets the window to the whole curve span from the first non-negative frame.
        // With the example above that is 10..39 with offset 0.
        if (cycleLen < curvesSize) { // need trim
            needTrim = UUOption.confirmYesCancelOnFrame(Messages.translate("CUB3-3486"))
            if (needTrim) {
                cycleStart = max(audioTrack.startFrame, 0)
                cycleEnd = audioTrack.startFrame + curvesSize - 1
                offset = cycleStart - audioTrack.startFrame
            }
        }
        // effective
        val cycleLen2 = cycleEnd - cycleStart
        // cycleLen2 counts frames after cycleStart, so a window of one frame or less writes
        // nothing.
        if (cycleLen2 < 1) {
            return
        }

        TrackEditUtils.commitTrackEdit(ts)

        var maxFrameEx: Int? = null
        SwingTaskRunner.runSynchronously { tk ->
            val pMap = LinkedHashMap<String, CMvAttrF>()
            // Keeps the mapping's order and drops parameters that have no attribute in paramMap.
            mapping.cubismParameters.forEach { param ->
                paramMap[param.parameterId]?.let { attr ->
                    pMap[param.parameterId] = attr
                }
            }
            // The step budget matches the setTotal amounts: 1+1+2 fixed in bakeCurves, at most one
            // per analyzed frame, and 3 per parameter.
            tk.runTask(cycleLen2 + 4 + pMap.size * 3,
                Messages.translate("CUB3-3487"), false) { tk2 ->
                try {
                    // bake
                    maxFrameEx =
                        bakeCurves(curves, pMap, analyzer, tsFps, offset, cycleStart, cycleLen2, tk2)
                    // Runs only after all keys are written, switching every mapped sequence to
                    // curved or linear interpolation.
                    if (bakeSetting.isMakingCurve) {
                        pMap.values.forEach { v ->
                            CMutableSequence.makeCurve(v.valueData!! as CMutableSequence)
                            tk.setTotal(3)
                        }
                    } else {
                        pMap.values.forEach { v ->
                            CMutableSequence.makeLinear(v.valueData!! as CMutableSequence)
                            tk.setTotal(3)
                        }
                    }
                } catch (e: Throwable) {
                    // If bakeCurves throws, maxFrameEx stays null, so finishBake leaves all
                    // lengths unchanged.
                    e.printStackTrace()
                }
            }
        }

        // set track length
        finishBake(maxFrameEx, needTrim, bakeSetting, audioTrack, ts)

        TrackEditUtils.currentSource = null
        TimelineState.update()
    }

    /**
     * Adds 1 to the last written frame to get an exclusive end. It only grows durations and never
     * shrinks them; the workspace is set outright to origTsStart..maxFrame.
     */
    private fun finishBake(
        maxFrameEx: Int?, needTrim: Boolean, bakeSetting: MotionSyncBakeSetting,
        audioTrack: CMvTrack_JavaSoundTrack_Source, ts: ICMvTrack_Source
    ) {
        SwingTaskRunner.runSynchronously { tk ->
            tk.setCancelable(true)

            maxFrameEx?.let { maxFrameEx0 ->
                val maxFrame = maxFrameEx0 + 1
                // Read before the trim branch changes the audio track, so the target track and
                // workspace use the same origin.
                val origTsStart = audioTrack.startFrame
                if (needTrim) {
                    if (audioTrack.getStart() > audioTrack.getStartFrame()) {
                        audioTrack.setStart(audioTrack.getStartFrame())
                    }
                    if (audioTrack.getEnd() < maxFrame) {
                        audioTrack.setDuration(maxFrame - audioTrack.getStart())
                    }
                }
                if (bakeSetting.isAdjustTracksLen) {
                    if (ts.getStart() > origTsStart) {
                        ts.setStart(origTsStart)
                    }
                    if (ts.getEnd() < maxFrame) {
                        ts.setDuration(maxFrame - ts.getStart())
                    }
                    val info = ts.getSceneSource().getMovieInfo()
                    if (info.aeDuration < maxFrame) {
                        info.aeDuration = maxFrame
                    }
                    info.workspaceStart = origTsStart
                    info.workspaceEnd = maxFrame
                    TimelineState.current.refresh()
                }
            }
        }
    }

    private fun bakeCurves(
        curves: Array<out FloatArray?>, paramMap: Map<String, CMvAttrF>, analyzer: MotionSyncAnalyzer,
        tsFps: Double, offset: Int, cycleStart: Int, cycleLen: Int, tk: ActionCallback
    ): Int? {

        // At 30 fps this is 4 (4.2 truncated); keys are written this many frames before the frame
        // that produced them.
        val blend = (0.14f * tsFps).toInt() // blend frames

        tk.setTotal(1)
        var analyzeFrame = cycleStart
        // writeFrame trails analyzeFrame by blend for the whole loop.
        var writeFrame = analyzeFrame - blend

        // end frame
        val endFrame = cycleStart + cycleLen

        // Both are fresh mutable copies passed into every analyze call, so anything analyze keeps
        // in them carries across frames without touching analyzer.defaultValues.
        val defaultValue = analyzer.defaultValues.toMutableMap()
        val a = analyzer.defaultValues.toMutableMap()

        // set defaults at cycleStart
        setValuesAt(paramMap, cycleStart, defaultValue)

        tk.setTotal(1)
        // fIdx 0 is never analyzed because defaults were already placed at cycleStart. For fIdx k,
        // analyzeFrame is cycleStart+k and the curve index is offset+k.
        for (fIdx in 1 until cycleLen) {
            analyzeFrame++
            writeFrame++

            val curve = curves.getOrNull(offset + fIdx)
            // A curve index past the array, or a null entry, skips the frame with no key and no
            // progress step.
            if (curve != null) {
                val b = analyzer.analyze(curve, analyzeFrame, defaultValue, a)
                if (b == null) {
                    UUOption.showError(Messages.translate("CUB3-3488"))
                    // Returning null also makes finishBake a no-op.
                    return null
                }

                // set b[writeFrame]
                if (writeFrame > cycleStart) {
                    // This keeps the first blend frames, whose writeFrame is at or before
                    // cycleStart, from overwriting the defaults there. With cycleStart 10 and
                    // blend 4, the first write is frame 11, taken from analyzeFrame 15.
                    setValuesAt(paramMap, writeFrame, b)
                }
                tk.setTotal(1)
            }
        }
        // Here analyzeFrame equals endFrame and writeFrame equals endFrame minus blend, which
        // marks where defaults resume.
        analyzeFrame++
        writeFrame++

        setValuesAt(paramMap, writeFrame, analyzer.defaultValues.toMutableMap())

        // blend
        if (writeFrame < endFrame) {
            // When blend is positive, defaults are also pinned at endFrame so the tail between the
            // two stays at rest.
            setValuesAt(paramMap, endFrame, analyzer.defaultValues.toMutableMap())
        }
        tk.setTotal(2)

        // Returns the last written frame, inclusive.
        return endFrame
    }

    /**
     * Writes [values] at frame [writeFrame]; a null value removes the key at that frame.
     * Does nothing when [values] is null.
     */
    private fun setValuesAt(
        paramMap: Map<String, CMvAttrF>, writeFrame: Int, values: Map<String, Float?>?
    ) {
        if (values == null) {
            return
        }
        // One exception ends writing for the remaining keys of this frame only.
        try {
            values.forEach { (k, v) ->
                if (v != null) {
                    paramMap[k]?.setValueAuto(writeFrame, v)
                } else {
                    paramMap[k]?.removeValueAuto(writeFrame)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Returns false only when the user declines the prompt raised by existing points in the
     * track's lip-sync sequence. Every other case, including a non-exportable track or no lip-sync
     * effect, returns true.
     */
    private fun hasValidLipSync(ts: ICMvTrack_Source): Boolean {
        val m3Exp = ts as? IMotion3Exportable
        m3Exp?.let {
            val lip = it.lipSync
            lip?.let {
                val valSeq = (lip.getAttr(CMvEffect_LipSync.LIB_LIPSYNC) as? CMvAttrF)?.valueData
                // An attribute that is missing or not a CMutableSequence counts as having no
                // existing points.
                val seq = valSeq as? CMutableSequence ?: return true

                if (seq.points.isNotEmpty()) {
                    return UUOption.confirmYesCancelOnFrame(Messages.translate("CUB3-3654"))
                }
                return true
            }
            return true
        }
        return true
    }
}
