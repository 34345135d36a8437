/*
 * Scores a region by how densely its pixels fill its bounding rectangle, passing that density with
 * the stored cover rate and sigma to the inherited falloff.
 */
package com.telvifen.cubism.doc.modeling.ui.template.weight

import com.telvifen.cubism.doc.modeling.ui.template.face.PairSearch
import com.telvifen.cubism.doc.modeling.ui.template.face.PartGroup
import com.telvifen.cubism.doc.modeling.ui.template.face.SearchNode
import com.telvifen.cubism.doc.modeling.ui.template.region.Region
import com.telvifen.util.MathUtil

/** ブラーフィルター。 */
class BlurFilter private constructor(
    /** 中央カバー率。 */
    private var coverRate: Float,
    private var sigma: Float) : Falloff() {
  companion object {
    fun create(coverRate: Float, sigma: Float): BlurFilter {
      // Scales the rate by π·0.5·0.5, the share of a square filled by its inscribed circle; a rate
      // of 1 becomes about 0.785.
      val cr = coverRate * MathUtil.PI * 0.5f * 0.5f

      return BlurFilter(cr, sigma)
    }
  }

  override fun evaluate(
      pairSearch: PairSearch ,
      searchNode: SearchNode ,
      partGroup: PartGroup ,
      region: Region): Float {

    // 領域のピクセル数を、その矩形の面積で正規化。
    val rect = region.rect

    val area = (rect.width * rect.height).toFloat()
    // For example, 50 pixels inside a 10 by 10 rectangle give 0.5.
    val layerLevel = region.pixelCount / area


    return falloff(coverRate, layerLevel, sigma)
  }
}
