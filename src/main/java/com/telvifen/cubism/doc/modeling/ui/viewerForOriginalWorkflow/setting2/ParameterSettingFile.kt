/*
 * Decodes a JSON file under a model directory into a list of TrackingDataLine entries stored under
 * the ParameterSetting key. The loader throws FileNotFoundException when the file is absent and
 * closes its stream after decoding.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2

import com.telvifen.cubism.doc.modeling.ui.viewer.trackCursor.TrackingDataLine

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

import kotlin.jvm.JvmField

import net.arnx.jsonic.JSON
import net.arnx.jsonic.JSONHint

class ParameterSettingFile {
    @JSONHint(name = "ParameterSetting", ordinal = 10)
    @JvmField
    var parameterSettings: List<TrackingDataLine>? = null

    companion object ParameterSettingFileLoader {
        fun load(modelName: File, fileName: String): ParameterSettingFile? {
            val file = File(modelName, fileName)
            if (!file.exists()) {
                throw FileNotFoundException()
            }

            return BufferedInputStream(FileInputStream(file)).use { inData ->
                JSON.decode(inData, ParameterSettingFile::class.java)
            }
        }
    }
}
