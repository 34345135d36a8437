/*
 * Keeps a model's parameter groups in an ordered, serialized list, with a guid lookup map that is
 * rebuilt whenever the list is replaced and patched on add and remove. setup stores the model
 * source and must run before anything reads modelSource, which throws until then; it also sets up
 * each group and then assigns ids from a fixed table of default groups. verify checks and repairs
 * the parameter tree reached from the model's root group. The companion sorts groups into the
 * depth-first order of that tree. Copying keeps this set's root group, and reset keeps only the
 * root.
 */
package com.telvifen.cubism.doc.model.param.group

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.ObjectSet
import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGroupEntryGuid
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.CollectionUtil
import com.telvifen.type.Guid
import com.telvifen.util.log.AppLogger
import com.telvifen.util.verify.IVerifiable
import com.telvifen.util.verify.VerifyState
import org.jdom.Element
import res.I18nResources

@SerializableClass
class CParameterGroupSet : ICopyable, ObjectSet<CModelSource>, ICTreeAccessible,
    IVerifiable, Iterable<CParameterGroup> {

    /**
     * Only this list is written by serialize; guidMap and the model source are rebuilt from it or
     * set in setup.
     */
    @Serialize
    private val _groups: CArrayList<CParameterGroup> = CArrayList()

    @DontSerialize
    val groups: List<CParameterGroup> get() = _groups


    /**
     * Cache from guid to group: add and remove patch it, updateMap rebuilds it from _groups, and
     * get rebuilds it on a miss.
     */
    @DontSerialize
    val guidMap = HashMap<CParameterGroupGuid, CParameterGroup>()


    @DontSerialize
    var _modelSource: CModelSource? = null

    /**
     * Throws NullPointerException until setup has stored a model source.
     */
    @DontSerialize
    val modelSource: CModelSource
        get() = _modelSource!!


    /**
     * The node shows a fixed label and hands out the live _groups list as its children, so later
     * changes appear without rebuilding the node.
     */
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String {
            return "Parameter Groups"
        }

        override fun getChildren(selector: TreeSelector): List<Any> {
            return _groups
        }
    }

    override fun deepCopy(copyParam: CopyParam): CParameterGroupSet {
        val ret = CParameterGroupSet()
        ret.reinit(this, copyParam)
        return ret
    }

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        if (copyable !is CParameterGroupSet) throw IllegalStateException("reinit type mismatch : $copyable")

        // The root group already in this set keeps its place and every other group is dropped; the
        // source's root is skipped below, so the result is this set's root followed by deep copies
        // of the source's other groups in source order.
        _groups.removeIf { it.guid != CParameterGroupGuid.rootGuid() }

        for (group in (copyable as CParameterGroupSet)._groups) {
            if (group.guid == CParameterGroupGuid.rootGuid()) continue

            val ret = group.deepCopy(copyParam)
            _groups.add(ret)
        }
        // The copied groups are new objects, so the map has to be rebuilt.
        updateMap()
    }

    override fun setup(modelSource: CModelSource) {
        this._modelSource = modelSource

        for (group in _groups) {
            group.setup(modelSource)
        }

        // Runs after the model source is stored, because it reads modelSource and its handler.
        setIDfromDefaultGroupList()
    }

    override fun serialize(self: Element, writer: XmlWriter) {
        writer.writeObject(self, "_groups", _groups)
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        // Replaces the list contents with what the reader returns; the groups are not set up here,
        // which waits for setup.
        @Suppress("UNCHECKED_CAST")
        CollectionUtil.setAll(this._groups, reader.readObject<Any?>(self, "_groups") as CArrayList<CParameterGroup>)
        updateMap()
    }

    fun add(group: CParameterGroup, index: Int = -1) {
        // The assert only fires when JVM assertions are enabled; without them a duplicate is
        // inserted.
        assert(!_groups.contains(group))


        // Before setup the group is left unbound; setup later binds every group in the list.
        _modelSource?.let { group.setup(it) }
        _groups.addOrInsertAt(group, index)

        guidMap[group.guid] = group
    }

    fun remove(group: CParameterGroup) {
        _groups.remove(group)

        guidMap.remove(group.guid)
    }


    override fun updateMap() {
        guidMap.clear()
        for (group in _groups) {
            guidMap[group.guid] = group
        }
    }

    operator fun get(guid: CParameterGroupGuid): CParameterGroup? {
        var ret: CParameterGroup? = guidMap[guid]
        // A miss (null never equals guid) or a stored group whose guid has since changed forces a
        // full rebuild, so a group looked up under a new guid is found on the second try; an
        // unknown guid still returns null.
        if (ret?.guid == guid) return ret


        updateMap()


        ret = guidMap[guid]

        return ret
    }

    override fun iterator(): Iterator<CParameterGroup> {
        return _groups.iterator()
    }

    fun indexOf(group: CParameterGroup): Int {
        return _groups.indexOf(group)
    }

    fun resetGroup() {
        // first throws NoSuchElementException when the set has no root group.
        val group = groups.first { it.guid == CParameterGroupGuid.rootGuid() }
        // 規定のグループだけを残す
        assert(group == modelSource.rootParameterGroup)

        // Leaves the root as the only group, then empties it and refills it with every parameter
        // in the parameter set's order.
        _groups.clear()
        _groups.add(group)
        updateMap()
        group.clear()

        for (parameterSource in modelSource.parameterSourceSet) {
            group.add(parameterSource)
        }
    }

    /**
     * 整合性のチェック
     */
    override fun verify(deep: Boolean, verifyState: VerifyState) {
        // Fails with NullPointerException if verify is called before setup.
        _modelSource!!

        for (group in groups) {
            group.verify(deep, verifyState)
        }

        val group1 = guidMap.containsKey(modelSource.rootParameterGroup.guid)

        if (deep) {
            // 最上位のグループからトレースして診断

            val entries = modelSource.rootParameterGroup.getDescendant(true).toHashSet()

            for (parameter in modelSource.parameterSourceSet) {
                if (!entries.contains(parameter)) {
                    AppLogger.error("Recovered : $parameter is not in ParameterGroup Hierarchy ")
                    modelSource.rootParameterGroup.add(parameter)
                }
            }


            // すべてのパラメータと、すべてのグループのGUIDを追加
            val list = ArrayList<CParameterGroupEntryGuid>()
            // Each known parameter and group guid is listed once, and the trace removes a guid on
            // its first visit, so a guid no longer in the list has been seen before.
            list += modelSource.parameterSourceSet.sources.map { it.guid }
            list += modelSource.parameterGroupSet.groups.map { it.guid }


            fun traceParameterTree(list: MutableList<CParameterGroupEntryGuid>, group: CParameterGroup) {
                // Iterates over a copy because repairs remove guids from childGuids during the
                // loop.
                for (guid in group.childGuids.toList()) {
                    val entry: ICParameterGroupEntry?
                    when (guid) {
                        is CParameterGuid -> {
                            entry = modelSource.parameterSourceSet[guid]
                        }
                        is CParameterGroupGuid -> {
                            entry = modelSource.parameterGroupSet[guid]
                        }
                        else -> {
                            entry = null
                        }
                    }

                    // A child guid that resolves to no parameter or group is dropped from its
                    // parent.
                    if (entry == null) {
                        AppLogger.error("missing entry : $guid")
                        group.remove(guid)
                        continue
                    }

                    // Example: the root holds P1 and group G1, and G1 also holds P1; P1 is
                    // consumed under the root first, so the P1 under G1 is removed. The same rule
                    // means each group is entered at most once through a child reference.
                    if (!list.contains(guid)) {
                        AppLogger.warn("Recovered : duplicated entry in parameter tree : ${entry.getName()} / $guid")
                        group.remove(guid)
                        continue
                    }

                    list.remove(guid)

                    if (entry is CParameterGroup) {
                        traceParameterTree(list, entry)
                    }
                }
            }

            traceParameterTree(list, modelSource.rootParameterGroup)
        }
    }

    fun setIDfromDefaultGroupList() {
        // IDが初期値のとき、デフォルトのリストからもってくる
        if (!groups.any { it.getId() == CParameterGroupId.initialId() }) {
            return
        }

        val allLines = I18nResources.readAllLines()

        fun findIdInDefaultSet(names: Set<String>, groupSet: CParameterGroupSet): CParameterGroupId? {
            val map = LinkedHashMap<String, CParameterGroupId>()
            // Walks the default table in insertion order, keeping entries whose key is among the
            // given keys and whose id string the handler reports unused; the result is the first
            // kept id, or null when none is kept.
            for (pair in defaultParameterGroups) {
                if (names.contains(pair.key) &&
                    groupSet.modelSource.handler.isNameUnused(pair.value.idString)
                )
                    map[pair.key] = pair.value
            }

            return map.keys.map {
                map[it]
            }.firstOrNull()
        }

        for (group in groups) {
            // The model's root group always gets the root id rather than a table lookup.
            if (group == modelSource.rootParameterGroup) {
                group.setId(CParameterGroupId.rootId())
                continue
            }

            // Candidate keys are those the resource lines pair with the group's name, so a group
            // is matched by its name text.
            var id = findIdInDefaultSet(
                I18nResources.collectKeysWithValue(group.name, allLines),
                this@CParameterGroupSet
            )

            if (id == null) {
                // When no key matches, or every matching id is in use, the handler creates a new
                // id from the application's group id base.
                id = modelSource.handler.createId(CParameterGroupId(AppContext.parameterGroupIdBase()))
            }

            group.setId(id)
        }
    }

    companion object {
        /** モデルのすべてのパラメータグループ（ルートを含む） */
        fun getParameterGroups(modelSource: CModelSource): List<CParameterGroup> = modelSource.parameterGroupSet.groups


        /**
         * グループをパラメータツリー上の並び順にソートして返す。
         */
        fun sortByHierarchy(source: CModelSource): List<CParameterGroup> {
            // Pre-order, depth-first list of group guids under the root; the root's own guid is
            // not in it.
            val list = CArrayList<Guid>()
            collectGuids(list, source.rootParameterGroup.children)
            // sortedWith is stable and IndexComparator ranks guids missing from the list as -1, so
            // the root and any group not reachable from it come first in set order, then the rest
            // in tree order; with root children [A, B] and C inside A, the tail is A, C, B.
            return source.parameterGroupSet
                .sortedWith(IndexComparator(list))
        }

        /**
         * [entries]からCParameterGroupのGuidを再帰的に取得する。
         */
        private fun collectGuids(list: CArrayList<Guid>, entries: List<ICParameterGroupEntry>) {
            // Parameters are skipped, so only groups take positions in the order.
            for (group in entries.filterIsInstance<CParameterGroup>()) {
                list.add(group.guid)
                collectGuids(list, group.children)
            }
        }

        /**
         * LIVE2Dモデルのデフォルトグループ
         */
        private val defaultParameterGroups = linkedMapOf<String, CParameterGroupId>(
            "CUBI-1280" to CParameterGroupId("ParamGroupFace"),
            "CUB3-2045" to CParameterGroupId("ParamGroupHead"),
            "CUBI-1281" to CParameterGroupId("ParamGroupEyes"),
            "CUBI-0685" to CParameterGroupId("ParamGroupEyeballs"),
            "CUB3-2046" to CParameterGroupId("ParamGroupBrows"),
            "CUBI-1282" to CParameterGroupId("ParamGroupMouth"),
            "CUBI-1289" to CParameterGroupId("ParamGroupBody"),
            "CUB3-2047" to CParameterGroupId("ParamGroupHands"),
            "CUB3-2048" to CParameterGroupId("ParamGroupHandL"),
            "CUB3-2049" to CParameterGroupId("ParamGroupHandR"),
            "CUB3-2050" to CParameterGroupId("ParamGroupArms"),
            "CUB3-2051" to CParameterGroupId("ParamGroupArmL"),
            "CUB3-2052" to CParameterGroupId("ParamGroupArmR"),
            "CUB3-2053" to CParameterGroupId("ParamGroupLegs"),
            "CUB3-2054" to CParameterGroupId("ParamGroupLegL"),
            "CUB3-2055" to CParameterGroupId("ParamGroupLegR"),
            "CUB3-2056" to CParameterGroupId("ParamGroupSway"),
            "CUB3-1863" to CParameterGroupId("ParamGroupExpression"),
            "CUB3-2057" to CParameterGroupId("ParamGroupHair"),
            "CORE-0154" to CParameterGroupId("ParamGroupOverall")
        )
    }
}
