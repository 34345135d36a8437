/*
 * Holds a serializable, versioned list of named mesh generation settings, and supplies three
 * built-in presets whose names are looked up by message key. Each Setting shows its name when
 * turned into a string.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator.ui

import app.text.Messages
import com.telvifen.cubism.doc.model.extension.meshGenerator.MeshGenerateSetting
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

@SerializableClass
class MeshGeneratePreset {
    @Serialize
    var meshGeneratePresetVersion: Int? = null
    @Serialize
    val list = ArrayList<Setting>()

    @SerializableClass
    class Setting(
        @Serialize
        private val name: String = "",
        @Serialize
        val setting: MeshGenerateSetting? = null
    ) {
        // Returning the name makes any toString-based display show the preset's label rather than
        // its settings.
        override fun toString(): String {
            return name
        }
    }

    companion object {
        @JvmField
        val MESH_GENERATE_PRESET_VERSION_LATEST = 1
        /**
         * These names are translated once, when the companion object is first initialized, so they
         * stay in the language active at that moment.
         */
        val PRESET_BIG_OBJECT = Setting(
            Messages.instance.translate("CUB3-1256"),
            MeshGenerateSetting.bigObjectSetting
        )

        val PRESET_MIDDLE_OBJECT = Setting(
            Messages.instance.translate("CUB3-1289"),
            MeshGenerateSetting.middleObjectSetting
        )

        val PRESET_SMALL_OBJECT = Setting(
            Messages.instance.translate("CUB3-1257"),
            MeshGenerateSetting.smallObjectSetting
        )
    }
}
