/*
 * Extension functions that turn raw SDK fields of drawables and offscreen rendering views into
 * viewer-ready values such as blend modes, flag bits, mask text and opacity percentages. The
 * blendMode integer is split into a colour code (low byte) and an alpha code (next byte). Each
 * code is mapped to a composition enum, and the pair is checked by BlendCompatibility. The
 * constantFlag and dynamicFlag bytes are read one bit at a time through isBitSet.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk

import com.telvifen.cubism.doc.model.drawable.AlphaComposition
import com.telvifen.cubism.doc.model.drawable.ColorComposition
import com.telvifen.cubism.doc.model.exporter.AlphaBlendMode
import com.telvifen.cubism.doc.model.exporter.ColorBlendMode
import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.sdk.cubism.core.CubismDrawableView
import com.telvifen.sdk.cubism.core.CubismOffscreenRenderingView
import app.text.Messages

/**
 * Bits are counted from 0 at the least significant bit; the sign extension from toInt only touches
 * bits above 7.
 */
private fun Byte.isBitSet(bit: Int): Boolean = (toInt() and (1 shl bit)) != 0

/**
 * The prefix is added only when the mask is inverted and the text is not blank, so inverted masks
 * 3 and 5 give prefix + "( 3, 5 )", while an inverted empty mask list stays empty.
 */
private fun applyPrefix(invertedModel: Boolean, mask: String): String {
  return if (invertedModel && mask.isNotBlank()) {
    Messages.instance.translate("CUB3-4166") + "( " + mask + " )"
  } else {
    mask
  }
}

// blendMode の下位8ビットはカラー合成モード.
private fun Int.toColorComposition() =
  when (ColorBlendMode.fromCode(this and 0x000000FF)) {
    // Any code that matches none of these branches reaches the else branch and throws
    // IllegalStateException.
    ColorBlendMode.Normal -> ColorComposition.NORMAL
    ColorBlendMode.AddCompatible -> ColorComposition.ADD
    ColorBlendMode.MultiplyCompatible -> ColorComposition.MULTIPLY
    ColorBlendMode.Add -> ColorComposition.ADD_R2_TSL
    ColorBlendMode.AddEmission -> ColorComposition.ADD_R2
    ColorBlendMode.Darken -> ColorComposition.DARKEN
    ColorBlendMode.Multiply -> ColorComposition.MULTIPLY_R2
    ColorBlendMode.ColorBurn -> ColorComposition.COLORBURN_TSL
    ColorBlendMode.LinearBurn -> ColorComposition.LINEARBURN_TSL
    ColorBlendMode.Lighten -> ColorComposition.LIGHTEN
    ColorBlendMode.Screen -> ColorComposition.SCREEN
    ColorBlendMode.ColorDodge -> ColorComposition.COLORDODGE_TSL
    ColorBlendMode.Overlay -> ColorComposition.OVERLAY
    ColorBlendMode.SoftLight -> ColorComposition.SOFTLIGHT
    ColorBlendMode.HardLight -> ColorComposition.HARDLIGHT
    ColorBlendMode.LinearLight -> ColorComposition.LINEARLIGHT_TSL
    ColorBlendMode.Hue -> ColorComposition.HSL_HUE
    ColorBlendMode.Color -> ColorComposition.HSL_COLOR
    else -> throw IllegalStateException("Unexpected value")
  }

// blendMode の8〜15ビットはアルファ合成モード.
private fun Int.toAlphaComposition() =
  when (AlphaBlendMode.fromCode((this and 0x0000FF00) ushr 8)) {
    // Bits 8 to 15 are masked and shifted down, so blendMode 0x0203 selects alpha code 2 here,
    // while code 3 goes to toColorComposition.
    AlphaBlendMode.Over -> AlphaComposition.OVER
    AlphaBlendMode.Atop -> AlphaComposition.ATOP
    AlphaBlendMode.Out -> AlphaComposition.OUT
    AlphaBlendMode.ConjointOver -> AlphaComposition.CONJOINT
    AlphaBlendMode.DisjointOver -> AlphaComposition.DISJOINT
    else -> throw IllegalStateException("Unexpected value")
  }

fun CubismDrawableView.getColorComposition() = blendMode.toColorComposition()

fun CubismDrawableView.getAlphaComposition() = blendMode.toAlphaComposition()

/**
 * A set bit 2 means culling is off, hence the negation.
 */
fun CubismDrawableView.isCullingEnabled() = !constantFlag.isBitSet(2)

fun CubismDrawableView.isInvertedMask() = constantFlag.isBitSet(3)

fun CubismDrawableView.getMaskDescription() =
  applyPrefix(isInvertedMask(), masks.joinToString())

/**
 * Each mask index is replaced by that drawable's id from drawables.ids, and -1 is shown as "-".
 */
fun CubismDrawableView.getMaskDescriptionWithNames() =
  applyPrefix(isInvertedMask(), masks.joinToString { if (it == -1) "-" else drawables.ids[it] })

fun CubismDrawableView.isVisibilityChanged() = dynamicFlag.isBitSet(0)

fun CubismDrawableView.isOpacityChanged() = dynamicFlag.isBitSet(2)

fun CubismDrawableView.isRenderOrderChanged() = dynamicFlag.isBitSet(4)

fun CubismDrawableView.isVertexPositionsChanged() = dynamicFlag.isBitSet(5)

/**
 * Adding 0.5 before truncating rounds non-negative values half up: opacity 0.456 gives 46.1, then
 * 46, printed as "46%".
 */
fun CubismDrawableView.formatOpacityPercent() = "%d%%".format((opacity * 100.0f + 0.5f).toInt())

/**
 * Decoding throws before the check if either blend code is unknown.
 */
fun CubismDrawableView.isBlendSupported() =
  BlendCompatibility.isCompatible(getColorComposition(), getAlphaComposition())

/**
 * Offscreen views use the same blendMode layout and constantFlag bits as drawables.
 */
fun CubismOffscreenRenderingView.getColorComposition() = blendMode.toColorComposition()

fun CubismOffscreenRenderingView.getAlphaComposition() = blendMode.toAlphaComposition()

fun CubismOffscreenRenderingView.isInvertedMask() = constantFlag.isBitSet(3)

fun CubismOffscreenRenderingView.getMaskDescription() = applyPrefix(isInvertedMask(), masks.joinToString())

fun CubismOffscreenRenderingView.formatOpacityPercent() = "%d%%".format((opacity * 100.0f + 0.5f).toInt())

fun CubismOffscreenRenderingView.isBlendSupported() =
  BlendCompatibility.isCompatible(getColorComposition(), getAlphaComposition())

/**
 * Uses the same culling bit 2 as drawables.
 */
fun CubismOffscreenRenderingView.isCullingEnabled() = !constantFlag.isBitSet(2)
