/*
 * Reads a parameter setting file through `ParameterSettingFile.load` and keeps its parameter
 * settings as tracking lines. The constructor is private, so `load` is the only way to create an
 * instance. It returns null when the underlying load returns null, and a null settings list
 * becomes an empty one.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.settings

import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.TrackingDataLine
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2.ParameterSettingFile
import java.io.File

/**
 * カーソル追従の設定ファイル: パラメータごとに、カーソルのどの軸にどれだけ追従させるか。
 */
class Ctc3Setting private constructor(val entries: List<TrackingDataLine>) {
    companion object {
        /**
         * [folder] の [fileName] を読む。
         *
         * @throws java.io.FileNotFoundException ファイルが無いとき
         */
        fun load(folder: File, fileName: String): Ctc3Setting? =
            ParameterSettingFile.load(folder, fileName)?.let { Ctc3Setting(it.parameterSettings.orEmpty()) }
    }
}
