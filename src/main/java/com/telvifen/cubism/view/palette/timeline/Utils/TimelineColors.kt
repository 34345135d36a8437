/*
 * Colour table for the timeline, built once when the object is first used. Most colours come from
 * CubismCommon theme keys through ColorUtils; the rest come straight from the FlatLaF theme. Track
 * colours cycle through the theme palette, and a translucent twin list serves unselected tracks.
 * The small accessors at the end give role names to colours already defined above.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import java.awt.Color
import kotlin.math.roundToInt

object TimelineColors {
    val instance get() = this
  val themeDefault: CColor = CColor(FlatLaFCommon.theme.defaultColor)

  /**
   * Keyed colours are read once at initialization and stored in plain vals, so a later theme
   * switch is not reflected here. A null lookup falls back to getFallbackColor().
   */
  val marker: CColor = CColor(ColorUtils.getColor("CubismCommon.timelineMarker") ?: ColorUtils.getFallbackColor())
  val markerBackground: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineMarkerBackground") ?: ColorUtils.getFallbackColor())
  val markerDragged: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineMarkerDragged") ?: ColorUtils.getFallbackColor())
  val markerLocked: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineMarkerLocked") ?: ColorUtils.getFallbackColor())

  val themeSecondary: CColor = CColor(FlatLaFCommon.theme.secondaryColor)
  val themeTertiary: CColor = CColor(FlatLaFCommon.theme.tertiaryColor)
  val themeBorder: CColor = CColor(FlatLaFCommon.theme.borderColor)

  val gridRow: CColor = CColor(ColorUtils.getColor("CubismCommon.timelineGridRow") ?: ColorUtils.getFallbackColor())
  val gridCol: CColor = CColor(ColorUtils.getColor("CubismCommon.timelineGridCol") ?: ColorUtils.getFallbackColor())

  val rowSelected: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineRowSelected") ?: ColorUtils.getFallbackColor())
  val rowDisabled: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineRowDisabled") ?: ColorUtils.getFallbackColor())
  val rowSelectedArea: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineRowSelectedArea") ?: ColorUtils.getFallbackColor())
  val outOfWorkspace: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineOutOfWorkspace") ?: ColorUtils.getFallbackColor())

  val beforeDuration: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineBeforeDuration") ?: ColorUtils.getFallbackColor())
  val loopBeforeDuration: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineLoopBeforeDuration") ?: ColorUtils.getFallbackColor())
  val afterDuration: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineAfterDuration") ?: ColorUtils.getFallbackColor())
  val loopDuration: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineLoopDuration") ?: ColorUtils.getFallbackColor())
  val loopAfterDuration: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineLoopAfterDuration") ?: ColorUtils.getFallbackColor())

  /**
   * Neutral theme colour, with alpha 0.5f applied by the theme's withAlpha.
   */
  val themeTranslucent: CColor =
    CColor(FlatLaFCommon.theme.withAlpha(FlatLaFCommon.theme.neutralColor, 0.5f))
  val themeHighlight: CColor = CColor(FlatLaFCommon.theme.highlightColor)
  /**
   * Kept as a java.awt.Color resolved by the theme rather than wrapped in CColor. borderColor,
   * headerBorder and rowBorderColor all return this same value.
   */
  val themeOutline: Color = FlatLaFCommon.theme.resolveColor(FlatLaFCommon.theme.outlineColor)

  val soundLevel: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineSoundLevel") ?: ColorUtils.getFallbackColor())

  val effectRow: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineEffectRow") ?: ColorUtils.getFallbackColor())
  val groupRow: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineGroupRow") ?: ColorUtils.getFallbackColor())
  val groupRowSelected: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineGroupRowSelected") ?: ColorUtils.getFallbackColor())
  val trackRow: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineTrackRow") ?: ColorUtils.getFallbackColor())
  val trackRowSelected: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineTrackRowSelected") ?: ColorUtils.getFallbackColor())
  val trackRowTinted: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineTrackRowTinted") ?: ColorUtils.getFallbackColor())
  val sceneTrackRow: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineSceneTrackRow") ?: ColorUtils.getFallbackColor())
  val sceneTrackRowSelected: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineSceneTrackRowSelected") ?: ColorUtils.getFallbackColor())
  val sceneTrackRowTinted: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineSceneTrackRowTinted") ?: ColorUtils.getFallbackColor())

  val formEditFolderRow: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineFormEditFolderRow") ?: ColorUtils.getFallbackColor())
  val formEditMode2Text: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineFormEditMode2Text") ?: ColorUtils.getFallbackColor())

  val fadeInOut: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineFadeInOut") ?: ColorUtils.getFallbackColor())

  private val frameStep: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineFrameStep") ?: ColorUtils.getFallbackColor())
  val frameStepStroke: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineFrameStepStroke") ?: ColorUtils.getFallbackColor())
  val frameStepStrokeOnGrid: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineFrameStepStrokeOnGrid") ?: ColorUtils.getFallbackColor())

  val themeNeutral: CColor = CColor(FlatLaFCommon.theme.neutralColor)

  val rowCurrentIndicatorArea: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineRowCurrentIndicatorArea") ?: ColorUtils.getFallbackColor())
  val effectRowForeground: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineEffectRowForeground") ?: ColorUtils.getFallbackColor())
  val groupRowForeground: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineGroupRowForeground") ?: ColorUtils.getFallbackColor())
  val trackRowForeground: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineTrackRowForeground") ?: ColorUtils.getFallbackColor())
  private val sceneTrackRowForeground: CColor =
    CColor(ColorUtils.getColor("CubismCommon.timelineSceneTrackRowForeground") ?: ColorUtils.getFallbackColor())

  val themeStrong: CColor = CColor(FlatLaFCommon.theme.strongColor)

  /**
   * Theme palette colours wrapped in CColor, in palette order. The size of this list sets how many
   * colours getTrackColor cycles through.
   */
  private val selectedColors: List<CColor> =
    FlatLaFCommon.theme.paletteColors
      .map { CColor(it) }

  /**
   * Entry i is made from selectedColors[i] by reflectCopy and given the unselected alpha, so both
   * lists share indexes.
   */
  private val unselectedColors: List<CColor> =
    selectedColors.map { c ->
      val copy = c.reflectCopy() as CColor
      // Alpha comes from CubismCommon.curveUnselectedAlpha, or 0.5 when that is missing, and is
      // snapped to an 8-bit step. For example, 0.5 × 255 = 127.5 rounds to 128, giving 128/255 ≈
      // 0.502. The cast to Number lets the fallback share the lookup's type.
      copy.alpha = (ColorUtils.getFloat("CubismCommon.curveUnselectedAlpha") ?: 0.5f as Number).run { (toFloat() * 255).roundToInt() } / 255f
      copy
    }

  /**
   * A negative index means no palette slot: it returns color, or a new border-theme colour when
   * color is null. Otherwise the index wraps around the palette, so with 8 palette colours index
   * 10 gives slot 2. selected chooses between the opaque and the translucent list. A non-negative
   * index needs a non-empty palette, since the modulo by zero would throw.
   */
  fun getTrackColor(
    index: Int,
    selected: Boolean = true,
    color: CColor? = null,
  ): CColor {
    val size = this.selectedColors.size
    return if (index < 0) {
      color ?: CColor(FlatLaFCommon.theme.borderColor)
    } else {
      if (selected) this.selectedColors[index % size]
      else this.unselectedColors[index % size]
    }
  }

  /** Colour of a selected attribute label at [index] in the selection; [backgroundColor] when it is not selected. */
  fun labelColor(index: Int, backgroundColor: CColor): CColor = getTrackColor(index, true, backgroundColor)

  /** Indent strip left of the rows under a group or an effect. */
  fun indentColor(): CColor = themeTertiary

  fun borderColor(): Color = themeOutline

  /**
   * The header reuses the effect row's colours, its background here and its foreground in
   * headerText.
   */
  fun headerBackground(): CColor = effectRow

  fun headerBorder(): Color = themeOutline

  fun headerText(): CColor = effectRowForeground

  /**
   * Same colour as rowBackground, themeSecondary.
   */
  fun partRowBackground(): CColor = themeSecondary

  /** Strip of the frames a scene track repeats its scene. */
  val sceneRepeatRow: CColor get() = sceneTrackRowSelected

  val rowBackground: CColor get() = themeSecondary

  val rowBorderColor: Color get() = themeOutline

  /** Border under the last row of a folder. */
  val folderEndBorderColor: CColor get() = themeBorder
}
