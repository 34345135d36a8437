/*
 * Keeps the model's motions as ordered groups, rebuilt from the model setting on load, and tracks
 * unsaved edits in isDirty. groupOf is the only place that creates groups, so names stay unique
 * through load and addMotion. renameGroup keeps them unique by merging into an existing group of
 * the same name, then rebuilds the inspector's motion tree and refreshes the UI model.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion

import com.telvifen.cubism.doc.model.exporter.ModelSettingFormat
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWProject
import java.io.File

/**
 * モデルのモーションとそのグループ。グループの名前を変えたり、モーションを加えたりする。
 */
class MotionProjectEditor(private val project: OWProject) {
    val groups: MutableList<MotionGroup> = ArrayList()

    /** 全グループのモーション (グループ順) */
    val entries: List<MotionEntry> get() = groups.flatMap { it.entries }

    var isDirty: Boolean = false
        private set

    /** model3.json の Motions を読む。motion3.json の無いモーションは [missing] に */
    fun load(motions: Map<String?, List<ModelSettingFormat.MotionRef?>?>?, missing: MutableList<String>) {
        // A reload replaces all groups, and the dirty flag is cleared at the end.
        groups.clear()
        // A null group name maps to the unnamed group "". Null ref lists, null refs and refs
        // without a file are skipped.
        motions?.forEach { (groupName, refs) ->
            val group = groupOf(groupName ?: "")
            refs?.forEach { ref ->
                val path = ref?.file ?: return@forEach
                // Fade strings that do not parse as numbers become null, so the motion file's own
                // fade applies.
                val entry = MotionEntry(project, File(path), MotionEntry.Settings(ref.name, ref.sound, ref.fadeIn?.toFloatOrNull(), ref.fadeOut?.toFloatOrNull()))
                // A motion whose file is missing is still added; its path is only reported.
                if (!entry.absoluteFile.exists()) missing += path
                group.entries += entry
            }
        }
        isDirty = false
    }

    /** [name] のグループ (無ければ作る) */
    fun groupOf(name: String): MotionGroup = groups.firstOrNull { it.name == name } ?: MotionGroup(name).also { groups += it }

    /** モーションファイルを [groupName] のグループに加える。すでにあるファイルは加えない */
    fun addMotion(file: File, groupName: String = ""): MotionEntry {
        val path = project.relativize(file)
        // Duplicates are checked across all groups by relative path with forward slashes. Adding a
        // known file to another group returns the existing entry without moving it or marking
        // dirty.
        entries.firstOrNull { it.file.invariantSeparatorsPath == path }?.let { return it }
        val entry = MotionEntry(project, File(path), MotionEntry.Settings(null, null, null, null))
        groupOf(groupName).entries += entry
        isDirty = true
        return entry
    }

    /** グループの名前を変える。同じ名前のグループがあれば、そこへモーションを移す */
    fun renameGroup(group: MotionGroup, newName: String) {
        if (group.name == newName) return
        val other = groups.firstOrNull { it !== group && it.name == newName }
        if (other != null) {
            // Merged motions are appended after the other group's own, and the renamed group is
            // dropped.
            other.entries += group.entries
            groups.remove(group)
        } else {
            group.name = newName
        }
        isDirty = true
        project.uiModel.viewer?.mainFrame?.inspectorPanels?.buildMotionTree()
        project.uiModel.refresh()
    }

    /** 設定を変えた (保存が要る) */
    fun markDirty() {
        isDirty = true
    }
}
