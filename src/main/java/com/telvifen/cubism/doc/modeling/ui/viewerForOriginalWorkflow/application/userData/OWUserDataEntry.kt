/*
 * Loads a user data file into a read-only list of rows for display and keeps the raw map. save
 * writes that map back unchanged, and isDirty is always false, so the rows are derived once and
 * never written back.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.userData

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.OWProject
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.core.userData.UserDataItem
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * ユーザーデータ (userdata3.json) を表示用に読み込んだもの。
 */
class OWUserDataEntry private constructor(
    private val project: OWProject,
    val info: OWProject.FileInfo,
    private val json: Map<*, *>,
) : ICTreeAccessible, OWProject.Savable {

    /** 項目 (対象の種類、ID、値) */
    val userDataList: List<UserDataItem> = (json["UserData"] as? List<*> ?: emptyList<Any>()).mapNotNull { u ->
        u as? Map<*, *> ?: return@mapNotNull null
        // Missing or non-string fields read as empty, so an entry is dropped only when it is not a
        // map.
        UserDataItem(u["Target"] as? String ?: "", u["Id"] as? String ?: "", u["Value"] as? String ?: "")
    }

    override val isDirty: Boolean get() = false

    /** 読み込んだ内容を書き直す */
    override fun save() = project.repository.writeJson(project.resolve(info.file), json)

    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        override fun getText(selector: TreeSelector): String = info.file
    }

    companion object {
        /**
         * The file is read here, before the instance exists.
         */
        fun load(project: OWProject, info: OWProject.FileInfo): OWUserDataEntry =
            OWUserDataEntry(project, info, project.repository.readJson(project.resolve(info.file)))
    }
}
