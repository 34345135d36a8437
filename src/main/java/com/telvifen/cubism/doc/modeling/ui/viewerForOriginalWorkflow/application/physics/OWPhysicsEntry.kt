/*
 * Reads a physics file once at load and derives a read-only list of settings for display. Each
 * setting is named from the file's dictionary, and each parameter from the project's display
 * names. The raw map is kept and written back unchanged by save, and isDirty is always false.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.physics

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWProject
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.parameter.ParameterKinds
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * 物理演算の設定 (physics3.json) を表示用に読み込んだもの。
 */
class OWPhysicsEntry private constructor(
    private val project: OWProject,
    val info: OWProject.FileInfo,
    /** ファイルの内容 (保存するときそのまま書く) */
    private val json: Map<*, *>,
) : ICTreeAccessible, OWProject.Savable {

    /** 演算のフレームレート (Meta.Fps)。無ければ null */
    val fps: Int? = ((json["Meta"] as? Map<*, *>)?.get("Fps") as? Number)?.toInt()

    /**
     * Non-map entries are dropped, and a missing Id becomes empty. The dictionary map is rebuilt
     * for every setting. The pendulum count is the vertex count minus one, never below 0, so 3
     * vertices give 2 and none give 0.
     */
    val settingIterator: List<PhysicsSetting> = (json["PhysicsSettings"] as? List<*> ?: emptyList<Any>()).mapNotNull { s ->
        s as? Map<*, *> ?: return@mapNotNull null
        val id = s["Id"] as? String ?: ""
        PhysicsSetting(
            displayName(id, settingNames()[id]),
            (s["Input"] as? List<*> ?: emptyList<Any>()).mapNotNull { i ->
                i as? Map<*, *> ?: return@mapNotNull null
                // Parameters are found through Source.Id for inputs and Destination.Id for
                // outputs. A missing reference passes an empty ID to parameterName.
                PhysicsSetting.Input(parameterName(sourceId(i["Source"])), ParameterKinds.fromJsonName(i["Type"] as? String))
            },
            (s["Output"] as? List<*> ?: emptyList<Any>()).mapNotNull { o ->
                o as? Map<*, *> ?: return@mapNotNull null
                PhysicsSetting.Output(parameterName(sourceId(o["Destination"])))
            },
            (s["Vertices"] as? List<*>)?.size?.minus(1)?.coerceAtLeast(0) ?: 0,
        )
    }

    override val isDirty: Boolean get() = false

    /** 読み込んだ内容を書き直す */
    override fun save() = project.repository.writeJson(project.resolve(info.file), json)

    /**
     * Returns empty when the reference is not a map or has no string Id.
     */
    private fun sourceId(ref: Any?): String = (ref as? Map<*, *>)?.get("Id") as? String ?: ""

    /** パラメータの表示名 (cdi3.json、無ければ ID) */
    private fun parameterName(id: String): String = project.cdi3?.getParameter(id)?.takeIf { it.isNotEmpty() } ?: id

    private fun settingNames(): Map<String, String> =
        ((json["Meta"] as? Map<*, *>)?.get("PhysicsDictionary") as? List<*>).orEmpty().mapNotNull {
            val m = it as? Map<*, *> ?: return@mapNotNull null
            (m["Id"] as? String ?: return@mapNotNull null) to (m["Name"] as? String ?: return@mapNotNull null)
        }.toMap()

    /**
     * For example, id "P1" with name "Hair" shows "Hair ( P1 )"; a null or empty name shows the id
     * alone.
     */
    private fun displayName(id: String, name: String?) = if (name.isNullOrEmpty()) id else "$name ( $id )"

    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        override fun getText(selector: TreeSelector): String = info.file
    }

    companion object {
        /**
         * The file is read here, before the instance exists.
         */
        fun load(project: OWProject, info: OWProject.FileInfo): OWPhysicsEntry =
            OWPhysicsEntry(project, info, project.repository.readJson(project.resolve(info.file)))
    }
}
