/*
 * Holds the options for a multi-GIF animation export and mirrors several of them into UUConfig
 * under "MultiGIFAnimeSetting." keys. The custom setters for range, quality, loop, alpha, error
 * diffusion and color count write each new value to config as soon as it is assigned.
 * isUseParamCtrl is stored only when saveUseParamCtrl is called. Width, height, scale, isEnabled,
 * isOptimized and isUseCache are never stored. The two-argument constructor reads saved values
 * back through the same setters, so loading also writes them again.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiGifAnime

import com.telvifen.util.UUConfig

class MultiGifAnimeSetting {
    var width = 0
    var height = 0
    var scale = 0.0
    /**
     * Stored as its numeric code, 0 for FULL and 1 for WORKSPACE, which findByCode maps back when
     * loading.
     */
    var range = ExportRange.FULL
        set(value) {
            field = value

            // The field is already updated, so a failed config write only prints the error and the
            // in-memory value stays.
            try {
                UUConfig.set("MultiGIFAnimeSetting.rangeNo", field.code)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    var isEnabled = false
    var isHighQuality = true
        set(value) {
            field = value

            try {
                UUConfig.set("MultiGIFAnimeSetting.hiQ", field)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    var isLoop = true
        set(value) {
            field = value

            try {
                UUConfig.set("MultiGIFAnimeSetting.loop", field)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    var isUseAlpha = false
        set(value) {
            field = value

            try {
                UUConfig.set("MultiGIFAnimeSetting.useAlpha", field)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    var isErrorDiffusion = true
        set(value) {
            field = value

            try {
                UUConfig.set("MultiGIFAnimeSetting.errorDiffusion", field)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    var isOptimized = false
    var isUseCache = true
    var colorNum = 256
        set(value) {
            field = value

            try {
                UUConfig.set("MultiGIFAnimeSetting.colorNum", field)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    var isUseParamCtrl = true

    /**
     * isUseParamCtrl has no saving setter, so a change persists only when this is called.
     */
    fun saveUseParamCtrl() {
        try {
            UUConfig.set("MultiGIFAnimeSetting.useParamCtrl", isUseParamCtrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads nothing from config and keeps every declared default, so isUseCache stays true here
     * but is false after the other constructor.
     */
    constructor() {}

    constructor(width: Int, height: Int) {
        this.width = width
        this.height = height
        isEnabled = false
        isOptimized = false
        isUseCache = false

        // A single try covers all reads, so a failing read or cast stops there: earlier fields
        // keep the loaded values and later ones keep their defaults.
        try {
            val rangeNo = UUConfig.get("MultiGIFAnimeSetting.rangeNo", ExportRange.FULL.code) as Int
            // A stored code with no matching entry, such as 5, gives null and falls back to FULL.
            range = ExportRange.findByCode(rangeNo) ?: ExportRange.FULL
            isHighQuality = UUConfig.get("MultiGIFAnimeSetting.hiQ", true) as Boolean
            isLoop = UUConfig.get("MultiGIFAnimeSetting.loop", true) as Boolean
            isUseAlpha = UUConfig.get("MultiGIFAnimeSetting.useAlpha", false) as Boolean
            isErrorDiffusion = UUConfig.get("MultiGIFAnimeSetting.errorDiffusion", true) as Boolean
            colorNum = UUConfig.get("MultiGIFAnimeSetting.colorNum", 256) as Int
            isUseParamCtrl = UUConfig.get("MultiGIFAnimeSetting.useParamCtrl", true) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {}

    enum class ExportRange(val code: Int) {
        FULL(0),
        WORKSPACE(1);

        companion object {
            /**
             * Returns null when no entry has the given code.
             */
            fun findByCode(code: Int): ExportRange? {
                return values().firstOrNull { `val` -> `val`.code == code }
            }
        }
    }
}
