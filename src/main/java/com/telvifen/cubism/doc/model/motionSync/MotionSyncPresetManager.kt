package com.telvifen.cubism.doc.model.motionSync

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.id.MotionSyncPresetId
import com.telvifen.cubism.doc.model.id.StandardParameterIds2
import com.telvifen.cubism.doc.model.motionSync.data.ShapeMappingDetail
import com.telvifen.cubism.doc.model.motionSync.data.SyncCubismParam
import com.telvifen.serialize.UUSerialize
import com.telvifen.type.CArrayList
import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger
import java.io.File

/**
 * The motion-sync presets: the built-in ones, which cannot be changed, and the user's, which are
 * kept in a file in the data directory ([saveToFile], [userPresets]).
 */
class MotionSyncPresetManager(defaultPresets: List<MotionSyncPreset>, userPresets: List<MotionSyncPreset>) : ICopyable {

    /**
     * The built-in presets. No method here adds to or removes from this list, and [saveToFile]
     * never writes it.
     */
    private val defaults = CArrayList(defaultPresets)
    private val users = CArrayList(userPresets)

    /**
     * Rebuilt on every call, so lookups see user presets added since. Built-in presets come first,
     * so a lookup by id finds a built-in one before a user preset with the same id.
     */
    private val allPresets: List<MotionSyncPreset>
        get() = defaults + users

    /** The presets of [type], built-in ones first. */
    fun getPresetListByType(type: SyncType): List<MotionSyncPreset> = allPresets.filter { it.mapping.syncType == type }

    /**
     * [addPreset] checks ids only, so two presets can share a name.
     */
    fun getExistedPresetNames(): MutableList<String> = allPresets.mapTo(ArrayList()) { it.name }

    fun getExistedPresetIDs(): MutableList<String> = allPresets.mapTo(ArrayList()) { it.id.idString }

    fun getPresetById(id: String): MotionSyncPreset? = allPresets.firstOrNull { it.id.idString == id }

    /**
     * Adds [preset] to the user presets and saves them.
     *
     * @return the preset added, or null when its id is in use
     */
    fun addPreset(preset: MotionSyncPreset): MotionSyncPreset? {
        // The id is checked against built-in and user presets alike, so a user preset can never
        // take a built-in id. Nothing is saved when the id is rejected.
        if (getPresetById(preset.id.idString) != null) return null
        users.add(preset)
        // The whole user list is written each time. If the save fails, the preset still stays in
        // memory.
        saveToFile()
        return preset
    }

    /** Renames the user preset [id]; built-in presets keep their names. */
    fun renamePreset(id: String, newName: String) {
        // Built-in and unknown ids return here without saving.
        val preset = users.firstOrNull { it.id.idString == id } ?: return
        preset.name = newName
        saveToFile()
    }

    /** Removes the user presets among [ids] (built-in ones stay), and saves when [save]. */
    fun deletePresets(ids: List<String>, save: Boolean) {
        // removeAll is true only when something was removed. Nothing is written when no id matched
        // or when [save] is false, which leaves saving to the caller.
        if (users.removeAll { it.id.idString in ids } && save) saveToFile()
    }

    /** Those of [ids] that name built-in presets. */
    fun filterDefaultIds(ids: List<String>): List<String> = ids.filter { id -> defaults.any { it.id.idString == id } }

    /** Writes the user presets to their file; a failure is logged. */
    fun saveToFile() {
        try {
            val file = presetFile()
            // The data directory may not exist yet. If it cannot be made, the write below fails
            // and is logged.
            file.parentFile?.mkdirs()
            // Only user presets are written. Built-in ones are built in code by [defaultPresets].
            if (!UUSerialize.serializeToFile(file, CArrayList(users))) {
                AppLogger.warn("motion sync presets not saved : $file")
            }
        } catch (e: Exception) {
            AppLogger.error("motion sync presets not saved : ${e.message}")
        }
    }

    /**
     * Built-in preset objects are shared with the copy, since nothing here changes them. User
     * presets are deep-copied, so edits to the copy's presets do not reach this manager.
     */
    override fun deepCopy(param: CopyParam): MotionSyncPresetManager =
        MotionSyncPresetManager(defaults, users.map { it.deepCopy(param) })

    /**
     * Only the user presets are taken from [source]; the built-in ones stay as they are.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is MotionSyncPresetManager) throw IllegalStateException("reinit type mismatch : $source")
        // The copies are made before the clear, so reinit from this same manager does not empty
        // the list.
        val copied = source.users.map { it.deepCopy(param) }
        users.clear()
        users.addAll(copied)
    }

    companion object {
        private const val PRESET_FILE_NAME = "motionsync_presets.xml"

        /** Id (and name) of the built-in CRI preset. */
        private const val DEFAULT_CRI_PRESET = "CRILipSync"

        /** Target of the mouth opening and of the mouth form for each vowel, and at rest. */
        private val DEFAULT_SHAPES = linkedMapOf(
            "A" to (1.0f to 0.0f),
            "I" to (0.3f to 1.0f),
            "U" to (0.4f to -1.0f),
            "E" to (0.6f to 0.5f),
            "O" to (0.8f to -0.8f),
            "Silence" to (0.0f to 0.0f)
        )

        /**
         * The same path is used for reading and writing.
         */
        private fun presetFile() = File(ResourceUtils.getDataDir(), PRESET_FILE_NAME)

        /**
         * The built-in presets: one CRI preset that opens and forms the mouth (the standard mouth
         * parameters) for each vowel.
         */
        fun defaultPresets(): List<MotionSyncPreset> {
            val preset = MotionSyncPreset(MotionSyncPresetId(DEFAULT_CRI_PRESET), DEFAULT_CRI_PRESET)
            val mapping = preset.mapping
            val openId = StandardParameterIds2.mouthOpenY.idString
            val formId = StandardParameterIds2.mouthForm.idString
            // Mouth opening ranges 0..1 and mouth form -1..1. Both use smoothing 30 and no
            // damping.
            mapping.cubismParameters.add(SyncCubismParam(openId, 0f, 1f, 30, 0f))
            mapping.cubismParameters.add(SyncCubismParam(formId, -1f, 1f, 30, 0f))
            // Only audio ids present in both mappingMap and DEFAULT_SHAPES get details. Every
            // other item is left without them.
            for ((audioId, item) in mapping.mappingMap) {
                val (open, form) = DEFAULT_SHAPES[audioId] ?: continue
                item.details[openId] = ShapeMappingDetail(audioId, open)
                item.details[formId] = ShapeMappingDetail(audioId, form)
            }
            return listOf(preset)
        }

        /** The user presets saved by [saveToFile]; none when there is no file or it cannot be read. */
        fun userPresets(): List<MotionSyncPreset> {
            val file = presetFile()
            if (!file.isFile) return emptyList()
            return try {
                (UUSerialize.deserializeFromFile(file) as? List<*>).orEmpty().filterIsInstance<MotionSyncPreset>()
            } catch (e: Exception) {
                AppLogger.error("motion sync presets not read : $file : ${e.message}")
                emptyList()
            }
        }
    }
}
