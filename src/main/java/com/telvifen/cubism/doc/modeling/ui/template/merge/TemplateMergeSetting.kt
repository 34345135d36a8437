/*
 * Holds the user's choices for merging a template into a model and keeps one cached instance in
 * the companion. getInstance loads it lazily from UUConfig on its first call, and uses built-in
 * defaults for any key that is absent. saveInstance replaces the cached value and then writes
 * every field back under the same keys that loading reads.
 */
package com.telvifen.cubism.doc.modeling.ui.template.merge

import com.telvifen.cubism.doc.model.CLabelColor
import com.telvifen.cubism.doc.model.CLabelColorType
import com.telvifen.util.UUConfig

/**
 * テンプレートマージ設定クラス
 */
data class TemplateMergeSetting(
        val parameterIdMergeType: TemplateIdMergeType,
        val physicsSettingsSourceNameMergeType: NameConflictAction,
        val motionSyncSettingSourceNameMergeType: NameConflictAction,
        val parameterGroupLabelColorMergeSetting: LabelColorMerge,
        val partLabelColorMergeSetting: LabelColorMerge,
        val deformerLabelColorMergeSetting: LabelColorMerge,
        val artMeshLabelColorMergeSetting: LabelColorMerge
) {

    // 設定が存在しない場合に使用するデフォルト値定義
    companion object {
        /**
         * Stays null until the first getInstance or saveInstance call.
         */
        private var instance: TemplateMergeSetting? = null
        private val defaultParameterIdMergeType = TemplateIdMergeType.OVERWRITE
        private val defaultNameMergeType = NameConflictAction.SKIP
        private val defaultLabelColorSourceType = LabelColorMergeType.USE_SPECIFIED
        /**
         * One CLabelColor object is shared by all three gray defaults, so changing it would change
         * the parameter group, part and deformer defaults together.
         */
        private val grayLabelColor = CLabelColor().apply { setLabelType(CLabelColorType.GRAY) }
        private val grayDefaultSetting = LabelColorMerge(defaultLabelColorSourceType, grayLabelColor)
        /**
         * Art meshes default to blue, while the other three label targets default to gray; all
         * four use USE_SPECIFIED as their source type.
         */
        private val blueDefaultSetting = LabelColorMerge(defaultLabelColorSourceType, CLabelColor().apply {
            setLabelType(CLabelColorType.BLUE)
        })

        /**
         * Loads only once. Later calls return the cached object, so UUConfig changes made after
         * the first call are not seen unless saveInstance replaces the cache.
         */
        fun getInstance(): TemplateMergeSetting {
            if (null == instance) {
                instance = loadSettings()
            }

            return instance!!
        }

        fun saveInstance(setting: TemplateMergeSetting) {
            // The cache must be set before saveSettings runs, because saveSettings reads every
            // value back through getInstance.
            instance = setting
            saveSettings()
        }

        /**
         * Each plain field is cast to a nullable type, so a missing key gives null and the default
         * is used. A stored value of another type makes the cast throw ClassCastException.
         */
        private fun loadSettings(): TemplateMergeSetting =
                TemplateMergeSetting(UUConfig["TemplateMergeSetting.parameterIdMergeType"] as TemplateIdMergeType? ?: defaultParameterIdMergeType,
                        UUConfig["TemplateMergeSetting.physicsSettingsSourceNameMergeType"] as NameConflictAction? ?: defaultNameMergeType,
                        UUConfig["TemplateMergeSetting.motionSyncSettingSourceNameMergeType"] as NameConflictAction? ?: defaultNameMergeType,
                        LabelColorMerge.load("TemplateMergeSetting.parameterGroupLabelColorMergeSetting", grayDefaultSetting),
                        LabelColorMerge.load("TemplateMergeSetting.partLabelColorMergeSetting", grayDefaultSetting),
                        LabelColorMerge.load("TemplateMergeSetting.deformerLabelColorMergeSetting", grayDefaultSetting),
                        LabelColorMerge.load("TemplateMergeSetting.artMeshLabelColorMergeSetting", blueDefaultSetting))

        /**
         * Uses the same keys that loadSettings reads, so a saved setting loads back unchanged.
         * getInstance does not reload here because saveInstance has already set the cache.
         */
        private fun saveSettings() {
            UUConfig["TemplateMergeSetting.parameterIdMergeType"] = getInstance().parameterIdMergeType
            UUConfig["TemplateMergeSetting.physicsSettingsSourceNameMergeType"] = getInstance().physicsSettingsSourceNameMergeType
            UUConfig["TemplateMergeSetting.motionSyncSettingSourceNameMergeType"] = getInstance().motionSyncSettingSourceNameMergeType
            LabelColorMerge.save("TemplateMergeSetting.parameterGroupLabelColorMergeSetting", getInstance().parameterGroupLabelColorMergeSetting)
            LabelColorMerge.save("TemplateMergeSetting.partLabelColorMergeSetting", getInstance().partLabelColorMergeSetting)
            LabelColorMerge.save("TemplateMergeSetting.deformerLabelColorMergeSetting", getInstance().deformerLabelColorMergeSetting)
            LabelColorMerge.save("TemplateMergeSetting.artMeshLabelColorMergeSetting", getInstance().artMeshLabelColorMergeSetting)
        }
    }
}
