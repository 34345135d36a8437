/*
 * Keeps an ordered list of one kind of model source and a transient GUID-to-source map rebuilt
 * from that list. setup binds the set and each element to the owning model source and rebuilds the
 * map. add and remove edit the list and map together and, once an owner is bound, tell it the
 * structure changed. Deserialization and reinit refill the list and rebuild the map, and GUID
 * lookup rebuilds it on a miss, so the list is the authority and the map is a cache.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.XmlReader
import com.telvifen.serialize.XmlWriter
import com.telvifen.type.CArrayList
import com.telvifen.type.Guid
import org.jdom.Element

/**
 * モデルが持つ、ある種類のオブジェクト（パーツ・デフォーマ・描画オブジェクト…）の一覧。
 * 並びは作られた順で、GUID で引ける。
 */
@SerializableClass
abstract class CSourceSet<T : ACParameterControllableSource> : ICopyable, ObjectSet<CModelSource>, Iterable<T> {

    /**
     * Only this list is written by serialize; guidMap and _modelSource are skipped and restored
     * later by setup or updateMap.
     */
    val _sources: CArrayList<T> = CArrayList()

    @DontSerialize
    @Transient
    private var guidMap = HashMap<Guid, T>()

    @DontSerialize
    @Transient
    var _modelSource: CModelSource? = null

    /**
     * The getter gets its own JVM name so it does not clash with getSources below.
     */
    @get:JvmName("sources_")
    val sources: List<T>
        get() = _sources

    fun getSources(): List<T> = _sources

    override fun setup(owner: CModelSource) {
        _modelSource = owner
        _sources.forEach { it.setup(owner) }
        updateMap()
    }

    /**
     * Builds a new map and swaps it in whole; if two sources share a GUID, the later one in the
     * list wins.
     */
    override fun updateMap() {
        val map = HashMap<Guid, T>()
        _sources.forEach { map[it.guid] = it }
        guidMap = map
    }

    /** [index] の位置（-1 なら末尾）に加える */
    fun add(item: T, index: Int = -1) {
        // Adding the same item twice is ignored, and no change is notified.
        if (_sources.contains(item)) return
        // The item is bound only if the set already has an owner; otherwise a later setup call
        // binds it.
        _modelSource?.let { item.setup(it) }
        _sources.addOrInsertAt(item, index)
        guidMap[item.guid] = item
        _modelSource?.notifyStructureChanged()
    }

    fun remove(item: T): Boolean {
        // The map entry is dropped even when the item turns out not to be in the list.
        guidMap.remove(item.guid)
        return _sources.remove(item).also { if (it) _modelSource?.notifyStructureChanged() }
    }

    fun indexOf(item: T): Int = _sources.indexOf(item)

    operator fun get(guid: Guid?): T? {
        if (guid == null) return null
        // A cached entry whose own GUID no longer equals the key, because its guid changed after
        // it was stored, is not returned.
        guidMap[guid]?.let { if (it.guid == guid) return it }
        // On a miss the whole map is rebuilt from the list, so a source whose GUID changed is
        // still found; a GUID that is truly absent costs a full rebuild on every call.
        updateMap()
        return guidMap[guid]
    }

    /** ID が [id] のもの */
    operator fun get(id: CParameterControllableId): T? = _sources.firstOrNull { it.id == id }

    fun contains(guid: Guid): Boolean = get(guid) != null

    val size: Int
        get() = _sources.size

    override fun iterator(): Iterator<T> = _sources.iterator()

    override fun serialize(self: Element, writer: XmlWriter) {
        writer.writeObject(self, "_sources", _sources)
    }

    override fun deserialize(self: Element, reader: XmlReader) {
        // Clearing first stops a reused set from keeping old entries; if nothing is read, the list
        // stays empty.
        _sources.clear()
        reader.readObject<List<T>>(self, "_sources")?.let { _sources.addAll(it) }
        updateMap()
    }

    override fun deepCopy(param: CopyParam): CSourceSet<T> {
        // The runtime subclass needs a no-argument constructor; it is made accessible so a
        // non-public one also works.
        val ret = javaClass.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
        ret.reinit(this, param)
        return ret
    }

    @Suppress("UNCHECKED_CAST")
    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? CSourceSet<T> ?: throw IllegalStateException("reinit type mismatch : $source")
        _sources.clear()
        // Elements are deep-copied, but the owner reference is taken over from the source set
        // rather than bound through setup.
        src._sources.mapTo(_sources) { it.deepCopy(param) as T }
        _modelSource = src._modelSource
        updateMap()
    }

    override fun toString(): String = "${javaClass.simpleName}(${_sources.size})"
}
