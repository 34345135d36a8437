/*
 * Holds a pose file as groups of parts, read from and written back to JSON through the project's
 * repository. load reads an existing file, while create starts an empty entry marked dirty.
 * applyTo leaves one visible part per group on the model. save writes the fade time and groups and
 * clears the dirty flag.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWSdkModel
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * ポーズ (pose3.json): 同時に1つだけ見せるパーツのグループ。
 */
class OWPoseEditableEntry private constructor(
    private val project: OWProject,
    val info: OWProject.FileInfo,
) : ICTreeAccessible, OWProject.Savable {

    /** グループの1パーツと、それに連動するパーツ */
    class PosePart(val id: String, val links: List<String>)

    val groups: MutableList<List<PosePart>> = ArrayList()

    /** 切り替えのフェード (秒)。null は指定なし */
    var fadeInTime: Float? = null
        private set

    override var isDirty: Boolean = false
        private set

    /** 各グループで一番不透明なパーツ (とその連動パーツ) だけを残し、ほかを消す */
    fun applyTo(model: OWSdkModel) {
        for (group in groups) {
            // The part with the highest current opacity wins, and a tie goes to the first such
            // part. An empty group is skipped.
            val shown = group.maxByOrNull { model.getPartOpacity(it.id) } ?: continue
            for (part in group) {
                // Compared by identity, so only the chosen instance gets 1 even if another part in
                // the group shares its ID.
                val opacity = if (part === shown) 1f else 0f
                model.setPartOpacity(part.id, opacity)
                // Linked parts follow their own part's opacity.
                part.links.forEach { model.setPartOpacity(it, opacity) }
            }
        }
    }

    override fun save() {
        val json = LinkedHashMap<String, Any>()
        json["Type"] = "Live2D Pose"
        // FadeInTime is written only when it is set.
        fadeInTime?.let { json["FadeInTime"] = it }
        json["Groups"] = groups.map { group -> group.map { linkedMapOf("Id" to it.id, "Link" to it.links) } }
        project.repository.writeJson(project.resolve(info.file), json)
        // Cleared only after writeJson returns, so a write that throws leaves the entry dirty.
        isDirty = false
    }

    private fun read(json: Map<*, *>) {
        fadeInTime = (json["FadeInTime"] as? Number)?.toFloat()
        // Malformed entries are dropped instead of failing: a group that is not a list is skipped,
        // and a part without a string Id is left out. Links that are not strings are filtered
        // away.
        for (g in json["Groups"] as? List<*> ?: emptyList<Any>()) {
            groups += (g as? List<*> ?: continue).mapNotNull { p ->
                p as? Map<*, *> ?: return@mapNotNull null
                PosePart(p["Id"] as? String ?: return@mapNotNull null, (p["Link"] as? List<*>)?.filterIsInstance<String>() ?: emptyList())
            }
        }
    }

    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        // The tree label is the relative file path, with " *" appended while unsaved.
        override fun getText(selector: TreeSelector): String = info.file + if (isDirty) " *" else ""
    }

    companion object {
        fun load(project: OWProject, info: OWProject.FileInfo): OWPoseEditableEntry =
            OWPoseEditableEntry(project, info).apply { read(project.repository.readJson(project.resolve(info.file))) }

        /** グループの無いポーズ (まだ保存しない) */
        fun create(project: OWProject, info: OWProject.FileInfo): OWPoseEditableEntry =
            OWPoseEditableEntry(project, info).apply { isDirty = true }
    }
}
