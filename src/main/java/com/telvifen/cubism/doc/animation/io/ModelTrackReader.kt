package com.telvifen.cubism.doc.animation.io

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DPartsVisible
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CBezierCtrlPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CBezierPt
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CCurveType
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.id.CAttrId
import com.telvifen.util.log.AppLogger
import java.io.File
import javax.swing.JFileChooser
import net.arnx.jsonic.JSON

/**
 * Reads a motion file (motion3.json) into the curves of a model track, and writes the curves of a
 * track to a motion file ([MotionExporter]).
 */
object ModelTrackReader {
    /** What was read from a motion file. */
    class Result(
        /** The frame rate of the motion. */
        val fps: Double,
        /** Whether a curve of the motion drives something of the track's model. */
        val enabled: Boolean,
        /** Length of the motion in frames at [fps]. */
        val duration: Int
    )

    /**
     * Segment type codes of a motion3.json curve. Any other code, 0 included, is read as linear.
     */
    private const val SEGMENT_BEZIER = 1
    private const val SEGMENT_STEPPED = 2
    private const val SEGMENT_INVERSE_STEPPED = 3

    /**
     * Reads [file] into [track] at the frame rate of the motion: each curve becomes the keys of the
     * attribute it targets (parameters, part opacities, the model opacity), and the user data
     * becomes the track's user data. Without [append] the attributes read are cleared first.
     *
     * @return null when the file is not a motion file
     */
    fun read(track: CMvTrack_Live2DModel_Source, file: File, append: Boolean): Result? {
        val root = try {
            // Any read or parse failure is logged and returns null, leaving the track untouched.
            JSON.decode<Map<String, Any?>>(file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            AppLogger.error("motion file not read : ${file.path} : ${e.message}")
            return null
        }
        // Without a Meta object the file is not taken as a motion file, and nothing is changed.
        val meta = root["Meta"] as? Map<*, *> ?: return null
        // A missing, non-numeric or non-positive Fps falls back to 30.
        val fps = (meta["Fps"] as? Number)?.toDouble()?.takeIf { it > 0 } ?: 30.0
        // A missing Duration gives a duration of 0 frames.
        val durationSec = (meta["Duration"] as? Number)?.toDouble() ?: 0.0
        var enabled = false
        for (curve in root["Curves"] as? List<*> ?: emptyList<Any>()) {
            // Malformed curves and curves that target nothing of this model are skipped one by
            // one; the rest are still read.
            curve as? Map<*, *> ?: continue
            val target = curve["Target"]?.toString() ?: continue
            val id = curve["Id"]?.toString() ?: continue
            val segments = (curve["Segments"] as? List<*>)?.mapNotNull { (it as? Number)?.toDouble() } ?: continue
            val attr = findAttr(track, target, id) ?: continue
            val sequence = attr.getValueData() as? CMutableSequence ?: continue
            // Without append, only the attributes that a curve targets are cleared; other
            // attributes keep their keys.
            if (!append) sequence.clear()
            sequence.setPoints(toPoints(segments, fps))
            CMutableSequence.notifyDataChanged(sequence)
            // Set by any curve that found its attribute, even one whose segments gave no points.
            enabled = true
        }
        for (entry in root["UserData"] as? List<*> ?: emptyList<Any>()) {
            entry as? Map<*, *> ?: continue
            val time = (entry["Time"] as? Number)?.toDouble() ?: continue
            // Seconds to frames: 0.5 s at 30 fps is frame 15. A later entry at the same frame
            // replaces the earlier one. A missing Value is stored as an empty string.
            track.userData[Math.round(time * fps).toInt()] = entry["Value"]?.toString() ?: ""
        }
        // Marked dirty even when no curve matched.
        track.setDirty()
        // Duration rounded to frames: 2.5 s at 30 fps gives 75.
        return Result(fps, enabled, Math.round(durationSec * fps).toInt())
    }

    /** Reads [file] into [track] (see [read]); a file that cannot be read leaves the track as it is. */
    fun load(track: CMvTrack_Live2DModel_Source, file: File, append: Boolean) {
        // The result is dropped; callers that need fps or duration use read.
        read(track, file, append)
    }

    /**
     * Writes the curves of [track] over its whole scene to a motion file the user picks. Only a
     * track with a model can be written.
     */
    fun exportTrack(track: ICMvTrack_Source) {
        val exportable = track as? IMotion3Exportable ?: return
        val document = track.get_sceneSource()?.document ?: return
        val result = MotionExporter().export(document, exportable, false, 2, 2, 1, 1, 1, true, false, true)
        // When the export does not succeed, no dialog is shown and nothing is written.
        val json = (result as? MotionExporter.Result.Success)?.json ?: return
        val chooser = JFileChooser()
        // The proposed file name comes from the track name; the user can change it.
        chooser.selectedFile = File(track.name + ".motion3.json")
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return
        val selected = chooser.selectedFile ?: return
        // writeText replaces an existing file with the same name.
        selected.writeText(json, Charsets.UTF_8)
    }

    private fun findAttr(track: CMvTrack_Live2DModel_Source, target: String, id: String): CMvAttrF? {
        // Only Parameter, PartOpacity and Model/Opacity targets are read. Ids get the same prefix
        // as the effect's own attribute ids.
        val (effect: ICMvEffect?, attrId) = when (target) {
            "Parameter" -> track.keyParamEffect to CAttrId(CMvEffect_Live2DParameter.getAttrIdPrefix() + id)
            "PartOpacity" -> track.partsVisibleEffect to CAttrId(CMvEffect_Live2DPartsVisible.getAttrIdPrefix() + id)
            "Model" -> if (id == "Opacity") track.visualEffect to CMvEffect_VisualDefault.ATTR_OPACITY else return null
            else -> return null
        }
        // Attributes that are not float curves are skipped.
        return effect?.getAttr(attrId) as? CMvAttrF
    }

    /**
     * The keys of a curve: its segments (the first point, then per segment its type, its control
     * points for a Bézier and its end point; times in seconds) at [fps] frames per second.
     */
    private fun toPoints(s: List<Double>, fps: Double): Array<CBezierPt> {
        // Fewer than two numbers cannot form a first point, so the curve gives no keys.
        if (s.size < 2) return emptyArray()
        val points = ArrayList<CBezierPt>()
        fun frame(t: Double) = t * fps
        // The first point is a time and a value. It stays linear until the type of its segment is
        // read.
        var last = CBezierPt(Math.round(frame(s[0])).toInt(), s[1], CCurveType.LINEAR)
        points.add(last)
        var i = 2
        while (i < s.size) {
            // The segment's type is set on the point the segment starts from.
            val type = s[i].toInt()
            val pt: CBezierPt
            if (type == SEGMENT_BEZIER) {
                // A Bézier segment takes 7 numbers: the type, two control points and the end
                // point. A cut-off last segment ends the reading.
                if (i + 6 >= s.size) break
                last.setCurveType(CCurveType.BEZIER)
                // Control points keep fractional frames; only key points are rounded to whole
                // frames.
                last.setNext(CBezierCtrlPt(frame(s[i + 1]).toFloat(), s[i + 2]))
                pt = CBezierPt(Math.round(frame(s[i + 5])).toInt(), s[i + 6], CCurveType.LINEAR)
                pt.setPrev(CBezierCtrlPt(frame(s[i + 3]).toFloat(), s[i + 4]))
                i += 7
            } else {
                // Other segments take 3 numbers: the type, the end time and the end value.
                if (i + 2 >= s.size) break
                last.setCurveType(when (type) {
                    SEGMENT_STEPPED -> CCurveType.STEP
                    SEGMENT_INVERSE_STEPPED -> CCurveType.INVERSE_STEP
                    else -> CCurveType.LINEAR
                })
                pt = CBezierPt(Math.round(frame(s[i + 1])).toInt(), s[i + 2], CCurveType.LINEAR)
                i += 3
            }
            // keys closer than a frame to the previous one are dropped
            if (pt.getPos() > last.getPos()) {
                points.add(pt)
                last = pt
            }
        }
        // keys without Bézier handles get handles at a third of their segments, on the line
        for (k in points.indices) {
            val pt = points[k]
            // Only keys still missing a handle get one; Bézier handles read from the file are
            // kept.
            if (pt.getNext() == null && k + 1 < points.size) {
                val n = points[k + 1]
                // A key at frame 0 with value 0 and the next at frame 30 with value 3 gives a
                // handle at frame 10, value 1.
                pt.setNext(CBezierCtrlPt(pt.getPos() + (n.getPos() - pt.getPos()) / 3f, pt.getDoubleValue() + (n.getDoubleValue() - pt.getDoubleValue()) / 3))
            }
            if (pt.getPrev() == null && k > 0) {
                val p = points[k - 1]
                // The mirror toward the previous key: a previous key at 0 with value 0 and this
                // key at 30 with value 3 gives frame 20, value 2.
                pt.setPrev(CBezierCtrlPt(pt.getPos() - (pt.getPos() - p.getPos()) / 3f, pt.getDoubleValue() - (pt.getDoubleValue() - p.getDoubleValue()) / 3))
            }
        }
        return points.toTypedArray()
    }
}
