/*
 * Holds one editable expression: its fade times, a map from parameter ID to value and blend mode,
 * and a separate ordered set of the IDs that are included. Every mutator sets isDirty. save writes
 * only the included parameters to the expression file and then clears the flag. load reads the
 * file and includes every parameter found in it, while create starts empty and already dirty.
 * applyTo combines the included targets onto a ParameterTarget in set order. The constructor is
 * private, so instances come only from the companion functions.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.expression

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWProject
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.blend.PopupMode
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.core.ParameterTarget
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import java.io.File
import kotlin.math.roundToInt

/**
 * 編集できる表情 (exp3.json の1つ): 含めるパラメータ、その値と合成方法、フェード時間。
 */
class OWExpressionMotionEditableEntry private constructor(
    val project: OWProject,
    /** model3.json の Expressions の1項目 (名前とファイル) */
    val info: OWProject.FileInfo,
) : ICTreeAccessible, OWProject.Savable {

    /** 表情のファイル */
    class Source(val file: File)

    /**
     * Built fresh on every read from the project-resolved info.file, so it always reflects the
     * current file entry.
     */
    val source: Source get() = Source(project.resolve(info.file))

    /** 表情の名前 (model3.json の Name) */
    val name: String get() = info.name

    /** 名前の変更 */
    val fileInfo = ExpressionNaming(this)

    /** フェードイン (ミリ秒)。null は指定なし */
    var fadeInMSec: Int? = null
        private set

    var fadeOutMSec: Int? = null
        private set

    /**
     * Value and blend mode for one parameter ID.
     */
    private class Target(var value: Float, var blend: PopupMode)

    /** 値を持つパラメータ。含めていないパラメータの値も、含め直したときのために残す */
    private val targets = LinkedHashMap<String, Target>()

    /**
     * Included IDs in insertion order. This order drives both applyTo and the Parameters list
     * written by save.
     */
    private val included = LinkedHashSet<String>()

    override var isDirty: Boolean = false
        private set

    internal fun markDirty() {
        isDirty = true
    }

    internal fun rename(newName: String) {
        // An unchanged name returns early, so the entry is not marked dirty needlessly.
        if (info.name == newName) return
        info.name = newName
        isDirty = true
    }

    fun isIncludedParameter(id: String): Boolean = id in included

    /** 値を持っていなければモデルの既定値で含める */
    fun includeParameter(id: String) {
        // Marks dirty only when the ID is newly added. getOrPut keeps an existing value and blend,
        // so re-including after excludeParameter restores them; only an ID never seen gets the
        // model default with ADD.
        if (included.add(id)) isDirty = true
        targets.getOrPut(id) { Target(defaultValueOf(id), PopupMode.ADD) }
    }

    fun excludeParameter(id: String) {
        if (included.remove(id)) isDirty = true
    }

    /**
     * Falls back to the model default without creating a target.
     */
    fun getTargetValue(id: String): Float = targets[id]?.value ?: defaultValueOf(id)

    fun changeTargetValue(id: String, value: Float) {
        // Creates the target (with ADD) if it is absent, but does not include it. A value set for
        // an excluded ID takes effect only after includeParameter.
        targets.getOrPut(id) { Target(value, PopupMode.ADD) }.value = value
        isDirty = true
    }

    fun getBlendType(id: String): PopupMode = targets[id]?.blend ?: PopupMode.ADD

    fun changeBlendType(id: String, blend: PopupMode) {
        // A new target here gets the model default value, whereas changeTargetValue seeds it with
        // the given value.
        targets.getOrPut(id) { Target(defaultValueOf(id), blend) }.blend = blend
        isDirty = true
    }

    fun updateFadeInMSec(msec: Int?) {
        fadeInMSec = msec
        isDirty = true
    }

    fun updateFadeOutMSec(msec: Int?) {
        fadeOutMSec = msec
        isDirty = true
    }

    /** 含めたパラメータを [target] に合成する */
    fun applyTo(target: ParameterTarget) {
        for (id in included) {
            val t = targets[id] ?: continue
            // Combines with the target's current value. For example, current 0.5 and value 0.3
            // give 0.8 with ADD, 0.15 with MULTIPLY and 0.3 with OVERWRITE.
            target.setParameter(id, t.blend.apply(target.getParameterValue(id), t.value))
        }
    }

    /**
     * Uses the default from the loaded model's parameter list, or 0 when no model is open or the
     * ID is not in it.
     */
    private fun defaultValueOf(id: String): Float =
        project.uiModel.modelData?.params?.firstOrNull { it.id == id }?.default ?: 0f

    /** exp3.json に書く */
    override fun save() {
        val json = LinkedHashMap<String, Any>()
        json["Type"] = "Live2D Expression"
        // Converts milliseconds to seconds, so 500 is written as 0.5. A null fade leaves the key
        // out.
        fadeInMSec?.let { json["FadeInTime"] = it / 1000f }
        fadeOutMSec?.let { json["FadeOutTime"] = it / 1000f }
        // Parameters are written in included order. Targets kept for excluded IDs are not written,
        // so they are gone after a save and reload.
        json["Parameters"] = included.mapNotNull { id ->
            val t = targets[id] ?: return@mapNotNull null
            linkedMapOf("Id" to id, "Value" to t.value, "Blend" to t.blend.jsonName)
        }
        project.repository.writeJson(source.file, json)
        // The flag is cleared only after writeJson returns, so an exception while writing leaves
        // the entry dirty.
        isDirty = false
    }

    private fun read(json: Map<*, *>) {
        // Converts seconds to rounded milliseconds, so 0.25 becomes 250. A missing or non-numeric
        // key leaves null.
        fadeInMSec = (json["FadeInTime"] as? Number)?.let { (it.toFloat() * 1000).roundToInt() }
        fadeOutMSec = (json["FadeOutTime"] as? Number)?.let { (it.toFloat() * 1000).roundToInt() }
        // Entries that are not maps or lack a string Id are skipped. A missing Value reads as 0,
        // and an unknown or missing Blend reads as ADD.
        for (p in json["Parameters"] as? List<*> ?: emptyList<Any>()) {
            p as? Map<*, *> ?: continue
            val id = p["Id"] as? String ?: continue
            targets[id] = Target((p["Value"] as? Number)?.toFloat() ?: 0f, PopupMode.fromJsonName(p["Blend"] as? String))
            // Every parameter in the file is included. A repeated Id keeps its first position in
            // the set but takes the last entry's value.
            included += id
        }
    }

    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        // The label gains " *" while there are unsaved changes.
        override fun getText(selector: TreeSelector): String = name + if (isDirty) " *" else ""
    }

    /**
     * load reads the file at once. create leaves the file unwritten until save and starts dirty,
     * so the tree shows it as unsaved.
     */
    companion object {
        /** [info] のファイルを読む */
        fun load(project: OWProject, info: OWProject.FileInfo): OWExpressionMotionEditableEntry =
            OWExpressionMotionEditableEntry(project, info).apply { read(project.repository.readJson(source.file)) }

        /** 空の表情 (まだ保存しない) */
        fun create(project: OWProject, info: OWProject.FileInfo): OWExpressionMotionEditableEntry =
            OWExpressionMotionEditableEntry(project, info).apply { isDirty = true }
    }
}
