/*
 * Holds a movie's canvas size, frame count, frame rate, workspace range and playback flags, and
 * converts between timeline frames, display frames, seconds and timecode strings. The duration
 * setter pulls workspaceStart and workspaceEnd inside the new length, and their own setters clamp
 * against duration. For that reason deserialize and reinit assign duration before the workspace
 * values. A workspaceEnd of -1 means open-ended, and getWorkspaceEnd(true) resolves it. The ae*
 * properties add one to duration and workspaceEnd. serialize writes version 3, deserialize reads
 * versions 1 to 3, and reinit copies another instance field by field.
 */
package com.telvifen.cubism.doc.animation.movie.core

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CFrameIndexType
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.DoubleDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.IXmlSerializable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import com.telvifen.type.CColor
import com.telvifen.util.MathUtil
import org.jdom.Element

@SerializableClass
class CMvMovieInfo : ICopyable, IXmlSerializable {
    companion object {
        private const val serialVersionUID = 1L

        val defaultFps: Int
            get() = DEFAULT_FPS

        private const val DEFAULT_FPS = 30
        private const val DEFAULT_WIDTH = 320
        private const val DEFAULT_HEIGHT = 240
    }

    @HideInInspector
    @Serialize
    var width = DEFAULT_WIDTH

    @HideInInspector
    @Serialize
    var height = DEFAULT_HEIGHT

    @IntDef(min = 0, max = 100, order = 299)
    @Serialize
    var startFrame = 0

    @IntDef(min = 0, order = 300)
    @Serialize
    var duration = 100
        //кол-во фреймов
        set(dur) {
            // Negative counts become 0, then the workspace is pulled inside the new length. With
            // workspaceStart 80 and workspaceEnd 100, setting duration 50 gives end 50 and start
            // 49. At duration 0, start is asked to become -1, which its own setter turns into 0.
            // An end of -1 is left untouched.
            field = if (dur < 0) 0 else dur
            if(workspaceEnd != -1 && workspaceEnd > field){
                workspaceEnd = field
            }
            if(workspaceStart > field - 1){
                workspaceStart = field - 1
            }
        }

    @BooleanDef(order = 310)
    @Serialize
    var durationLock = false

    @DoubleDef(min = 0.0,max = 120.0,order = 400)
    @Serialize
    var fps = DEFAULT_FPS.toDouble()

    /**
     * Neither written by serialize nor copied by reinit, so it keeps its default of 1200 after
     * both.
     */
    @HideInInspector
    @DontSerialize
    var qtTimeScale = 600 * 2

    @Serialize
    var isBezierRestricted: Boolean = true

    @Serialize
    var isLoopMotion: Boolean = false

    @Serialize
    var frameIndexType: CFrameIndexType = CFrameIndexType.ZERO_INDEX //0

    @HideInInspector
    @Serialize
    var workspaceStart = 0 //от 0 !
        set(value) {
            // Clamps into 0..duration. The upper bound is duration, not duration - 1, so a direct
            // assignment can leave start equal to duration.
            if(value < 0){
                field = 0
                return
            }
            if(value > duration){
                field = duration
                return
            }
            field = value
        }

    @HideInInspector
    @Serialize
    var workspaceEnd = 100 //-1 свитч на последний
        set(value) {
            // -1 survives as the open-ended marker, any other negative becomes 0, and anything
            // above duration is capped to it.
            if(value < 0 && value != -1){
                field = 0
                return
            }
            if(value > duration){
                field = duration
                return
            }
            field = value
        }

    //всегда нумеруется с 1 .
    @HideInInspector
    var aeDuration: Int
        get() = duration + 1
        set(value) {
            // Values of 0 or below are ignored; assigning 101 sets duration to 100.
            if (value > 0) {
                duration = value - 1
            }
        }

    @HideInInspector
    var aeWorkspaceStart: Int
        get() = workspaceStart
        set(value) {
            workspaceStart = value
        }

    @HideInInspector
    var aeWorkspaceEnd: Int
        get() = workspaceEnd + 1 //-1 свитч на последний
        set(value) {
            // Same one-offset rule as aeDuration; an open-ended workspaceEnd of -1 reads back here
            // as 0.
            if (value > 0) {
                workspaceEnd = value - 1
            }
        }

    @ObjectDef(order = 500)
    @Serialize
    var background: CColor = CColor.createDefault()

    @HideInInspector
    @Serialize
    var fadeInMSec = -1

    @HideInInspector
    @Serialize
    var fadeOutMSec = -1

    //Helpers
    @HideInInspector
    val center: GVector2
        get() = GVector2(width * 0.5f, height * 0.5f)

    /**
     * Rounds half up after flooring fps at 1: 29.97 gives 30, and 0 gives 1.
     */
    @HideInInspector
    val fpsInt: Int
        get() = (0.5 + Math.max(fps, 1.0)).toInt()

    override fun serialize(self: Element, s: XmlWriter) {
        // qtTimeScale is not written; durationLock goes through writeBool rather than writeObject.
        s.setVersion("CMvMovieInfo", 3)

        s.writeObject(self, "width", width)
        s.writeObject(self, "height", height)
        s.writeObject(self, "duration", duration)
        s.writeObject(self, "fps", fps)
        s.writeObject(self, "workspaceStart", workspaceStart)
        s.writeObject(self, "workspaceEnd", workspaceEnd)
        s.writeObject(self, "background", background)
        s.writeObject(self, "fadeInMSec", fadeInMSec)
        s.writeObject(self, "fadeOutMSec", fadeOutMSec)
        s.writeObject(self, "isBezierRestricted", isBezierRestricted)
        s.writeObject(self, "isLoopMotion", isLoopMotion)
        s.writeObject(self, "startFrame", startFrame)
        s.writeObject(self, "frameIndexType", frameIndexType)
        s.writeBool(self, "durationLock", durationLock)
    }

    override fun deserialize(self: Element, s: XmlReader) {

        val versionString = s.getVersion("CMvMovieInfo")
        // Data with no version tag is treated as version 1.
        val version = versionString?.toInt() ?: 1

        // These fields are required; the !! throws if any is missing.
        width = (s.readObject<Number>(self, "width")!!).toInt()
        height = (s.readObject<Number>(self, "height")!!).toInt()
        // Assigned before workspaceStart and workspaceEnd so their setters clamp against the
        // loaded length rather than the old one.
        duration = (s.readObject<Number>(self, "duration")!!).toInt() //end -1
        fps = (s.readObject<Number>(self, "fps")!!).toDouble()
        workspaceStart = (s.readObject<Number>(self, "workspaceStart")!!).toInt()
        workspaceEnd = (s.readObject<Number>(self, "workspaceEnd")!!).toInt()

        background = s.readObject<CColor>(self, "background")!!
        fadeInMSec = (s.readObject<Number>(self, "fadeInMSec")!!).toInt()
        fadeOutMSec = (s.readObject<Number>(self, "fadeOutMSec")!!).toInt()

        // Optional fields fall back to defaults when absent, so older data still loads.
        startFrame = s.readObject<Any>(self, "startFrame") as Int? ?: 0
        frameIndexType = s.readObject<Any>(self, "frameIndexType") as CFrameIndexType? ?: CFrameIndexType.ZERO_INDEX
        durationLock = s.readBool(self, "durationLock") ?: false

        // Version 1 forces both flags false, version 2 reads only isBezierRestricted, and version
        // 3 and above read both.
        if (version == 2) {

            isBezierRestricted = s.readObject<Boolean>(self, "isBezierRestricted")!!
            isLoopMotion = false

        } else if (version > 2) {

            isBezierRestricted = s.readObject<Boolean>(self, "isBezierRestricted")!!
            isLoopMotion = s.readObject<Boolean>(self, "isLoopMotion")!!

        } else {
            isBezierRestricted = false
            isLoopMotion = false
        }
    }

    override fun reinit(other: ICopyable, param: CopyParam) {

        // Any other ICopyable type is silently ignored and leaves this instance unchanged.
        if (other !is CMvMovieInfo) {
            return
        }

        width = (other.width)
        height = (other.height)
        startFrame =(other.startFrame)

        // duration precedes the workspace fields for the same clamping reason as in deserialize.
        duration = (other.duration)
        durationLock = (other.durationLock)
        fps = (other.fps)
        workspaceStart = (other.workspaceStart)
        workspaceEnd = (other.workspaceEnd)
        // background is the only field deep-copied; the rest are assigned directly.
        background = (other.background.deepCopy(param) as CColor)
        fadeInMSec = (other.fadeInMSec)
        fadeOutMSec = (other.fadeOutMSec)
        isBezierRestricted = (other.isBezierRestricted)
        isLoopMotion = (other.isLoopMotion)
        frameIndexType = (other.frameIndexType)
    }

     override fun deepCopy(param: CopyParam): CMvMovieInfo{
        // Delegates to ICopyable.reflectCopy and casts the result.
        return ICopyable.reflectCopy(this,param)as CMvMovieInfo
    }

    //=========================================
    fun getWorkspaceEnd(calcEnd: Boolean): Int {
        // Resolves the -1 marker only when calcEnd is true: with duration 100 it returns 99.
        var end = workspaceEnd
        if (calcEnd && end == -1) {
            end = duration - 1
        }
        return end
    }
    fun getDisplayFrame(frame: Int): Int {
        // Shifts by startFrame and the index type's offset; getActualFrame and
        // convertDisplayToTimelineFrame apply the exact inverse.
        return frame + startFrame + frameIndexType.offset()
    }
    fun getActualFrame(frame: Int): Int {
        return frame - startFrame - frameIndexType.offset()
    }

    fun getDisplayTime(frame: Int): Double {
        // Includes startFrame but not the index offset, and floors fps at 1: frame 45, startFrame
        // 0, fps 30 gives 1.5.
        return (frame + startFrame) / Math.max(fps, 1.0)
    }
    fun getDisplayTimeSec(frame: Int): Int {
        val displayTime = getDisplayTime(frame).toDouble()
        // Truncates toward zero after nudging away from zero by the epsilon: 1.5 gives 1, and -1.5
        // gives -1.
        return if (displayTime < 0) (displayTime - MathUtil.getEpsilon()).toInt() else (displayTime + MathUtil.getEpsilon()).toInt()
    }
    fun getDisplayTimeSubFrame(frame: Int): Int {
        val displayTime = getDisplayTime(frame).toDouble()
        // The fractional part keeps its sign, and raw fps is used here, not the floored value: 1.5
        // s at 30 fps gives 15, and -1.5 gives -15.
        val d = displayTime - displayTime.toInt()
        return if (d < 0) (d * fps - MathUtil.getEpsilon()).toInt() else (d * fps + MathUtil.getEpsilon()).toInt()
    }

    fun convertDisplayToTimelineFrame(displayframe: Int): Int {
        return displayframe - startFrame - frameIndexType.offset()
    }

    fun getDisplayDuration(): Int {
        return aeDuration
    }

    fun getDisplayTimeSubFrameString(frame: Int): String {
        val subFrame = getDisplayTimeSubFrame(frame)
        val fpsInt = fpsInt

        // Padding width follows fpsInt's digit count and the sign is dropped: at 30 fps, -15 gives
        // "15", and at 120 fps, 7 gives "007". Below 10 or from 1000 up, the number is printed
        // as-is with its sign.
        return if (10 <= fpsInt && fpsInt < 100) {
            if (subFrame < 0) {
                String.format("%02d", subFrame*-1)
            } else {
                String.format("%02d", subFrame)
            }
        } else if (100 <= fpsInt && fpsInt < 1000) {
            if (subFrame < 0) {
                 String.format("%03d", subFrame*-1)

            } else {
                String.format("%03d", subFrame)
            }
        } else {
            subFrame.toString()
        }
    }

    fun convertFrameToTimecode(frameNumber: Int): String {
        // Example at 30 fps: 3675 frames is 122.5 s, giving hour 0, minute 2, second 2, frame 15,
        // so the result is "00:02:02:15". Hours wrap at 60.
        val time: Double = frameNumber / fps
        val hour = ((time / 3600) + MathUtil.getEpsilon()).toInt() % 60
        val min = ((time / 60) + MathUtil.getEpsilon()).toInt() % 60
        val sec = (time + MathUtil.getEpsilon()).toInt() % 60
        val frame = ((time-Math.floor(time))*fps + MathUtil.getEpsilon()).toInt()

        val frameString = if (10 <= fpsInt && fpsInt < 100) {
            String.format("%02d",frame)
        } else if (100 <= fpsInt && fpsInt < 1000) {
            String.format("%03d",frame)
        } else {
            frame.toString()
        }

        return String.format("%02d:%02d:%02d:%s", hour, min, sec, frameString)
    }

    fun convertTimecodeToFrame(timecode: String,errorReturnValue:Int = -1): Int {
        var num = 0.0
        var unit = 0
        // Fields are read right to left as frames, seconds, minutes and hours, so "15" alone means
        // 15 frames. Extra leading fields must still parse but add nothing.
        for ((timecodeIndex, value) in timecode.split(":").reversed().withIndex()) {
            //入力されたタイムコードの形式が異なる場合errorReturnValueを返す
            unit = value.toIntOrNull() ?: return errorReturnValue

            when (timecodeIndex) {
                0 -> num += (unit).toDouble() / fps
                1 -> num += unit.toDouble()
                2 -> num += unit * 60
                3 -> num += unit * 60 * 60
            }
        }

        //負の値の場合もerrorReturnValueを返す
        if(num < 0){
            // A negative total, for example from "-1:00", returns errorReturnValue.
            return errorReturnValue
        }
        // Rounds to the nearest frame: "00:02:02:15" at 30 fps sums to 122.5 s, giving 3675.
        return ((num * fps)+0.5).toInt()
    }
}
