/*
 * Builds motion3-style JSON text from an exportable motion track of a scene document and wraps it
 * in a Result. export sets the frame range, filters each attribute group (parameters, parts,
 * opacity, eye blink, lip sync) and passes each kept attribute to formatAttribute. formatAttribute
 * appends one curve object to a growing string and returns updated curve, segment and point
 * totals, which export threads through to the next call. formatAttribute reads the startFrame and
 * endFrame fields that export sets, so export must run first. Bezier pieces cut by the range go
 * through segmentCurve and subdivideCurve, and JSONIC re-encodes the assembled template at the
 * end.
 */
package com.telvifen.cubism.doc.animation.io

import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_EyeBlink
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_LipSync
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DPartsVisible
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CCurveType
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.core.CopyParam
import com.telvifen.graphics3d.type.GCubicCurve
import com.telvifen.util.MathUtil

import java.text.DecimalFormat

import net.arnx.jsonic.JSON

/**
 * Holds only the frame range of the latest export as state. The same instance can be reused, but
 * each export call overwrites startFrame and endFrame.
 */
class MotionExporter {
    /**
     * Success carries the final indented JSON text. Failure carries a fixed message for a null
     * document or a failed copy or cast. FailureWithId lists attribute names whose IDs contain
     * "@".
     */
    sealed class Result {
        data class Success(val json: String) : Result()
        data class Failure(val message: String) : Result()
        // 어트리뷰트 ID에 문제가 있다면 해당 어트리뷰트 이름을 전달
        data class FailureWithId(val paramNames: List<String>) : Result()
    }

    /**
     * Set at the start of each export and read by formatAttribute to shift key times so the
     * exported range begins at time 0. Both bounds are inclusive: the frame-step sampler visits
     * endFrame itself.
     */
    private var startFrame = 0
    private var endFrame = 0

    /**
     * Returns the start of the most recent export range, or 0 before any export has run.
     */
    fun getStartFrame() = startFrame
    /**
     * The include* flags are integer modes read by the when blocks below, and values not listed
     * there keep every attribute of that group. For example, includeParameter 0 exports all
     * parameters, while 5 drops them all. isWorkspace limits the range to the document's workspace
     * instead of 0 to duration.
     */
    fun export(
        sceneDocument: CSceneDocument?,
        motionTrack: IMotion3Exportable,
        isWorkspace: Boolean,
        includeParameter: Int,
        includePartsVisible: Int,
        includeOpacity: Int,
        includeLipSync: Int,
        includeEyeBlink: Int,
        includeSE: Boolean,
        isBakeLipSyncAndEyeBlink: Boolean,
        useFrameStepping: Boolean
    ): Result {
        // Checked first because the frame range, fps and fade times all come from the document's
        // movie info.
        if (sceneDocument == null) return Result.Failure("Document is null")

        // Without baking, the tracks are read straight from motionTrack. With baking, the lip sync
        // and eye blink export steps run on the result of deepCopy rather than on motionTrack
        // itself, and the eye blink and lip sync curves are skipped further down.
        val cpyTrack = if (!isBakeLipSyncAndEyeBlink) {
            motionTrack
        } else {
            // 트랙 복사
            val param = CopyParam(CopyParam.CopyMode.DUPLICATE, false)
            // runWithPostProcess returns null when the copy fails, and that null turns into a
            // Failure result before any JSON is built.
            val cpyTrack = param.runWithPostProcess {
                motionTrack.trackSource.deepCopy(param)
            } ?: return Result.Failure("Failed to copy track")
            
            // 복사된 트랙을 IMotion3Exportable로 캐스팅
            val exportableTrack = cpyTrack as? IMotion3Exportable
                ?: return Result.Failure("Failed to cast track to IMotion3Exportable")
                
            // LipSync, EyeBlink 추출
            TrackEditUtils.applyLipSyncExport(exportableTrack)
            TrackEditUtils.applyEyeBlinkExport(exportableTrack)
            exportableTrack
        }

        val trackUserData = cpyTrack.getTrackUserData()

        val myParamTrack = cpyTrack.getKeyParam()
        val visualEffectTrack = cpyTrack.getTrackVisualEffect()
        val partsVisibleTrack = cpyTrack.getPartsVisible()
        val eyeBlinkTrack = cpyTrack.getEyeBlink()
        val lipSyncTrack = cpyTrack.getLipSync()


        // Shared by every number written in this export, with no grouping and up to 3 decimals, so
        // 1234.5678 prints as "1234.568". formatAttribute changes maximumFractionDigits on this
        // same object, and that change carries over to the Duration and UserData times formatted
        // afterwards.
        val df = DecimalFormat().apply {
            isGroupingUsed = false
            maximumFractionDigits = 3
        }
        val seJsonData = JSON()

        // For example, with a workspace from 15 to 75 at 30 fps, key frame 45 is written at (45 -
        // 15) / 30 = 1 second.
        startFrame = if (isWorkspace) sceneDocument.getMovieInfo().workspaceStart else 0
        endFrame = if (isWorkspace) sceneDocument.getMovieInfo().getWorkspaceEnd(true) else sceneDocument.getMovieInfo().duration
        val frameRate = sceneDocument.getMovieInfo().fps

        // Running totals for the Meta block. Each formatAttribute call takes the current values
        // and returns new ones in slots 1 to 3 of its array.
        var totalCurveCount = 0
        var totalSegmentCount = 0
        var totalPointCount = 0
        var userDataCount = 0
        var totalUserDataSize = 0


        var motionCurves = ""
        var partsVisibleCurves = ""
        var opacityCurves = ""
        var eyeBlinkCurves = ""
        var lipSyncCurves = ""
        var invalidIDList = ArrayList<ICMvAttr>()

        // Mode 1 drops parameters whose current minimum equals their maximum or that have no keys.
        // Mode 2 drops keyless ones, 3 drops shy ones, and 4 drops frozen ones only while the
        // scene is frozen too. Mode 5 drops every parameter.
        myParamTrack?.attrList?.forEach {
            val attrF = (it as CMvAttrF).valueData as CMutableSequence
            when (includeParameter) {
                1 -> if (attrF.curMin == attrF.curMax || it.keyFrames.isEmpty()) return@forEach
                2 -> if (it.keyFrames.isEmpty()) return@forEach
                3 -> if (it.isShyMode) return@forEach
                4 -> if (it.isFreezeMode && it.track.sceneSource.isFreezeMode) return@forEach
                5 -> return@forEach
            }
            // An ID containing "@" is collected and not formatted. One such ID fails the whole
            // export after the loop, with all of their names reported together.
            if (it.id.idString.contains("@")) {
                invalidIDList.add(it)
                return@forEach
            }


            // Sampling per frame happens only when the caller asks for it and either the
            // attribute's parameter group or the visual effect track holds frame-step keys.
            // Otherwise the key-frame path in formatAttribute is used.
            val stepAttr = it.paramGroup?.attrFrameStep
            val stepTrack = visualEffectTrack?.attrFrameStep
            val hasStepData =
                (stepAttr?.keyFrames?.isNotEmpty() == true) || (stepTrack?.keyFrames?.isNotEmpty() == true)
            val shouldUseFrameStep = useFrameStepping && hasStepData
            // Returns [curves string, curve count, segment count, point count]. The string passed
            // in is returned with the new curve appended, so each call grows motionCurves.
            val attr = formatAttribute(
                totalCurveCount, df, sceneDocument, frameRate, it, motionCurves,
                totalPointCount, totalSegmentCount, myParamTrack, shouldUseFrameStep
            )
            // Any key outside the inclusive export range raises the dialog's warning flag. Export
            // still goes on, and those keys are clipped or held by formatAttribute.
            if (attrF.keyFrames.any { it > endFrame || it < startFrame }) {
                Motion3ExportDialog.setWarningShown(true)
            }
            motionCurves = attr[0] as String
            totalCurveCount = attr[1] as Int
            totalSegmentCount = attr[2] as Int
            totalPointCount = attr[3] as Int
        }

        if (!invalidIDList.isEmpty()) {
            return Result.FailureWithId(invalidIDList.map { it.name })
        }
        // 끝에 콤마 제거
        motionCurves.apply {
            // formatAttribute ends each curve with "]},". This drops the last comma so the group
            // can sit inside the Curves array.
            if (isNotEmpty() && this[this.length - 1] == ',') {
                motionCurves = substring(0, length - 1)
            }
        }

        // Part visibility uses its own mode table: 1 drops flat or keyless parts, 2 keyless ones,
        // 3 shy ones, and 4 drops all of them. Frame stepping is never used here.
        partsVisibleTrack?.attrList?.forEach {
            val attrF = (it as CMvAttrF).valueData as CMutableSequence
            when (includePartsVisible) {
                1 -> if (attrF.curMin == attrF.curMax || it.keyFrames.isEmpty()) return@forEach
                2 -> if (it.keyFrames.isEmpty()) return@forEach
                3 -> if (it.isShyMode) return@forEach
                4 -> return@forEach
            }
            val attr = formatAttribute(
                totalCurveCount, df, sceneDocument, frameRate, it, partsVisibleCurves,
                totalPointCount, totalSegmentCount, partsVisibleTrack, false
            )
            if (attrF.keyFrames.any { it > endFrame || it < startFrame }) {
                Motion3ExportDialog.setWarningShown(true)
            }
            partsVisibleCurves = attr[0] as String
            totalCurveCount = attr[1] as Int
            totalSegmentCount = attr[2] as Int
            totalPointCount = attr[3] as Int
        }
        // 끝에 콤마 제거
        partsVisibleCurves.apply {
            if (isNotEmpty() && this[this.length - 1] == ',') {
                partsVisibleCurves = substring(0, length - 1)
            }
        }

        // Only the first attribute whose ID contains "opacity" is exported. Mode 1 skips it when
        // it has no keys, and mode 2 skips it outright.
        visualEffectTrack?.attrList?.run {
            this.firstOrNull() { it.id.idString.contains("opacity") }?.let {
                when (includeOpacity) {
                    1 -> if (it.keyFrames.isEmpty()) return@let
                    2 -> return@let
                }
                if (it.keyFrames.any { it > endFrame || it < startFrame }) {
                    Motion3ExportDialog.setWarningShown(true)
                }
                val attr = formatAttribute(
                    totalCurveCount, df, sceneDocument, frameRate, it, opacityCurves,
                    totalPointCount, totalSegmentCount, visualEffectTrack, false
                )
                opacityCurves = attr[0] as String
                totalCurveCount = attr[1] as Int
                totalSegmentCount = attr[2] as Int
                totalPointCount = attr[3] as Int
            }
        }
        // 끝에 콤마 제거
        opacityCurves.apply {
            if (isNotEmpty() && this[this.length - 1] == ',') {
                opacityCurves = substring(0, length - 1)
            }
        }

        // Only the first attribute is exported. It is skipped when baking is on, when the mode is
        // 2, or when the mode is 1 and there are no keys.
        eyeBlinkTrack?.attrList?.run {
            this.first()?.let {
                when {
                    isBakeLipSyncAndEyeBlink -> return@let
                    includeEyeBlink == 2 -> return@let
                    includeEyeBlink == 1 && it.keyFrames.isEmpty() -> return@let
                }
                if (it.keyFrames.any { it > endFrame || it < startFrame }) {
                    Motion3ExportDialog.setWarningShown(true)
                }
                val attr = formatAttribute(
                    totalCurveCount, df, sceneDocument, frameRate, it, eyeBlinkCurves,
                    totalPointCount, totalSegmentCount, eyeBlinkTrack, false
                )
                eyeBlinkCurves = attr[0] as String
                totalCurveCount = attr[1] as Int
                totalSegmentCount = attr[2] as Int
                totalPointCount = attr[3] as Int
            }
        }
        // 끝에 콤마 제거
        eyeBlinkCurves.apply {
            if (isNotEmpty() && this[this.length - 1] == ',') {
                eyeBlinkCurves = substring(0, length - 1)
            }
        }

        // Follows the same skip rules as eye blink, driven by includeLipSync.
        lipSyncTrack?.attrList?.run {
            this.first()?.let {
                when {
                    isBakeLipSyncAndEyeBlink -> return@let
                    includeLipSync == 2 -> return@let
                    includeLipSync == 1 && it.keyFrames.isEmpty() -> return@let
                }
                if (it.keyFrames.any { it > endFrame || it < startFrame }) {
                    Motion3ExportDialog.setWarningShown(true)
                }
                val attr = formatAttribute(
                    totalCurveCount, df, sceneDocument, frameRate, it, lipSyncCurves,
                    totalPointCount, totalSegmentCount, lipSyncTrack, false
                )
                lipSyncCurves = attr[0] as String
                totalCurveCount = attr[1] as Int
                totalSegmentCount = attr[2] as Int
                totalPointCount = attr[3] as Int
            }
        }
        // 끝에 콤마 제거
        lipSyncCurves.apply {
            if (isNotEmpty() && this[this.length - 1] == ',') {
                lipSyncCurves = substring(0, length - 1)
            }
        }

        // Leaving this empty removes the whole UserData block from the template, so the key is
        // absent rather than empty when SE is off or no user data exists.
        val uerData = if (!includeSE || trackUserData == null || trackUserData.isEmpty()) {
            ""
        } else {
            var userData = ""
            trackUserData.forEach {
                userDataCount++
                val str = seJsonData.format(it.value)
                // Counts the value's UTF-8 bytes, not its characters, so a value such as "é" adds
                // 2.
                totalUserDataSize += (it.value as String).toByteArray(Charsets.UTF_8).size
                userData += "{"
                // Times are relative to the export start. A key at frame 90 with startFrame 60 at
                // 30 fps gives Time 1.
                userData += "Time: ${df.format((it.key - startFrame) / frameRate)},"
                userData += "Value: "
                userData += str
                // Only the entry whose key equals the map's last key ends without a comma, which
                // keeps the array well-formed.
                userData += if (it.key != trackUserData.keys.last()) "}," else "}"
            }
            """
                "UserData": [
                $userData
                ],
            """
        }

        // FadeIn, FadeOut이 적용되어 있지 않을 시 생성 x
        val fadeInTime = if (sceneDocument.getMovieInfo().fadeInMSec < 0) "" else
            "\"FadeInTime\": ${sceneDocument.getMovieInfo().fadeInMSec / 1000.0},"
        // Milliseconds become seconds, so 1500 gives 1.5. A negative value leaves the line out
        // entirely.
        val fadeOutTime = if (sceneDocument.getMovieInfo().fadeOutMSec < 0) "" else
            "\"FadeOutTime\": ${sceneDocument.getMovieInfo().fadeOutMSec / 1000.0},"
        // Curves are emitted in the order opacity, eye blink, lip sync, parameters, parts.
        // Duration spans endFrame - startFrame, so frames 0 to 60 at 30 fps give 2.
        val source = """
                    {
                        "Version": 3,
                        "Meta": {
                            "Duration": ${df.format((endFrame - startFrame) / frameRate)},
                            "Fps": $frameRate,
                            $fadeInTime
                            $fadeOutTime
                            "Loop": true,
                            "AreBeziersRestricted": ${sceneDocument.getMovieInfo().isBezierRestricted}
                            "CurveCount": $totalCurveCount,
                            "TotalSegmentCount": $totalSegmentCount,
                            "TotalPointCount": $totalPointCount,
                            "UserDataCount": $userDataCount,
                            "TotalUserDataSize": $totalUserDataSize
                        },
                        $uerData
                        "Curves": [
                              $opacityCurves
                              $eyeBlinkCurves
                              $lipSyncCurves
                              $motionCurves
                              $partsVisibleCurves
                        ]
                    }
                    """
        // Decoding the hand-built text with JSONIC and encoding it again with pretty printing
        // turns into Success output.
        return Result.Success(JSON.encode(JSON.decode<Any>(source), true))
    }

    // 어트리뷰트를 motion3 커브 문자열로 변환하고 커브, 세그먼트, 포인트 수를 갱신
    @Suppress("NAME_SHADOWING")
    private fun formatAttribute(
        curveCount: Int,
        df: DecimalFormat,
        sceneDocument: CSceneDocument,
        frameRate: Double,
        attr: ICMvAttr,
        curves: String,
        pointCount: Int,
        segmentCount: Int,
        track: ICMvEffect,
        usePlayerStepLogic: Boolean
    ): Array<Any> {
        attr as CMvAttrF
        // Parameter and part attributes name their model target, and every other track, including
        // eye blink, lip sync and opacity, is written as "Model".
        val target = when (track) {
            is CMvEffect_Live2DParameter -> "Parameter"
            is CMvEffect_Live2DPartsVisible -> "PartOpacity"
            else -> "Model"
        }

        // For parameters and parts, the track's ID prefix is removed from the attribute ID. The
        // special tracks get fixed IDs instead.
        var id: String = when (track) {
            is CMvEffect_Live2DParameter -> attr.id.idString.replace(CMvEffect_Live2DParameter.getIdPrefix(), "")
            is CMvEffect_Live2DPartsVisible -> attr.id.idString.replace(CMvEffect_Live2DPartsVisible.getIdPrefix(), "")
            is CMvEffect_EyeBlink -> "EyeBlink"
            is CMvEffect_LipSync -> "LipSync"
            is CMvEffect_VisualDefault -> "Opacity"
            else -> ""
        }
        // Part and opacity values use 2 decimals and all others use 3. Because df is shared, this
        // setting stays in effect until the next call changes it.
        df.maximumFractionDigits = if (track is CMvEffect_Live2DPartsVisible || track is CMvEffect_VisualDefault) 2 else 3
        // Each call adds exactly one curve, so the count goes up by one even when the segment data
        // falls back to a flat line.
        val curveCount = curveCount + 1
        var totalSegmentCount = segmentCount
        var totalPointCount = pointCount

        // The curve text goes onto the end of what earlier calls produced, and that whole string
        // is the first slot of the returned array.
        var result = curves
        // 커브 헤더 추가
        result += "{"
        result += "Target: $target,"
        result += "Id: $id,"

        val attrF = attr.valueData as CMutableSequence
        // 페이드 적용 키 추출
        val fadeInAttr = attr.getOptionParam(ICMvEffect.getFadeInOptionKey())?.toString()?.toInt()
        val fadeOutAttr = attr.getOptionParam(ICMvEffect.getFadeOutOptionKey())?.toString()?.toInt()

        // 값이 0 이상일 때만 페이드 키 추가
        result += if (fadeInAttr != null && fadeInAttr >= 0) "FadeInTime: ${fadeInAttr / 1000.0}," else ""
        // Per-attribute fade options are stored in milliseconds. For example, 250 is written as
        // 0.25, and a missing or negative option adds nothing.
        result += if (fadeOutAttr != null && fadeOutAttr >= 0) "FadeOutTime: ${fadeOutAttr / 1000.0}," else ""

        // The segment array starts with one point (time, value). Each segment then adds a type
        // code and its points: 0 linear, 2 step and 3 inverse step take one point, and 1 Bezier
        // takes three control points.
        result += "Segments: ["

        val keyFrames = attrF.keyFrames

        // Evaluates the track's output value at every frame from startFrame to endFrame and
        // records step segments wherever that value changes. This reproduces playback of
        // frame-stepped attributes with plain key data.
        if (usePlayerStepLogic) {
            // 프레임 스탭: 매 프레임 값을 샘플링하여 2번 세그먼트로 처리
            val sequenceAttr = attrF.attr!!
            // 샘플링하는 동안 프리즈 모드 해제
            val freezeMode = sequenceAttr.track.sceneSource.isFreezeMode
            // Freeze mode is turned off only while sampling and restored afterwards. An exception
            // from calcDoubleValue would skip the restore.
            if (freezeMode) {
                sequenceAttr.track.sceneSource.isFreezeMode = false
            }
            var isFirst = true
            var lastValue: Double? = null
            // startFrame부터 endFrame까지 매 프레임 값 확인
            for ((i, t) in (startFrame..endFrame).withIndex()) {
                // 현재 프레임의 값 계산 (FrameStep 미적용)
                val currentValue = track.calcDoubleValue(
                    sequenceAttr.id,
                    attrF.getDoubleValue(t),
                    attrF.baseValue,
                    t,
                    false,
                    0.0
                )

                // 값이 변경되었거나 첫 샘플 혹은 마지막 프레임일 때만 키 추가
                if (currentValue != lastValue || t == endFrame) {
                    // Every sample except the one at endFrame is followed by a comma. The final
                    // sample closes the array.
                    val endMark = if (t != endFrame) "," else ""

                    // Frame index 0 only seeds lastValue. For example, with values 1,1,2,2 over
                    // frames 0 to 3 at 30 fps, nothing is written until frame 2, which emits
                    // "0,1,2,0.067,2,", and frame 3 then emits "2,0.1,2".
                    if (i != 0) { // 이전 값(시작)이 존재할 때만 세그먼트 생성
                        // The first segment also writes the start point at time 0 with the value
                        // held before the change, which is why it counts two points.
                        if (isFirst) {
                            // 첫 번째 구간은 시작점(0초) 포함
                            result += "0,${df.format(lastValue!!)},2,${df.format((t - startFrame) / frameRate)},${df.format(currentValue)}$endMark"
                            isFirst = false
                            totalPointCount += 2 // 시작 + 끝점
                        } else {
                            // 이후 구간은 SegmentType 2 (끝점만)
                            result += "2,${df.format((t - startFrame) / frameRate)},${df.format(currentValue)}$endMark"
                            totalPointCount++ // 끝점만
                        }
                        totalSegmentCount++
                    }
                    lastValue = currentValue
                }
            }
            // Puts back the freeze state read before sampling, so the scene ends up as it was.
            if (freezeMode) {
                sequenceAttr.track.sceneSource.isFreezeMode = true
            }
        } else {
            // 키 프레임 기반 로직 (Linear, Step 등)
            when {
                // With no keys, the curve is a flat linear line at baseValue from 0 to the range
                // length. For example, frames 10 to 40 at 30 fps give "0,v,0,1,v".
                keyFrames.isEmpty() -> {
                    val value = attrF.baseValue
                    val time2 = (endFrame - startFrame) / frameRate
                    result += "0,${df.format(value)},0,${df.format(time2)},${df.format(value)}"
                    totalSegmentCount += 1
                    totalPointCount += 2
                }

                // A single key gives a flat line at that key's value across the whole range, no
                // matter where the key sits.
                keyFrames.size == 1 -> {
                    val value = attrF.getDoubleValue(keyFrames[0])
                    val time2 = (endFrame - startFrame) / frameRate
                    result += "0,${df.format(value)},0,${df.format(time2)},${df.format(value)}"
                    totalSegmentCount += 1
                    totalPointCount += 2
                }

                // When every key is at or before the range start, the last key's value is held for
                // the whole range.
                keyFrames.last() <= startFrame -> {
                    val value = attrF.getDoubleValue(keyFrames.last())
                    val time2 = (endFrame - startFrame) / frameRate
                    result += "0,${df.format(value)},0,${df.format(time2)},${df.format(value)}"
                    totalSegmentCount += 1
                    totalPointCount += 2
                }

                // Keys overlap the range, so each adjacent pair (i, i+1) becomes a segment,
                // clipped to the range where needed.
                keyFrames.last() > startFrame && keyFrames.first() < endFrame -> {
                    // Converts a frame to seconds from the range start, and samples the sequence
                    // at a frame. With startFrame 15 at 30 fps, time(60) is "1.5".
                    fun time(t: Int) = df.format((t - startFrame) / frameRate)
                    fun value(f: Int) = df.format(attrF.getDoubleValue(f))
                    // return@breaker stops the whole pair loop once a segment reaches endFrame.
                    // return@forEachIndexed moves on to the next pair.
                    run breaker@{
                        keyFrames.forEachIndexed { i, _ ->
                            if (i + 1 == keyFrames.size) return@breaker

                            val firstKeyFrame = keyFrames[i]
                            // This is a var so it can be clamped to endFrame when a pair crosses
                            // both ends of the range.
                            var secondKeyFrame = keyFrames[i + 1]

                            when {
                                // 첫 키가 시작보다 전일 경우
                                firstKeyFrame < startFrame -> {
                                    // 다음 키가 시작보다 후일 경우
                                    if (secondKeyFrame > startFrame) {
                                        // 다음 키가 끝보다 후일 경우, 끝으로 변경
                                        if (secondKeyFrame > endFrame) secondKeyFrame = endFrame

                                        // 시작 프레임에 누락했던 첫 트랙 키 추가
                                        when (attrF.getCurveType(firstKeyFrame)) {
                                            // The pair starts before the range, so a linear piece
                                            // begins at the curve's value sampled at startFrame
                                            // and is written at time 0.
                                            CCurveType.LINEAR -> {
                                                result += "0,${value(startFrame)},0,${time(secondKeyFrame)},${value(secondKeyFrame)},"
                                                totalSegmentCount += 1
                                                totalPointCount += 2
                                            }
                                            // A step keeps the first key's value until the second
                                            // key, so the start point takes that value and not the
                                            // value sampled at startFrame.
                                            CCurveType.STEP -> {
                                                result += "0,${value(firstKeyFrame)},2,${time(secondKeyFrame)},${value(secondKeyFrame)},"
                                                totalSegmentCount += 1
                                                totalPointCount += 2
                                            }
                                            CCurveType.INVERSE_STEP -> {
                                                result += "0,${value(firstKeyFrame)},3,${time(secondKeyFrame)},${value(secondKeyFrame)},"
                                                totalSegmentCount += 1
                                                totalPointCount += 2
                                            }
                                            else -> {
                                                // The Bezier is cut at startFrame with segmentCurve,
                                                // so the exported control points cover only the
                                                // visible part up to secondKeyFrame.
                                                val curvePair =
                                                    segmentCurve(attrF, i, startFrame, secondKeyFrame)
                                                result += "0,${df.format(curvePair.xStart)},1," +
                                                        "${df.format((curvePair.tPred - startFrame) / frameRate)},${df.format(curvePair.xPred)}," +
                                                        "${df.format((curvePair.tSucc - startFrame) / frameRate)},${df.format(curvePair.xSucc)}," +
                                                        "${time(secondKeyFrame)},${df.format(curvePair.xEnd)},"
                                                totalSegmentCount += 1
                                                totalPointCount += 4
                                            }
                                        }
                                        // 끝 부분에 프레임이 없으면 키 추가
                                        if (secondKeyFrame < endFrame && keyFrames.indexOf(secondKeyFrame) == keyFrames.lastIndex) {
                                            // When the pair ends on the last key before endFrame,
                                            // a linear piece holds that key's value to endFrame,
                                            // so the curve fills the whole duration.
                                            result += "0,${time(endFrame)},${value(secondKeyFrame)}"
                                            totalSegmentCount += 1
                                            totalPointCount += 1
                                        } else if (secondKeyFrame < endFrame) {
                                            // Segments end with a comma here because another pair
                                            // follows.
                                            return@forEachIndexed // 현재 키 종료 및 다음 키 순환
                                        } else {
                                            // 끝에 콤마 제거
                                            result = result.substring(0, result.length - 1)
                                            // The clamped end reached endFrame, so the trailing
                                            // comma is removed and no more pairs are read.
                                            return@breaker // 정상 키 종료
                                        }
                                    } else {
                                        // 다음 키가 시작보다 전이거나 같을 경우 패스
                                        return@forEachIndexed
                                    }
                                }
                                else -> {
                                    // The first key lies inside the range but after its start, so
                                    // a flat linear piece from time 0 to that key holds its value
                                    // first. Later pairs then only add their end points.
                                    if (i == 0 && firstKeyFrame != startFrame) {
                                        // 첫 시작이 시작 키보다 후일 경우 시작 키로 되어있는 첫 키 포인트 추가
                                        result += "0,${value(firstKeyFrame)},0,${time(firstKeyFrame)},${value(firstKeyFrame)},"
                                        totalSegmentCount += 1
                                        totalPointCount += 2
                                    }

                                    when {
                                        // 다음 키가 끝 프레임일 경우
                                        secondKeyFrame == endFrame -> {
                                            // 첫 키가 시작 프레임과 같으면 시작점 추가
                                            if (firstKeyFrame == startFrame) {
                                                // The start point is needed only when the first key
                                                // sits exactly on startFrame. In that case no
                                                // earlier segment has written one, which happens for
                                                // i == 0 or when the previous pair began before the
                                                // range.
                                                result += "0,${value(firstKeyFrame)},"
                                                totalPointCount += 1
                                            }
                                            when (attrF.getCurveType(firstKeyFrame)) {
                                                CCurveType.LINEAR -> {
                                                    result += "0,${time(endFrame)}," + "${value(secondKeyFrame)}"
                                                    totalSegmentCount += 1
                                                    totalPointCount += 1
                                                }

                                                CCurveType.STEP -> {
                                                    result += "2,${time(endFrame)}," + "${value(secondKeyFrame)}"
                                                    totalSegmentCount += 1
                                                    totalPointCount += 1
                                                }

                                                CCurveType.INVERSE_STEP -> {
                                                    result += "3,${time(endFrame)}," + "${value(secondKeyFrame)}"
                                                    totalSegmentCount += 1
                                                    totalPointCount += 1
                                                }

                                                else -> {
                                                    // The pair fits the range exactly, so the stored
                                                    // handles (next of point i, prev of point i+1) and
                                                    // the end anchor are written without subdivision.
                                                    val firstPoint = attrF.points[i]
                                                    val secondPoint = attrF.points[i + 1]
                                                    result += "1," +
                                                            "${df.format((firstPoint.next!!.posF - startFrame) / frameRate)}," +
                                                            "${df.format(firstPoint.next?.doubleValue)}," +
                                                            "${df.format((secondPoint.prev!!.posF - startFrame) / frameRate)}," +
                                                            "${df.format(secondPoint.prev?.doubleValue)}," +
                                                            "${df.format((secondPoint.anchor!!.pos - startFrame) / frameRate)}," +
                                                            "${df.format(secondPoint.anchor?.doubleValue)}"
                                                    totalSegmentCount += 1
                                                    totalPointCount += 3
                                                }
                                            }
                                            // The pair ended on endFrame, so later keys fall
                                            // outside the range and are not read.
                                            return@breaker // 정상 키 종료
                                        }
                                        secondKeyFrame < endFrame -> {
                                            when (attrF.getCurveType(firstKeyFrame)) {
                                                CCurveType.LINEAR -> {
                                                    totalSegmentCount += 1
                                                    // When the first key is on startFrame, its time is 0
                                                    // and it also serves as the array's start point, so
                                                    // two points are counted.
                                                    if (firstKeyFrame == startFrame) {
                                                        // 시작 지점과 같은 프레임의 트랙일 경우 시작 키
                                                        result += "${time(firstKeyFrame)},${value(firstKeyFrame)},0,${time(secondKeyFrame)}," + "${value(secondKeyFrame)},"
                                                        totalPointCount += 2
                                                    } else {
                                                        result += "0,${time(secondKeyFrame)}," + "${value(secondKeyFrame)},"
                                                        totalPointCount += 1
                                                    }
                                                }

                                                CCurveType.STEP -> {
                                                    totalSegmentCount += 1
                                                    if (firstKeyFrame == startFrame) {
                                                        // 시작 지점과 같은 프레임의 트랙일 경우 시작 키
                                                        result += "${time(firstKeyFrame)},${value(firstKeyFrame)},2,${time(secondKeyFrame)}," + "${value(secondKeyFrame)},"
                                                        totalPointCount += 2
                                                    } else {
                                                        result += "2,${time(secondKeyFrame)}," + "${value(secondKeyFrame)},"
                                                        totalPointCount += 1
                                                    }
                                                }

                                                CCurveType.INVERSE_STEP -> {
                                                    totalSegmentCount += 1
                                                    if (firstKeyFrame == startFrame) {
                                                        // 시작 지점과 같은 프레임의 트랙일 경우 시작 키
                                                        result += "${time(firstKeyFrame)},${value(firstKeyFrame)},3,${time(secondKeyFrame)}," + "${value(secondKeyFrame)},"
                                                        totalPointCount += 2
                                                    } else {
                                                        result += "3,${time(secondKeyFrame)}," + "${value(secondKeyFrame)},"
                                                        totalPointCount += 1
                                                    }
                                                }

                                                // Bezier and smooth pairs inside the range copy
                                                // their stored handles. With a start point the
                                                // segment counts 4 points, and without one it counts
                                                // 3.
                                                CCurveType.BEZIER, CCurveType.SMOOTH -> {
                                                    totalSegmentCount += 1
                                                    val firstPoint = attrF.points[i]
                                                    val secondPoint = attrF.points[i + 1]
                                                    if (firstKeyFrame == startFrame) {
                                                        // 시작 지점과 같은 프레임의 트랙일 경우 시작 키
                                                        result += "${df.format((firstPoint.anchor!!.pos - startFrame) / frameRate)},${df.format(firstPoint.anchor?.doubleValue)},1," +
                                                                "${df.format((firstPoint.next!!.posF - startFrame) / frameRate)}," +
                                                                "${df.format(firstPoint.next?.doubleValue)}," +
                                                                "${df.format((secondPoint.prev!!.posF - startFrame) / frameRate)}," +
                                                                "${df.format(secondPoint.prev?.doubleValue)}," +
                                                                "${df.format((secondPoint.anchor!!.pos - startFrame) / frameRate)}," +
                                                                "${df.format(secondPoint.anchor?.doubleValue)},"
                                                        totalPointCount += 4
                                                    } else {
                                                        result += "1," +
                                                                "${df.format((firstPoint.next!!.posF - startFrame) / frameRate)}," +
                                                                "${df.format(firstPoint.next?.doubleValue)}," +
                                                                "${df.format((secondPoint.prev!!.posF - startFrame) / frameRate)}," +
                                                                "${df.format(secondPoint.prev?.doubleValue)}," +
                                                                "${df.format((secondPoint.anchor!!.pos - startFrame) / frameRate)}," +
                                                                "${df.format(secondPoint.anchor?.doubleValue)},"
                                                        totalPointCount += 3
                                                    }
                                                }

                                                else -> {

                                                }
                                            }
                                            // 끝 부분에 프레임이 없으면 키 추가
                                            if (secondKeyFrame < endFrame && keyFrames.indexOf(secondKeyFrame) == keyFrames.lastIndex) {
                                                // The last key falls before endFrame, so a linear
                                                // hold to endFrame closes the curve. It has no
                                                // trailing comma because the pair loop ends on the
                                                // next index.
                                                result += "0,${time(endFrame)}," + "${value(secondKeyFrame)}"
                                                totalSegmentCount += 1
                                                totalPointCount += 1
                                            }

                                            // 현재 키 종료 및 다음 키로 순환
                                            return@forEachIndexed
                                        }
                                        // 다음 키가 끝 프레임보다 후일 경우 끝 프레임에서 자름
                                        else -> {
                                            // The second key lies past endFrame, so this pair is
                                            // clipped and ends the curve.
                                            if (firstKeyFrame == startFrame) {
                                                result += "0,${value(firstKeyFrame)},"
                                                totalPointCount += 1
                                            }
                                            when (attrF.getCurveType(firstKeyFrame)) {
                                                CCurveType.LINEAR -> {
                                                    // A linear piece ends at the value sampled at
                                                    // endFrame.
                                                    result += "0,${time(endFrame)},${value(endFrame)}"
                                                    totalSegmentCount += 1
                                                    totalPointCount += 1
                                                }

                                                CCurveType.STEP -> {
                                                    // A step ends at the first key's value because the
                                                    // jump happens only at the second key, which lies
                                                    // outside the range.
                                                    result += "2,${time(endFrame)},${value(firstKeyFrame)}"
                                                    totalSegmentCount += 1
                                                    totalPointCount += 1
                                                }

                                                CCurveType.INVERSE_STEP -> {
                                                    // An inverse step ends at the second key's value,
                                                    // since it takes that value right after the first
                                                    // key.
                                                    result += "3,${time(endFrame)},${value(secondKeyFrame)}"
                                                    totalSegmentCount += 1
                                                    totalPointCount += 1
                                                }

                                                else -> {
                                                    // The Bezier is cut from firstKeyFrame to endFrame.
                                                    // Only the three trailing control points are
                                                    // written, because the start point is already in the
                                                    // array.
                                                    val curvePair =
                                                        segmentCurve(attrF, i, firstKeyFrame, endFrame)
                                                    result += "1," +
                                                            "${df.format((curvePair.tPred - startFrame) / frameRate)}," +
                                                            "${df.format(curvePair.xPred)}," +
                                                            "${df.format((curvePair.tSucc - startFrame) / frameRate)}," +
                                                            "${df.format(curvePair.xSucc)}," +
                                                            "${time(endFrame)}," +
                                                            "${df.format(curvePair.xEnd)}"
                                                    totalSegmentCount += 1
                                                    totalPointCount += 3
                                                }
                                            }
                                            return@breaker // 정상 키 종료
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                else -> {
                    // The keys all lie at or after endFrame, so the first key's value is held flat
                    // across the range.
                    val value = attrF.getDoubleValue(keyFrames.first())
                    val time2 = (endFrame - startFrame) / frameRate
                    result += "0,${df.format(value)},0,${df.format(time2)},${df.format(value)}"
                    totalSegmentCount += 1
                    totalPointCount += 2
                }
            }
        }

        // Closes Segments and the curve object. The trailing comma is removed by export once the
        // group is finished.
        result += "]},"

        // export casts these slots back in this order: string, curve count, segment count, point
        // count.
        return arrayOf<Any>(result, curveCount, totalSegmentCount, totalPointCount)
    }

    /**
     * Builds the cubic from anchor i, its next handle, the prev handle of point i+1 and anchor
     * i+1, in (frame, value) coordinates. It then asks subdivideCurve for the part between
     * fromFrame and endFrame.
     */
    private fun segmentCurve(
        attrF: CMutableSequence,
        i: Int,
        fromFrame: Int,
        endFrame: Int
    ): GCubicCurve {
        val points = attrF.points
        val startPt = points[i]
        val endPt = points[i + 1]
        return subdivideCurve(
            startPt.anchor!!.pos.toFloat(),
            startPt.anchor!!.doubleValue.toFloat(),
            startPt.next!!.posF, startPt.next!!.doubleValue.toFloat(),
            endPt.prev!!.posF, endPt.prev!!.doubleValue.toFloat(),
            endPt.anchor!!.pos.toFloat(), endPt.anchor!!.doubleValue.toFloat(),
            fromFrame.toFloat(), endFrame.toFloat()
        )
    }

    /**
     * Returns the sub-curve of the cubic between the parameters found for range1 and range2, by
     * evaluating the curve's blossom at (u,u,u), (u,u,v), (u,v,v) and (v,v,v).
     */
    private fun subdivideCurve(
        tStart: Float,
        xStart: Float,
        tPred: Float,
        xPred: Float,
        tSucc: Float,
        xSucc: Float,
        tEnd: Float,
        xEnd: Float,
        range1: Float,
        range2: Float
    ): GCubicCurve {
        val curve = GCubicCurve(
            tStart,
            xStart,
            tPred,
            xPred,
            tSucc,
            xSucc,
            tEnd,
            xEnd
        )
        // Each parameter comes from GCubicCurve.findParameter for the range bound, with
        // MathUtil.epsilon passed as the tolerance.
        val time1 = curve.findParameter(range1, MathUtil.epsilon)
        val time2 = curve.findParameter(range2, MathUtil.epsilon)

        // For u = time1 and v = time2, the outer points are the curve evaluated at u and at v, and
        // the inner points are the mixed blossoms. For example, u = 0 and v = 1 give back tStart,
        // tPred, tSucc and tEnd unchanged.
        val newCurve = GCubicCurve(
            (1f - time1) * (1f - time1) * (1f - time1) * tStart + 3f * time1 * (1f - time1) * (1f - time1) * tPred + 3f * (time1 * time1) * (1f - time1) * tSucc + (time1 * time1 * time1) * tEnd,
            (1f - time1) * (1f - time1) * (1f - time1) * xStart + 3 * time1 * (1f - time1) * (1f - time1) * xPred + 3 * (time1 * time1) * (1f - time1) * xSucc + (time1 * time1 * time1) * xEnd,
            (1f - time1) * (1f - time1) * ((1 - time2) * tStart + time2 * tPred) + 2 * (1f - time1) * time1 * ((1 - time2) * tPred + time2 * tSucc) + (time1 * time1) * ((1 - time2) * tSucc + time2 * tEnd),
            (1f - time1) * (1f - time1) * ((1 - time2) * xStart + time2 * xPred) + 2 * (1f - time1) * time1 * ((1 - time2) * xPred + time2 * xSucc) + (time1 * time1) * ((1 - time2) * xSucc + time2 * xEnd),
            (1f - time2) * (1f - time2) * ((1 - time1) * tStart + time1 * tPred) + 2 * (1f - time2) * time2 * ((1 - time1) * tPred + time1 * tSucc) + (time2 * time2) * ((1 - time1) * tSucc + time1 * tEnd),
            (1f - time2) * (1f - time2) * ((1 - time1) * xStart + time1 * xPred) + 2 * (1f - time2) * time2 * ((1 - time1) * xPred + time1 * xSucc) + (time2 * time2) * ((1 - time1) * xSucc + time1 * xEnd),
            (1f - time2) * (1f - time2) * (1f - time2) * tStart + 3 * time2 * (1f - time2) * (1f - time2) * tPred + 3 * (time2 * time2) * (1f - time2) * tSucc + (time2 * time2 * time2) * tEnd,
            (1f - time2) * (1f - time2) * (1f - time2) * xStart + 3 * time2 * (1f - time2) * (1f - time2) * xPred + 3 * (time2 * time2) * (1f - time2) * xSucc + (time2 * time2 * time2) * xEnd
        )
        return newCurve
    }
}
