package com.telvifen.cubism.doc.model.motionSync

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.core.id.DefaultIdRegistry
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.motionSync.data.ShapeMappingDetail
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList

/**
 * The motion-sync settings of a model, each known by its id.
 */
@SerializableClass
class CMotionSyncSettingSourceSet : ICopyable {

    @Serialize
    private val _sources = CArrayList<CMotionSyncSettingSource>()

    /**
     * The same list the set holds, typed read-only: later changes to the set show through it.
     */
    val sources: List<CMotionSyncSettingSource>
        get() = _sources

    /** The model the settings belong to; set by the model source that owns the set. */
    @Transient
    var modelSource: CModelSource? = null

    /** Each setting with the result of its check for export ([CMotionSyncSettingSource.checkConsistency]). */
    val consistencyInfoSetForSDK: Set<MotionSyncConsistencyResult>
        get() = _sources.mapTo(LinkedHashSet()) { MotionSyncConsistencyResult(it, it.checkConsistency()) }

    /**
     * Puts [source] in place of the setting with the same id, or adds it when there is none.
     *
     * @return the setting now in the set
     */
    fun addOrUpdateItem(source: CMotionSyncSettingSource): CMotionSyncSettingSource {
        // Ids are compared by idString. A match is replaced in place, so the order is kept.
        val index = _sources.indexOfFirst { it.id.idString == source.id.idString }
        if (index >= 0) _sources[index] = source else _sources.add(source)
        // Returns the argument, never the setting it replaced.
        return source
    }

    /** Removes the settings whose id is one of [sourceIds]. */
    fun deleteItem(sourceIds: List<String>) {
        // Ids not in the set are ignored; an empty list removes nothing.
        _sources.removeAll { it.id.idString in sourceIds }
    }

    fun removeAll() {
        _sources.clear()
    }

    /** Adds [source]; an id already in use is replaced by a free one made from it. */
    fun loadItem(source: CMotionSyncSettingSource) {
        // The registry is built only on a clash. It holds every id in use, so the new id differs
        // from all of them.
        if (_sources.any { it.id.idString == source.id.idString }) {
            val registry = DefaultIdRegistry()
            _sources.forEach { registry.addExistingId(it.id) }
            // The id of [source] itself is changed.
            source.id = registry.createFreeId(source.id)
        }
        _sources.add(source)
    }

    /** Marks the model's document as changed. */
    fun updateLastModifiedState() {
        // Without a model, or when the model has no document, nothing happens.
        modelSource?.document?.updateLastModifiedTime()
    }

    /**
     * Brings the settings in line with the model.
     *
     * @param shouldCorrectSyncParameters give every mapped parameter the range it has in the model
     *  now, and keep its targets in that range
     * @param shouldCorrectOpenJawThreshold keep the level below which an audio feature does not
     *  move the mouth (its minimum) between 0 and its maximum
     * @return the settings that were changed
     */
    fun correctSetting(shouldCorrectSyncParameters: Boolean, shouldCorrectOpenJawThreshold: Boolean): Set<CMotionSyncSettingSource> {
        val corrected = LinkedHashSet<CMotionSyncSettingSource>()
        // Without a model the map is empty, so every mapped parameter is skipped and no range is
        // changed.
        val parameters = modelSource?.allParameters?.associateBy { it.id.idString }.orEmpty()
        for (source in _sources) {
            val mapping = source.mapping
            if (shouldCorrectSyncParameters) {
                for (param in mapping.cubismParameters) {
                    // Mapped parameters that the model does not have are left as they are.
                    val model = parameters[param.parameterId] ?: continue
                    // A range that already matches does not count as a change.
                    if (param.min == model.minValue && param.max == model.maxValue) continue
                    param.min = model.minValue
                    param.max = model.maxValue
                    for (item in mapping.mappingMap.values) {
                        // Only shape details are clamped. A detail that is out of range is
                        // replaced by a new one, not changed in place.
                        val detail = item.details[param.parameterId] as? ShapeMappingDetail ?: continue
                        val target = detail.getTarget()
                        // For example, with the range -1..1 a target of 1.5 becomes 1 and -3
                        // becomes -1.
                        if (target < param.min || target > param.max) {
                            item.details[param.parameterId] = ShapeMappingDetail(
                                detail.audioId, target.coerceIn(param.min, param.max)
                            )
                        }
                    }
                    // The setting counts as changed even when no target needed clamping, because
                    // its range did change.
                    corrected.add(source)
                }
            }
            if (shouldCorrectOpenJawThreshold) {
                for (audio in mapping.audioParameters) {
                    // Audio features that lack a max or a min are skipped.
                    val max = audio.max ?: continue
                    val min = audio.min ?: continue
                    // maxOf keeps the bounds ordered for coerceIn, which throws when the upper
                    // bound is below the lower. For example, min -0.2 with max 1 gives 0, min 1.5
                    // with max 1 gives 1, and any min with max -0.5 gives 0.
                    val fixed = min.coerceIn(0f, maxOf(max, 0f))
                    if (fixed != min) {
                        audio.min = fixed
                        corrected.add(source)
                    }
                }
            }
        }
        return corrected
    }

    override fun deepCopy(param: CopyParam): CMotionSyncSettingSourceSet =
        CMotionSyncSettingSourceSet().also {
            // reinit does not copy modelSource, so it is set here; the copy refers to the same
            // model.
            it.modelSource = modelSource
            it.reinit(this, param)
        }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CMotionSyncSettingSourceSet) throw IllegalStateException("reinit type mismatch : $source")
        // The copies are made before clearing, so reinit from this same set keeps its contents.
        val copied = source._sources.map { it.deepCopy(param) }
        _sources.clear()
        _sources.addAll(copied)
    }
}
