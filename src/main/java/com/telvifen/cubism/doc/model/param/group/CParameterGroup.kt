/*
 * Models one node of the parameter tree. A group stores its children only as an ordered list of
 * GUIDs and resolves them through the linked model source each time children is read, so
 * unresolved GUIDs are skipped instead of causing a failure. Parameters point back to their group
 * through parentGroupGuid, which add and verify keep in step with the child lists; the parent of a
 * group is found by searching every group for one that lists it. Both traversals use a visited
 * set. When duplicating, reinit issues new GUIDs, except for the root, and defers child-list
 * remapping to a post-process step.
 */
package com.telvifen.cubism.doc.model.param.group

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CLabelColor
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CParameterGroupEntryGuid
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.util.log.AppLogger
import com.telvifen.util.verify.IVerifiable
import com.telvifen.util.verify.VerifyState

/**
 * パラメータのグループ: パラメータと子グループを並べて持つ（GUID の並びで持ち、モデルから引く）。
 * ルートグループ（[CParameterGroupGuid.rootGuid]）がモデルのすべてのパラメータとグループを持つ。
 */
@SerializableClass
class CParameterGroup() : ICParameterGroupEntry, ICopyable, ICTreeAccessible, IVerifiable {

    /**
     * Other groups' child lists and parameters' parentGroupGuid refer to a group by this value.
     */
    @Serialize
    override var guid: CParameterGroupGuid = CParameterGroupGuid()

    @Serialize
    @get:JvmName("id_")
    @set:JvmName("id_")
    var id: CParameterGroupId = CParameterGroupId.initialId()

    @Serialize
    @get:JvmName("name_")
    @set:JvmName("name_")
    var name: String = ""

    @Serialize
    var labelColor: CLabelColor = CLabelColor()

    /** パラメータのパレットでグループを開いているとき true */
    @Serialize
    var isFolderIsOpened: Boolean = true

    /** 子の GUID（並び順） */
    @Serialize
    val childGuids: CArrayList<CParameterGroupEntryGuid> = CArrayList()

    /**
     * Transient link set by setup or carried over by reinit. The modelSource getter throws while
     * it is null, whereas children returns an empty list, parentGroup returns null and verify
     * returns early.
     */
    @DontSerialize
    @Transient
    var _modelSource: CModelSource? = null

    constructor(name: String, id: CParameterGroupId = CParameterGroupId.initialId(), guid: CParameterGroupGuid = CParameterGroupGuid()) : this() {
        this.name = name
        this.id = id
        this.guid = guid
    }

    fun getId(): CParameterGroupId = id

    fun setId(id: CParameterGroupId) {
        this.id = id
    }

    override fun getName(): String = name

    val modelSource: CModelSource
        get() = _modelSource!!

    /**
     * Created on first access through handler and reused from then on for this group.
     */
    @DontSerialize
    @Transient
    private var _handler: ParameterUndoHelper? = null

    /** このグループへの追加・削除の Undo を作る */
    val handler: ParameterUndoHelper
        get() = _handler ?: ParameterUndoHelper(this).also { _handler = it }

    /**
     * A new tree-access object is built on every read.
     */
    override val treeAccess: ListTreeAccess
        get() = CParameterGroupTreeAccess(this)

    /** 子（パラメータとグループ、並び順）。モデルに無い GUID は飛ばす */
    val children: CArrayList<ICParameterGroupEntry>
        get() {
            val ret = CArrayList<ICParameterGroupEntry>(childGuids.size)
            // Without a linked model the result is empty, even when GUIDs are stored.
            val model = _modelSource ?: return ret
            for (guid in childGuids) {
                // GUID kinds other than parameter and group resolve to nothing and are skipped.
                val entry: ICParameterGroupEntry? = when (guid) {
                    is CParameterGuid -> model.parameterSourceSet[guid]
                    is CParameterGroupGuid -> model.parameterGroupSet[guid]
                    else -> null
                }
                if (entry != null) ret.add(entry)
            }
            return ret
        }

    /** 子のパラメータの ID */
    val childParameterIds: List<CParameterId>
        get() = children.filterIsInstance<CParameterSource>().map { it.id }

    /** 親グループ（ルートグループでは null） */
    val parentGroup: CParameterGroup?
        get() = _modelSource?.parameterGroupSet?.firstOrNull { it !== this && it.childGuids.contains(guid) }

    /** 表示に使う色（ラベル色。無ければ灰色） */
    val visibilityColor: CColor
        get() = labelColor.color ?: CColor(0xFF808080.toInt())

    /** [visibilityColor] を 20% の不透明度にしたもの */
    val visibilityColorAlpha20: CColor
        get() = CColor(visibilityColor).also { it.a = 0.2f }

    /** [visibilityColor] を 50% の不透明度にしたもの */
    val visibilityColorAlpha50: CColor
        get() = CColor(visibilityColor).also { it.a = 0.5f }

    /** Whether the group's folder is open ([isFolderIsOpened]). */
    val folderIsOpened: Boolean
        @JvmName("folderIsOpenedValue") get() = isFolderIsOpened

    /**
     * Only records the link; entries are linked when they are passed to add.
     */
    override fun setup(modelSource: CModelSource) {
        _modelSource = modelSource
    }

    /** [entry] を [index] の位置（-1 なら末尾）に加える。パラメータは親グループの GUID も付け替える */
    fun add(entry: ICParameterGroupEntry, index: Int = -1) {
        // Removing first makes add a move when the entry is already a child, and index then counts
        // in the shortened list. With children A, B, C, adding A at index 1 gives B, A, C.
        childGuids.remove(entry.guid)
        childGuids.addOrInsertAt(entry.guid, index)
        // Keeps the parameter's back-reference consistent. Groups have no such field, so
        // parentGroup has to search for their parent.
        if (entry is CParameterSource) entry.parentGroupGuid = guid
        // The entry is not put into the model's sets here; if the model does not know its GUID,
        // children skips it.
        _modelSource?.let { entry.setup(it) }
    }

    /**
     * Only the GUID list changes; a removed parameter keeps its parentGroupGuid until a group that
     * lists it runs verify.
     */
    fun remove(guid: CParameterGroupEntryGuid): Boolean = childGuids.remove(guid)

    fun clear() {
        childGuids.clear()
    }

    /**
     * 子孫（深さ優先・親が先）。[includeGroups] が false ならパラメータだけ。
     */
    fun getDescendant(includeGroups: Boolean): List<ICParameterGroupEntry> {
        val ret = ArrayList<ICParameterGroupEntry>()
        // The visited set keeps a group that is reachable twice, or a cycle of groups, from being
        // walked again. A parameter listed in two groups is still returned twice.
        val visited = HashSet<CParameterGroupGuid>()
        fun walk(group: CParameterGroup) {
            if (!visited.add(group.guid)) return
            for (child in group.children) {
                if (child is CParameterGroup) {
                    if (includeGroups) ret.add(child)
                    walk(child)
                } else {
                    ret.add(child)
                }
            }
        }
        walk(this)
        return ret
    }

    /** 子孫のグループと自分を、子を親より先に（帰りがけ順に）[action] に渡す */
    fun traverseByPostOrder(action: (CParameterGroup) -> Unit) {
        val visited = HashSet<CParameterGroupGuid>()
        fun walk(group: CParameterGroup) {
            if (!visited.add(group.guid)) return
            // Children are visited before action runs on their group, so for root containing A
            // containing B the order is B, A, root.
            group.children.filterIsInstance<CParameterGroup>().forEach { walk(it) }
            action(group)
        }
        walk(this)
    }

    /** モデルに無い子の GUID を除き、パラメータの親グループの GUID を揃える */
    override fun verify(checkFile: Boolean, state: VerifyState) {
        // Without a linked model nothing can be resolved, so the list is left as it is.
        val model = _modelSource ?: return
        val it = childGuids.iterator()
        while (it.hasNext()) {
            val guid = it.next()
            val entry: ICParameterGroupEntry? = when (guid) {
                is CParameterGuid -> model.parameterSourceSet[guid]
                is CParameterGroupGuid -> model.parameterGroupSet[guid]
                else -> null
            }
            // Missing entries are logged and removed through the iterator, so the loop can go on
            // over the same list.
            if (entry == null) {
                AppLogger.error("Recovered : missing entry in parameter group $name : $guid")
                it.remove()
            } else if (entry is CParameterSource && entry.parentGroupGuid != this.guid) {
                // The child list wins: a parameter that points at another group is re-pointed to
                // this one.
                entry.parentGroupGuid = this.guid
            }
        }
    }

    override fun deepCopy(param: CopyParam): CParameterGroup {
        val ret = CParameterGroup()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? CParameterGroup ?: throw IllegalStateException("reinit type mismatch : $source")
        // The root keeps its fixed GUID even when duplicated, so the copy still acts as the root
        // group; every other group gets a new one.
        guid = if (param.isDuplicate() && src.guid != CParameterGroupGuid.rootGuid()) CParameterGroupGuid() else src.guid
        id = src.id
        name = src.name
        labelColor = src.labelColor.deepCopy(param)
        isFolderIsOpened = src.isFolderIsOpened
        childGuids.clear()
        // Child GUIDs are copied unchanged; only the duplicate branch below rewrites them.
        childGuids.addAll(src.childGuids)
        _modelSource = src._modelSource?.let { param.copiedValues?.get(it) as? CModelSource } ?: src._modelSource
        if (param.isDuplicate()) param.copiedValues?.let { map ->
            map[src.guid] = guid
            // Deferred through addPostProcess so that entries copied after this group can still be
            // mapped. A child that was not copied keeps its original GUID.
            param.addPostProcess { childGuids.replaceAll { map[it] as? CParameterGroupEntryGuid ?: it } }
        }
    }

    override fun toString(): String = "CParameterGroup($name)"

    /** 子の並びを [selector] の値の順に並べ替える（同じ値どうしは今の順を保つ） */
    fun <R : Comparable<R>> sortBy(selector: (CParameterGroupEntryGuid) -> R?) {
        // Entries for which selector returns null sort first, because sortBy compares null as
        // lower than any value.
        childGuids.sortBy(selector)
    }
}
