/*
 * Compares a region's weight with the weight of a node found by name, returning 1 when the chosen
 * direction holds and 0 otherwise.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch
import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch.LogLevel
import com.telvifen.cubism.doc.modeling.ui.template.face.PartGroup
import com.telvifen.cubism.doc.modeling.ui.template.face.SearchNode
import com.telvifen.cubism.doc.modeling.ui.template.region.Region

/** 対象領域とのウェイト比較。 */
class HairRef private constructor() :
    Falloff() {

  /**
   * Both fields must be set before evaluate runs; of sets them, leaving direction as BIGGER.
   */
  lateinit var direction: Direction
  lateinit var target: String

  override fun evaluate(
      pairSearch: PairSearch,
      searchNode: SearchNode,
      partGroup: PartGroup,
      region: Region): Float {

    // When no node has the target name, the error is logged through pairSearch and the score is 0,
    // whatever the direction.
    val hairFront = searchNode.findByName(target)
    if (hairFront == null) {
      pairSearch.log(LogLevel.ERROR , "Rule target - not found .")
      return 0f
    }

    //____ ウェイト比較
    val w0 = hairFront.weight

    val w1 = region.weight

    // Comparisons are strict: with w0 at 0.4 and w1 at 0.6, BIGGER gives 1 and SMALLER gives 0,
    // and equal weights give 0 for both.
    return when (direction) {
      Direction.BIGGER -> if (w1 > w0) 1f else 0f

      Direction.SMALLER -> if (w1 < w0) 1f else 0f

      else -> throw RuntimeException("Not impl _$direction")
    }

  }

  enum class Direction {
    BIGGER,
    SMALLER
  }

  companion object {
    /**
     * This is the only way to build one from outside, since the constructor is private.
     */
    fun of(target: String): HairRef {

      val hair = HairRef()
      hair.direction = Direction.BIGGER
      hair.target = target
      return hair
    }
  }
}
