/*
 * Scores a region by running its bounds' width and height through falloff against ranges scaled
 * from named reference nodes, then multiplies the two scores. A null range leaves both of its
 * limits at 0.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch
import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch.LogLevel
import com.telvifen.cubism.doc.modeling.ui.template.face.PartGroup
import com.telvifen.cubism.doc.modeling.ui.template.face.SearchNode
import com.telvifen.cubism.doc.modeling.ui.template.region.Region

/** 領域の幅と高さを、参照領域の寸法に対する範囲で評価する。 */
class Stroke2(private var horizontal: RangeSpec? ,
              vertical: RangeSpec) :Falloff() {

  private var vertical: RangeSpec? = vertical

  override fun evaluate(
      pairSearch: PairSearch,
      searchNode: SearchNode,
      partGroup: PartGroup,
      region: Region): Float {

    val bounds = region.bounds

    var hMin = 0f
    var hMax = 0f
    // isEnabled picks the reference's width instead of its height; a width of 100 with min 0.2 and
    // max 0.5 gives limits 20 and 50.
    if (horizontal != null) {
      val target = horizontal!!.target

      val height = searchNode.findByName(target)
      // A missing reference logs an error and returns 0 at once, so a missing horizontal target
      // skips the vertical check.
      if (height == null) {
        pairSearch.log(LogLevel.ERROR , "Length target - %s - not found .", target)
        return 0f
      }

      val ref = if (horizontal!!.isEnabled) height.width else height.height
      hMin = ref * horizontal!!.min
      hMax = ref * horizontal!!.max
    }


    var vMin = 0f
    var vMax = 0f
    if (vertical != null) {
      val target = vertical!!.target

      val height = searchNode.findByName(target)
      if (height == null) {
        pairSearch.log(LogLevel.ERROR , "Length target - %s - not found .", target)
        return 0f
      }

      val ref = if (vertical!!.isEnabled) height.width else height.height
      vMin = ref * vertical!!.min
      vMax = ref * vertical!!.max
    }


    // bounds must not be null here; because the scores are multiplied, a 0 on either axis makes
    // the result 0.
    val h = falloff(hMin , bounds!!.width , hMax)
    val v = falloff(vMin , bounds.height , vMax)

    return h * v
  }
}
