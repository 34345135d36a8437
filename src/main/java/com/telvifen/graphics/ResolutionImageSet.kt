package com.telvifen.graphics

import com.telvifen.serialize.NotSerializableClass
import com.telvifen.util.log.AppLogger
import java.net.URL
import kotlin.math.roundToInt
import res.Core_Res
import app.text.Messages

/**
 * Resolution-specific image file set (HiDPI support)
 *
 * Looks up {name}.scale-100{ext} ... {name}.scale-200{ext}.
 * The path without suffix is used as the 100% image when no .scale-100 file exists.
 *
 * @param pathWithoutScaleSuffix Path to image (without .scale-* suffix)
 * @param isRequestAllResolution If true, missing sub resolution files are logged
 */
@NotSerializableClass
class ResolutionImageSet {

    /**
     * Resolution-specific image list (scale factor, URL)
     */
    val resolutions: MutableList<Pair<Float, URL>> = mutableListOf()

    /**
     * Add resolution-specific image file
     */
    private fun addResolution(scale: Float, path: URL) {
        resolutions.add(Pair(scale, path))
    }

    /**
     * The constructor throws IllegalStateException when no 100% image can be found. A missing 125%
     * to 200% file only drops that entry.
     */
    constructor(pathWithoutScaleSuffix: String, isRequestAllResolution: Boolean = true) {
        // Separate extension (or use empty string if none)
        val extensionIndex = pathWithoutScaleSuffix.lastIndexOf('.')
        // Only the last dot is treated as the extension start. For "icon.png", baseWithoutExt is
        // "icon" and the 100% lookup is "icon.scale-100.png". A dot inside a folder name would
        // also be taken as the extension start.
        val extension = if (extensionIndex >= 0) pathWithoutScaleSuffix.substring(extensionIndex) else ""
        val baseWithoutExt = if (extensionIndex >= 0) pathWithoutScaleSuffix.substring(0, extensionIndex) else pathWithoutScaleSuffix

        // Path without suffix (fallback for the 100% resolution)
        val fallbackImage = Core_Res.getResourceOrNull(pathWithoutScaleSuffix)

        // Add 100% resolution to list (get 100% scale from SCALE_SUFFIXES)
        val baseScaleImage = Core_Res.getResourceOrNull(baseWithoutExt + SCALE_SUFFIXES[0].second + extension)

        // The explicit .scale-100 file takes priority over the unsuffixed path, and only one 100%
        // entry is ever added, so resolutions always begins with scale 1.0.
        if (baseScaleImage != null) {
            addResolution(SCALE_SUFFIXES[0].first, baseScaleImage)
        } else if (fallbackImage != null) {
            addResolution(SCALE_SUFFIXES[0].first, fallbackImage)
        } else {
            // If required 100% resolution not found, error
            val errorMes = Messages.identity("base resolution image file not found : $pathWithoutScaleSuffix")
            AppLogger.error(errorMes)
            throw IllegalStateException(errorMes)
        }

        // Add 125%~ resolutions to list (starting after 100%)
        for (i in 1 until SCALE_SUFFIXES.size) {
            val (scale, suffix) = SCALE_SUFFIXES[i]
            val resolutionPath = "$baseWithoutExt$suffix$extension"
            val resolutionImage = Core_Res.getResourceOrNull(resolutionPath)
            if (resolutionImage != null) {
                addResolution(scale, resolutionImage)
            } else {
                // Missing sub resolution: log only when all resolutions are requested
                if (isRequestAllResolution) {
                    // The scale is shown as a rounded percent, for example 1.75 becomes x175.
                    val errorMes = "drop sub resolution file : x${(scale * 100).roundToInt()} : $resolutionPath"
                    AppLogger.error(Messages.identity(errorMes))
                }
            }
        }
    }

    companion object {
        /**
         * Scale factors and file name suffixes (100%+ only)
         * Format: .scale-<percent> (e.g., .scale-100, .scale-200)
         */
        val SCALE_SUFFIXES = listOf(
            Pair(1.0f, ".scale-100"),
            Pair(1.25f, ".scale-125"),
            Pair(1.5f, ".scale-150"),
            Pair(1.75f, ".scale-175"),
            Pair(2.0f, ".scale-200")
        )
    }
}
