/*
 * Keeps one working physics preset built from a built-in XML file and an optional custom file,
 * plus a copy of the built-in preset for restoring groups. loadPresets must run first: it sets
 * presetUrl and presetFile, clears the working preset, merges the built-in one, then replaces it
 * with the custom file when that file exists. Later calls merge more files into the working
 * preset, save it as XML, or merge the built-in input and physics-model groups back in.
 */
package com.telvifen.cubism.appCtrlImpl.ui.physicsPreset

import com.telvifen.type.CollectionUtil
import com.telvifen.util.FileUtils
import com.telvifen.util.XmlUtil
import com.telvifen.util.log.AppLogger
import org.jdom.Document
import java.io.BufferedInputStream
import java.io.File
import java.net.URL

class PhysicsPresetManager() {

    lateinit var presetUrl: URL
    lateinit var presetFile: File

    private val preset = CPhysicsPreset()
    /**
     * Replaced by the built-in file's contents on a successful read; otherwise it keeps the value
     * from createDefault.
     */
    private var defaultPreset = CPhysicsPreset.createDefault()


    fun getPreset(): CPhysicsPreset {
        return preset
    }

    fun loadPresets(builtInUrl: URL, workFile: File): Boolean {
        presetUrl = builtInUrl
        presetFile = workFile

        preset.clearPhysicsPreset()
        try {
            // デフォルトプリセットファイル読み込み.
            defaultPreset = readPreset(builtInUrl) ?: return false
            preset.mergePhysicsPreset(defaultPreset)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        try {
            // カスタムプリセットファイル読み込み.
            if (workFile.exists()) {
                // An unreadable custom file returns false but keeps the built-in presets already
                // merged.
                val customPresets = readPreset(FileUtils.toUrl(workFile)) ?: return false
                // カスタムプリセットで置き換えるため、マージの前にクリア.
                preset.clearPhysicsPreset()
                preset.mergePhysicsPreset(customPresets)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return true
    }

    fun mergePresetFile(file: File): Boolean {
        val loadedPreset = readPreset(FileUtils.toUrl(file))
        if (loadedPreset != null) {
            preset.mergePhysicsPreset(loadedPreset)
            return true
        }
        return false
    }

    fun savePresetFile(file: File) {
        val document = Document()
        document.rootElement = preset.buildElement()
        XmlUtil.writeDocument(file, document)
    }

    fun mergeInputGroup() {
        CollectionUtil.merge(preset.inputGroup, defaultPreset.inputGroup)
    }

    fun mergePhysicsModelGroup() {
        CollectionUtil.merge(preset.physicsModelGroup, defaultPreset.physicsModelGroup)
    }

    /**
     * Returns null for a null URL or for any exception while reading or parsing; the root-tag
     * assert is checked only when JVM assertions are enabled.
     */
    private fun readPreset(url: URL?): CPhysicsPreset? {
        try {
            if (url == null) {
                AppLogger.warn("physics preset file not found : $url")
                return null
            }
            val inputStream = BufferedInputStream(url.openStream())
            val document = XmlUtil.parseStream(inputStream)
            inputStream.close()

            val preset = CPhysicsPreset()
            assert(document.rootElement.name == PresetXmlNames.physicsTag)
            preset.parsePreset(document.rootElement)

            return preset
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }

    }
}
