/*
 * Holds tunable polygon-making settings as mutable properties with defaults. deepCopy copies them
 * all at once by reflection, and reinit copies them field by field into an existing instance.
 */
package com.telvifen.graphics.image.polygonMaker2

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable

class PolygonMaker2_Setting(
  var threshAlpha: Int = DEFAULT_THRESHOLD,
  var _ignoreAlphaArea: Int = DEFAULT_IGNORE_ALPHA_AREA,
  var labelExpandSize: Int = 1,
  var _boundsPolygonMargin1024: Int = DEFAULT_POLYGON_MARGIN_10,
  var _boundsPolygonInnerMargin1024: Int = DEFAULT_POLYGON_MARGIN_10,
  var _boundsPolygonAveLoop: Int = 5,
  var _tmp_pointInterval: Int = 8,
  var _cornerAngleThreshDeg: Double = 30.0,
  var _pointOuterDensity1024: Double = 0.0004,
  var _pointInnerDensity1024: Double = 0.0004,
  var pointDensityScale: Double = 2.0,
  var _minBoundsPointCount: Int = 6,
  var _scaleOfBoundsInterval: Double = 1.0,
  var polygonMinMargin: Int = POLYGON_LINE_MARGIN,
  var _boundsSmooting: Boolean = false
) : ICopyable {
  /**
   * This is not a constructor parameter, so it stays null until it is set after construction or
   * copied in by reinit.
   */
  var _layerChecker: LabelSource? = null

  override fun deepCopy(param: CopyParam): PolygonMaker2_Setting {
    // The !! throws if reflectCopy returns null.
    return ICopyable.ICopyableDefaults.reflectCopy(this, param)!! as PolygonMaker2_Setting
  }

  /**
   * Overwrites this instance from another PolygonMaker2_Setting, and ignores any other ICopyable,
   * leaving everything unchanged. Any new property must also be assigned here, or reinit will
   * leave it untouched.
   */
  override fun reinit(copyable: ICopyable, param: CopyParam) {
    if (copyable !is PolygonMaker2_Setting) {
      return
    }
    threshAlpha = copyable.threshAlpha
    _ignoreAlphaArea = copyable._ignoreAlphaArea
    labelExpandSize = copyable.labelExpandSize
    _boundsPolygonMargin1024 = copyable._boundsPolygonMargin1024
    _boundsPolygonInnerMargin1024 = copyable._boundsPolygonInnerMargin1024
    _boundsPolygonAveLoop = copyable._boundsPolygonAveLoop
    _tmp_pointInterval = copyable._tmp_pointInterval
    _cornerAngleThreshDeg = copyable._cornerAngleThreshDeg
    _pointOuterDensity1024 = copyable._pointOuterDensity1024
    _pointInnerDensity1024 = copyable._pointInnerDensity1024
    pointDensityScale = copyable.pointDensityScale
    _minBoundsPointCount = copyable._minBoundsPointCount
    _scaleOfBoundsInterval = copyable._scaleOfBoundsInterval
    polygonMinMargin = copyable.polygonMinMargin
    _boundsSmooting = copyable._boundsSmooting
    // Assigns the same LabelSource object, so after reinit both settings refer to one instance.
    _layerChecker = copyable._layerChecker
  }

  companion object {
    private val DEFAULT_POLYGON_MARGIN_10 = 10
    private val POLYGON_LINE_MARGIN = 4
    private val DEFAULT_IGNORE_ALPHA_AREA = 800
    private val DEFAULT_THRESHOLD = 40
  }
}
