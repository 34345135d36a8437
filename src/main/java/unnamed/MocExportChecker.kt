/*
 * Gathers one translated warning for each feature a model uses that the chosen moc export format
 * cannot hold, then joins those warnings into a single message. collectExportWarnings maps the
 * format to a target version through toTargetVersion and runs a fixed series of checks. Each check
 * needs two things: the version must lack support, and the source must contain the feature.
 * Results go into a new ListHolder, whose items formatWarnings wraps with translated header and
 * footer text. The object keeps no state between calls.
 */
package unnamed

import com.telvifen.cubism.CETargetVersion.Version as TargetVersion
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.alias.CAliasSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPath
import com.telvifen.cubism.doc.model.exporter.CMocExportFormat
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.model.parts.CPartSource
import app.text.Messages

/**
 * moc書き出し時の非サポート設定チェック
 */
object MocExportChecker {
    /**
     * 書き出し形式で非サポートの設定を警告として集める
     */
    fun collectExportWarnings(source: CModelSource, format: CMocExportFormat): ListHolder {
        // A new holder is made for each call, so no warnings carry over between exports; its items
        // stay empty when every check passes.
        val warnings = ListHolder()

        // Every check below tests this one version, so the format is mapped once up front.
        val targetVersion: TargetVersion = toTargetVersion(format)
        // サポートバージョンと対象モデル版を比較
        if (!CWarpDeformerSource.isQuadTransformSupported(targetVersion) && source.containQuadTransformObject()) {
            // クアッドオブジェクトがあるが、非サポート
            val contents = Messages.translate("CUB3-2489")
            warnings.items.add(contents)
        }
        if (!CArtPath.isArtPathSupported(targetVersion) && source.containArtPath()) {
            // 線オブジェクトがあるが、非サポート
            val contents = Messages.translate("CUB3-2248")
            warnings.items.add(contents)
        }
        if (!ACDrawableSource.isInvertClippingSupported(targetVersion) && source.containInvertClippingObject()) {
            // クリッピング反転オブジェクトがあるが、非サポート
            val contents = Messages.translate("CUB3-2490")
            warnings.items.add(contents)
        }
        // These two checks are joined by else-if. If base morph targets are unsupported and
        // present, only that warning is added and the enhancement check is skipped. If the model
        // has no morph targets, or the version supports them, the enhancement check still runs.
        if (!ACParameterControllableSource.isMorphTargetSupported(targetVersion) && source.containMorphTarget()) {
            // モーフターゲットがあるが、非サポート
            val contents = Messages.translate("CUB3-3124")
            warnings.items.add(contents)
        } else if (!ACParameterControllableSource.isMorphTargetEnhancementSupported(targetVersion) && source.containMorphTargetEnhancement()) {
            // モーフターゲット拡張があるが、非サポート
            val contents = MorphTargetUtils.morphTargetEnhancementWarning()
            // This text comes from MorphTargetUtils rather than from a message key.
            warnings.items.add(contents)
        }
        if (!ACParameterControllableSource.isMultiplyColorSupported(targetVersion) && source.containMultiplyColor()) {
            // 乗算色があるが、非サポート
            val contents = Messages.translate("CUB3-3125")
            warnings.items.add(contents)
        }
        if (!ACParameterControllableSource.isScreenColorSupported(targetVersion) && source.containScreenColor()) {
            // スクリーン色があるが、非サポート
            val contents = Messages.translate("CUB3-3126")
            warnings.items.add(contents)
        }
        if (!CModel.isMotionSyncSupported(targetVersion) && source.containMotionSyncSetting()) {
            // モーション同期設定があるが、非サポート
            val contents = Messages.translate("CUB3-3467")
            warnings.items.add(contents)
        }
        if (!ACDrawableSource.isAdvancedBlendSupported(targetVersion) && source.containAdvancedBlend()) {
            // 高度なブレンドがあるが、非サポート
            val contents = Messages.translate("CUB3-2075")
            warnings.items.add(contents)
        }
        if (!CPartSource.isOffscreenRenderingSupported(targetVersion) && source.containOffscreenRendering()) {
            // オフスクリーンレンダリングがあるが、非サポート
            val contents = Messages.translate("CUB3-4195")
            warnings.items.add(contents)
        }
        if (!CAliasSource.isAliasSupported(targetVersion) && source.containAlias()) {
            // エイリアスがあるが、非サポート
            val contents = Messages.translate("CUB3-4194")
            warnings.items.add(contents)
        }

        // Items keep the order of the checks above, and formatWarnings lists them in that order.
        return warnings
    }

    /**
     * Builds a header line, one prefixed line per warning, a blank line, then two closing texts
     * with no final newline. That makes n + 4 lines for n warnings, so two warnings give six lines
     * and none gives four.
     */
    fun formatWarnings(warnings: ListHolder): String {
        // メッセージ組み立て
        var warningMessage = ""
        warningMessage += Messages.translate("CUB3-2491")
        // 改行
        warningMessage += "\n"
        for (msg in warnings.items) {
            warningMessage += Messages.translate("IMAG-0028") + msg
            warningMessage += "\n"
        }

        warningMessage += "\n"
        warningMessage += Messages.translate("CUB3-2492")
        warningMessage += "\n"
        warningMessage += Messages.translate("CUB3-2285")
        return warningMessage
    }

    /**
     * exporterからCubismEditorのバージョンに変換
     */
    private fun toTargetVersion(format: CMocExportFormat): TargetVersion {
        // There is no else branch, so this when must cover every CMocExportFormat constant; a new
        // constant will not compile here until it is given a target version.
        return when (format) {
            CMocExportFormat.V3_00_00 -> TargetVersion.CUBISM_3_0
            CMocExportFormat.V3_03_00 -> TargetVersion.CUBISM_3_3
            CMocExportFormat.V4_00_00 -> TargetVersion.CUBISM_4_0
            CMocExportFormat.V4_02_00 -> TargetVersion.CUBISM_4_2
            CMocExportFormat.V5_00_00 -> TargetVersion.CUBISM_5_0
            CMocExportFormat.V5_03_00 -> TargetVersion.CUBISM_5_3
        }
    }
}
