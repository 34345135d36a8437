/*
 * Keeps a model's parameter definitions in order, with a transient GUID index that updateMap
 * rebuilds after bulk changes in setup, deserialize, verify and reinit. setup links the set and
 * every definition to the owning model source, and add also links new definitions once an owner is
 * known. Only the ordered list is written to XML. verify drops later entries whose GUID repeats an
 * earlier one.
 */
package com.telvifen.cubism.doc.model.param

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.ObjectSet
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGuid
import com.telvifen.util.log.AppLogger
import com.telvifen.util.verify.IVerifiable
import com.telvifen.util.verify.VerifyState
import org.jdom.Element

/**
 * モデルのパラメータの定義の一覧（定義された順）。
 */
@SerializableClass
class CParameterSourceSet : ICopyable, ObjectSet<CModelSource>, IVerifiable, Iterable<CParameterSource> {

    /**
     * CParameterSet follows this order when it builds its value list.
     */
    private val _sources: CArrayList<CParameterSource> = CArrayList()

    @DontSerialize
    private val guidMap = HashMap<CParameterGuid, CParameterSource>()

    @DontSerialize
    private var _modelSource: CModelSource? = null

    @get:JvmName("sources_")
    val sources: List<CParameterSource>
        get() = _sources

    fun getSources(): List<CParameterSource> = _sources

    override fun setup(owner: CModelSource) {
        _modelSource = owner
        _sources.forEach { it.setup(owner) }
        updateMap()
    }

    override fun updateMap() {
        guidMap.clear()
        _sources.forEach { guidMap[it.guid] = it }
    }

    /** [index] の位置（-1 なら末尾）に加える。既にあれば何もしない */
    fun add(source: CParameterSource, index: Int = -1) {
        // Membership is checked on the list, so a different object with an existing GUID is still
        // added and takes over that GUID's map entry.
        if (_sources.contains(source)) return
        // With no owner yet, the definition is linked later, when setup runs over the whole list.
        _modelSource?.let { source.setup(it) }
        _sources.addOrInsertAt(source, index)
        guidMap[source.guid] = source
    }

    fun remove(source: CParameterSource): Boolean {
        // The map entry for the GUID is dropped whether or not the list removal succeeds.
        guidMap.remove(source.guid)
        return _sources.remove(source)
    }

    /**
     * The map hit is checked against the entry's current GUID, because guid is a var and can
     * change after indexing. On a miss the list is scanned and, if a match is found, the whole map
     * is rebuilt.
     */
    operator fun get(guid: CParameterGuid): CParameterSource? =
        guidMap[guid]?.takeIf { it.guid == guid } ?: _sources.firstOrNull { it.guid == guid }?.also { updateMap() }

    /**
     * Linear scan; when IDs repeat, the first definition with that ID is returned.
     */
    operator fun get(id: CParameterId): CParameterSource? = _sources.firstOrNull { it.id == id }

    fun contains(guid: CParameterGuid): Boolean = get(guid) != null

    fun contains(id: CParameterId): Boolean = get(id) != null

    override fun iterator(): Iterator<CParameterSource> = _sources.iterator()

    override fun serialize(self: Element, writer: XmlWriter) {
        writer.writeObject(self, "_sources", _sources)
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        _sources.clear()
        // If the _sources element is missing, the set is left empty instead of failing.
        reader.readObject<List<CParameterSource>>(self, "_sources")?.let { _sources.addAll(it) }
        updateMap()
    }

    /** 同じ GUID・同じ ID のパラメータが二つ以上あれば後のものを除く */
    override fun verify(checkFile: Boolean, state: VerifyState) {
        // The first occurrence of each GUID is kept; for example, GUIDs A, B, A leave A, B.
        val seen = HashSet<CParameterGuid>()
        val it = _sources.iterator()
        while (it.hasNext()) {
            val p = it.next()
            if (!seen.add(p.guid)) {
                AppLogger.error("Recovered : duplicated parameter $p")
                it.remove()
            }
        }
        updateMap()
    }

    override fun deepCopy(param: CopyParam): CParameterSourceSet {
        val ret = CParameterSourceSet()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? CParameterSourceSet ?: throw IllegalStateException("reinit type mismatch : $source")
        _sources.clear()
        // Each definition is deep-copied with the same CopyParam, so in a duplicate every
        // definition gets a new GUID before the map is rebuilt.
        src._sources.mapTo(_sources) { it.deepCopy(param) }
        // The owner reference is taken as is; it is not mapped to a copied model source.
        _modelSource = src._modelSource
        updateMap()
    }

    companion object {
        /** [modelSource] のパラメータ（定義された順） */
        fun getParameterSources(modelSource: CModelSource): List<CParameterSource> = modelSource.parameterSourceSet.sources

        fun parameterSources(modelSource: CModelSource): List<CParameterSource> = getParameterSources(modelSource)

        fun getAllParameterSources(modelSource: CModelSource): List<CParameterSource> = getParameterSources(modelSource)

        fun collectParameterSources(modelSource: CModelSource): List<CParameterSource> = getParameterSources(modelSource)

        fun listParameterSources(modelSource: CModelSource): List<CParameterSource> = getParameterSources(modelSource)
    }
}
