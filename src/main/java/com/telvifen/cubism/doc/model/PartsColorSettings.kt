/*
 * Singleton holding the label colors for part states and blend modes, plus the settings for impact
 * on child parts. Each color setting starts as a shallowCopy of a preset, so reassigning a setting
 * leaves the preset object in place. The two impact settings take their initial values from
 * UUConfig and write back only when the new value differs.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.type.CColor
import com.telvifen.util.UUConfig

object PartsColorSettings {
  /**
   * Returns the object itself, giving callers an instance-style accessor.
   */
  val instance get() = this
  // 設定値
  var defaultColor: CColor = PresetColors.pinkColor.shallowCopy()
  var selectedColor: CColor = PresetColors.warmColor.shallowCopy()
  var lockedColor: CColor = PresetColors.coolColor.shallowCopy()
  var hiddenColor: CColor = PresetColors.greenColor.shallowCopy()
  var multiplyColor: CColor = PresetColors.blueColor.shallowCopy()
  var screenColor: CColor = PresetColors.purpleColor.shallowCopy()

  var addColor: CColor = PresetColors.yellowColor.shallowCopy()

  // UU値
  var impactToChildrenType: CLabelColorImpactType = UUConfig.get<CLabelColorImpactType>("PartsDragAndDropListener.impactToChildrenType", CLabelColorImpactType.MIDDLE)
    set(impactToChildrenType) {
      // Writing only on change avoids a config write when the same type is set again.
      if (field != impactToChildrenType) UUConfig.set("PartsDragAndDropListener.impactToChildrenType", impactToChildrenType)
      field = impactToChildrenType
    }


  /** 子パーツへの影響度(0〜100) */
  var impactToChildren: Int = UUConfig.get<Int>("PartsDragAndDropListener.impactToChildren", 25).toInt()
    set(impactToChildren) {
      // Input is clamped before the comparison, so 140 becomes 100 and -5 becomes 0, and what is
      // written back stays within 0 to 100.
      val coercedImpactToChildren = impactToChildren.coerceIn(0, 100)

      if (field != coercedImpactToChildren) UUConfig.set("PartsDragAndDropListener.impactToChildren", coercedImpactToChildren)

      field = coercedImpactToChildren
    }


  object PresetColors {
    /** ピンク色 */
    val pinkColor: CColor = CColor(255, 152, 141)

    val warmColor: CColor = CColor.warm().shallowCopy()

    val coolColor: CColor = CColor.cool().shallowCopy()

    /** 緑色 */
    val greenColor: CColor = CColor(162, 232, 165)

    /** 青色 */
    val blueColor: CColor = CColor(171, 208, 255)

    val purpleColor: CColor = CColor.purple().shallowCopy()

    val yellowColor: CColor = CColor.yellow().shallowCopy()

    /** クリーム色 */
    val creamColor: CColor = CColor(255, 244, 196)
  }


  object ExtraColors {
    // 追加設定値
    /** カスタム色(初期値はクリーム色) */
    var customColor: CColor = PresetColors.creamColor.shallowCopy()

    /** 透明色 */
    val clearColor: CColor = CColor(0, 0, 0, 0)
  }


  object TransparentColor {
    val color: CColor = CColor(0)
  }


  object ImpactThresholds {
    /** 閾値 - 低 */
    var lowThreshold: Int = 25

    /** 閾値 - 中 */
    var middleThreshold: Int = 50

    /** 閾値 - 高 */
    var highThreshold: Int = 75
  }

}
