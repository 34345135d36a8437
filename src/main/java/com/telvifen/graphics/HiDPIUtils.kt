package com.telvifen.graphics

import com.formdev.flatlaf.util.UIScale
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CIcon
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.ImageFilter
import kotlin.math.abs

/**
 * HiDPI Utility class
 */
object HiDPIUtils {
    val instance get() = this

    /**
     * Check if the system scale factor is one of the scales in ResolutionImageSet.SCALE_SUFFIXES
     * (100%, 125%, 150%, 175%, 200%)
     *
     * Used by the AUTO stretch filter mode to choose Nearest-Neighbor scaling.
     */
    fun isSystemScaled(graphics: Graphics): Boolean {
        // Anything that is not a Graphics2D has no readable scale, so it counts as unscaled and
        // AUTO mode falls back to Bilinear.
        val g2d = graphics as? Graphics2D ?: return false
        // The comparison uses a tolerance rather than == because the factor is a double and the
        // listed scales are floats, so 1.25 must match within 0.0001.
        val systemScale = UIScale.getSystemScaleFactor(g2d)
        // Check if valid scale from ResolutionImageSet.SCALE_SUFFIXES
        return ResolutionImageSet.SCALE_SUFFIXES.any { (scale, _) -> abs(systemScale - scale) < 0.0001 }
    }

    /**
     * Create a multi-resolution image holding all images of the resolution set
     *
     * @param resolutionSet Resolution image set
     * @param disposable Whether internal images can be disposed
     * @return MultiResImage
     */
    fun createMultiResImage(resolutionSet: ResolutionImageSet, disposable: Boolean = true): MultiResImage {
        // createMultiResImage, createIcon and createFilteredIcon all build the image the same way
        // and differ only in the wrapper and the optional filter.
        val multiRes = MultiResolutionImage(disposable)
        multiRes.addImages(resolutionSet)
        return MultiResImage(multiRes)
    }

    /**
     * Create an icon from a multi-resolution image
     *
     * @param resolutionSet Resolution image set
     * @param disposable Whether internal images can be disposed (default true)
     * @return Icon wrapping the multi-resolution image
     */
    fun createIcon(resolutionSet: ResolutionImageSet, disposable: Boolean = true): CIcon {
        val multiRes = MultiResolutionImage(disposable)
        multiRes.addImages(resolutionSet)
        return CIcon(multiRes)
    }

    /**
     * Create an icon from a filtered multi-resolution image
     *
     * @param resolutionSet Resolution image set
     * @param filter ImageFilter applied to the images
     * @param disposable Whether internal images can be disposed
     * @return Icon wrapping the filtered multi-resolution image
     */
    fun createFilteredIcon(resolutionSet: ResolutionImageSet, filter: java.awt.image.ImageFilter, disposable: Boolean = true): CIcon {
        val multiRes = MultiResolutionImage(disposable, filter)
        multiRes.addImages(resolutionSet)
        return CIcon(multiRes)
    }

    /** Prepares [g] for drawing at the scale of its screen: the rendering hints that suit it. */
    fun applyScale(g: Graphics?) = applyRenderingHints(g)

    /**
     * Apply rendering hints
     *
     * @param g Graphics object
     * @param antiAlias true = ANTIALIAS_ON, false = OFF, null = RenderHintSettings default
     * @param textAntialias true = TEXT_ANTIALIAS_ON, false = OFF, null = RenderHintSettings default
     * @param stretchFilter true = Bilinear, false = Nearest-Neighbor, null = RenderHintSettings default
     */
    fun applyRenderingHints(
        g: Graphics?,
        antiAlias: Boolean? = null,
        textAntialias: Boolean? = null,
        stretchFilter: Boolean? = null
    ) {
        // A null Graphics or one that is not a Graphics2D leaves the hints unchanged without
        // raising an error.
        val g2 = g as? Graphics2D ?: return

        // Defaults are resolved before any hint is applied
        val defaultAntialias = RenderHintSettings.getAntialiasingHint()
        val defaultTextAntialias = RenderHintSettings.getTextAntialiasingHint()
        // The interpolation default depends on the Graphics passed in, because AUTO mode checks
        // the system scale of that target.
        val defaultInterpolation = RenderHintSettings.getInterpolationHint(g2)

        g2.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            when (antiAlias) {
                true -> RenderingHints.VALUE_ANTIALIAS_ON
                false -> RenderingHints.VALUE_ANTIALIAS_OFF
                null -> defaultAntialias
            }
        )
        g2.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            when (textAntialias) {
                true -> RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                false -> RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
                null -> defaultTextAntialias
            }
        )
        g2.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            when (stretchFilter) {
                true -> RenderingHints.VALUE_INTERPOLATION_BILINEAR
                false -> RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                null -> defaultInterpolation
            }
        )
        // Alpha interpolation and rendering quality are reset to their defaults on every call, so
        // any earlier setting on this Graphics is overwritten.
        g2.setRenderingHint(
            RenderingHints.KEY_ALPHA_INTERPOLATION,
            RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT
        )
        g2.setRenderingHint(
            RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_DEFAULT
        )
    }

    /**
     * Default rendering hint settings
     */
    object RenderHintSettings {

        /**
         * Antialiasing (default: ON)
         */
        var antialias: Boolean = true

        /**
         * Text antialiasing (default: ON)
         */
        var textAntialias: Boolean = true

        /**
         * Image stretch/compress filter mode
         * Default: AUTO
         */
        var stretchFilterMode: StretchFilterMode = StretchFilterMode.getDefault()

        /**
         * Antialiasing rendering hint
         */
        fun getAntialiasingHint(): Any {
            return if (antialias) RenderingHints.VALUE_ANTIALIAS_ON else RenderingHints.VALUE_ANTIALIAS_OFF
        }

        /**
         * Text antialiasing rendering hint
         */
        fun getTextAntialiasingHint(): Any {
            return if (textAntialias) RenderingHints.VALUE_TEXT_ANTIALIAS_ON else RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
        }

        /**
         * Interpolation hint
         *
         * In AUTO mode, Nearest-Neighbor is used when the system scale is one of the listed scales
         *
         * @param g Graphics
         * @return "KEY_INTERPOLATION" value
         */
        fun getInterpolationHint(g: Graphics): Any {
            return when (stretchFilterMode) {
                StretchFilterMode.NEAREST -> RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                StretchFilterMode.BILINEAR -> RenderingHints.VALUE_INTERPOLATION_BILINEAR
                StretchFilterMode.AUTO -> {
                    // At 125% and 150% the images already match their scale set, so sharp
                    // Nearest-Neighbor sampling is chosen; any other scale gets Bilinear
                    // smoothing.
                    if (HiDPIUtils.isSystemScaled(g)) {
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                    } else {
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR
                    }
                }
            }
        }
    }

    /**
     * Image stretch/compress filter mode
     */
    @SerializableClass
    enum class StretchFilterMode {
        /**
         * Nearest-Neighbor (sharp)
         */
        NEAREST,

        /**
         * Bilinear (smooth)
         */
        BILINEAR,

        /**
         * Auto: Nearest-Neighbor when the system scale is a listed scale, Bilinear otherwise
         */
        AUTO;

        companion object {
            /**
             * New settings start in AUTO mode, since stretchFilterMode reads this value when it is
             * first initialized.
             */
            private val DEFAULT: StretchFilterMode = AUTO

            fun getDefault(): StretchFilterMode { return DEFAULT }
        }
    }
}
