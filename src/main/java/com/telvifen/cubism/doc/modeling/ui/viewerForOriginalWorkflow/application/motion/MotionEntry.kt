/*
 * Represents one motion: its relative path and model-setting fields, plus a motion file that is
 * parsed on first use. On first access, clipData reads the file; a failure is logged and kept as
 * null. Clip turns each curve's segments into a float array. On applyTo it evaluates every curve
 * at the given time, moving parameters toward the curve value by a weight and setting part
 * opacities directly. The segment evaluator and its Bézier solver are shared companion helpers.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWProject
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.core.ParameterTarget
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWSdkModel
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.util.log.AppLogger
import java.io.File

/**
 * モーション1つ (model3.json の Motions の1項目と、その motion3.json)。
 */
class MotionEntry(
    private val project: OWProject,
    /** model3.json からの相対パス */
    val file: File,
    val settings: Settings,
) : ICTreeAccessible {

    /** model3.json に書く設定 */
    class Settings(var name: String?, var sound: String?, var fadeIn: Float?, var fadeOut: Float?)

    /** 名前 (ファイル名から拡張子を除いたもの) と相対パス */
    val info = OWProject.FileInfo(file.name.substringBefore("."), file.invariantSeparatorsPath)

    /**
     * Resolved against the project on every access from the stored relative path.
     */
    val absoluteFile: File get() = project.resolve(file.path)

    /** 読み込んだモーション。読めなかったら null */
    val clipData: Clip? by lazy {
        /**
         * The lazy result, including null after a failed read, is computed once. Later changes to
         * the file are not seen by this entry.
         */
        try {
            Clip(project.repository.readJson(absoluteFile))
        } catch (e: Exception) {
            AppLogger.warn("motion not loaded : $absoluteFile ($e)")
            null
        }
    }

    /**
     * motion3.json の内容: パラメータとパーツ不透明度のカーブ。
     */
    inner class Clip(json: Map<*, *>) {
        /**
         * A missing Meta reads as empty, giving Duration 0 and Loop false.
         */
        private val meta = json["Meta"] as? Map<*, *> ?: emptyMap<Any, Any>()

        /** 長さ (秒) */
        val duration: Float = (meta["Duration"] as? Number)?.toFloat() ?: 0f

        val isLoop: Boolean = meta["Loop"] as? Boolean ?: false

        /**
         * Used as a fallback for fadeIn only when the model setting gives none.
         */
        private val jsonFadeIn = (json["FadeInTime"] as? Number)?.toFloat()

        private val jsonFadeOut = (json["FadeOutTime"] as? Number)?.toFloat()

        /** フェード (秒)。model3.json の指定が優先 */
        val fadeIn: Float get() = settings.fadeIn ?: jsonFadeIn ?: DEFAULT_FADE

        /** 鳴らす音声 (model3.json からの相対パス) */
        val sound: String? get() = settings.sound

        private inner class Curve(val target: String, val id: String, val segments: FloatArray)

        /**
         * Curves without a Segments list or a string Id are dropped. Non-numeric segment items
         * become 0, and a missing Target becomes empty, which applyTo ignores.
         */
        private val curves: List<Curve> = (json["Curves"] as? List<*> ?: emptyList<Any>()).mapNotNull { c ->
            c as? Map<*, *> ?: return@mapNotNull null
            val segments = (c["Segments"] as? List<*>)?.map { (it as? Number)?.toFloat() ?: 0f }?.toFloatArray() ?: return@mapNotNull null
            Curve(c["Target"] as? String ?: "", c["Id"] as? String ?: return@mapNotNull null, segments)
        }

        /** [time] 秒の値を、[weight] (フェード) の割合で [model] に入れる */
        fun applyTo(model: OWSdkModel, time: Float, weight: Float) {
            for (curve in curves) {
                val value = evaluate(curve.segments, time)
                // Only Parameter and PartOpacity targets act; other targets are evaluated but
                // ignored. Part opacity is set without applying the weight.
                when (curve.target) {
                    "Parameter" -> blend(model, curve.id, value, weight)
                    "PartOpacity" -> model.setPartOpacity(curve.id, value)
                }
            }
        }

        private fun blend(target: ParameterTarget, id: String, value: Float, weight: Float) {
            val current = target.getParameterValue(id)
            // Linear move toward the curve value: weight 0 keeps the current value and weight 1
            // reaches the target. For example, current 0, value 10 and weight 0.25 give 2.5.
            target.setParameter(id, current + (value - current) * weight)
        }
    }

    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        override fun getText(selector: TreeSelector): String = file.name
    }

    companion object {
        /** フェードの指定が無いときの長さ (秒) */
        private const val DEFAULT_FADE = 1f

        /**
         * motion3.json のセグメント列の [time] での値。セグメントは先頭の点 (時刻, 値) に続けて、
         * 種類 (0 線形, 1 ベジェ, 2 ステップ, 3 逆ステップ) と次の点 (ベジェは制御点2つと次の点) が並ぶ。
         */
        fun evaluate(s: FloatArray, time: Float): Float {
            // Fewer than two numbers means there is no start point, so the result is 0.
            if (s.size < 2) return 0f
            var t0 = s[0]
            var v0 = s[1]
            // Times at or before the first point hold its value.
            if (time <= t0) return v0
            var i = 2
            while (i < s.size) {
                val type = s[i].toInt()
                // A segment takes 2 numbers after its type (end time and end value). A Bézier
                // segment takes 6: two control points, then the end point.
                val n = if (type == 1) 6 else 2
                // A truncated trailing segment stops the scan and holds the last complete point's
                // value.
                if (i + n >= s.size) break
                val t1 = s[i + n - 1]
                val v1 = s[i + n]
                if (time <= t1) {
                    // Linear example: points (0,0) and (2,10) at time 0.5 give 0 + 10 * 0.5 / 2 =
                    // 2.5. Step holds the start value until t1; any other type, including 3, jumps
                    // to the end value.
                    return when (type) {
                        0 -> v0 + (v1 - v0) * (time - t0) / (t1 - t0)
                        1 -> bezier(t0, v0, s[i + 1], s[i + 2], s[i + 3], s[i + 4], t1, v1, time)
                        2 -> v0
                        else -> v1
                    }
                }
                // The end point becomes the start of the next segment.
                t0 = t1
                v0 = v1
                i += n + 1
            }
            // Times past the last complete point hold its value.
            return v0
        }

        /** 時刻が [time] になる点を二分法で求め、その値を返す */
        private fun bezier(t0: Float, v0: Float, t1: Float, v1: Float, t2: Float, v2: Float, t3: Float, v3: Float, time: Float): Float {
            // Evaluates one coordinate of a cubic Bézier at parameter u, using the Bernstein
            // weights.
            fun at(a: Float, b: Float, c: Float, d: Float, u: Float): Float {
                val r = 1 - u
                return r * r * r * a + 3 * r * r * u * b + 3 * r * u * u * c + u * u * u * d
            }
            var lo = 0f
            var hi = 1f
            // 24 halvings narrow u to within 2^-24 of where the time coordinate reaches time. This
            // relies on time rising along the segment.
            repeat(24) {
                val mid = (lo + hi) / 2
                if (at(t0, t1, t2, t3, mid) < time) lo = mid else hi = mid
            }
            return at(v0, v1, v2, v3, (lo + hi) / 2)
        }
    }
}
