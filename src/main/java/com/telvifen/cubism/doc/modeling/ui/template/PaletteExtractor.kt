/*
 * Builds a rough color palette for one art mesh when it is constructed. It samples the texture at
 * each mesh point's UV, and at evenly spaced points along the editable mesh's edges if too few
 * opaque samples result. Each opaque sample is folded into existing color averages within a fixed
 * RGB distance, or starts a new average. colorDistance compares two extractors using only the
 * first average of each.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.model.drawable.artMesh.MeshPointRefEx
import com.telvifen.cubism.doc.modeling.ui.template.face.ColorAverage
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.editableMesh.MEdge
import com.telvifen.graphics3d.texture.GTexture
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.MathUtil
import jp.lanlanex.util.RangeUtil
import java.awt.image.BufferedImage

class PaletteExtractor(
    private val model: ModelTemplate, private val artMesh: ArtMeshWrapper, val index: Int) {
  /**
   * The init block fills this list. It must stay declared above the init block, because
   * initializers run in declaration order and would otherwise leave it null while extractColors
   * writes to it.
   */
  val colors: ArrayList<ColorAverage> = ArrayList()

  //メッシュの頂点と辺上の点のテクスチャ色を集める
  private fun extractColors() {
    lateinit var image: CWritableImage
    var w: Float = 0f
    var h: Float = 0f
    val texture: GTexture?
    val edges: List<*>
    val mesh: GEditableMesh2 = artMesh.editableMesh2
    artMesh.source.uvs
    texture = artMesh.source.texture
    // Throws if the mesh has no texture, the texture is not a GTexture2D, or it has no image
    // resource.
    image = (texture!! as GTexture2D).srcImageResource!!.image
    w = image.width.toFloat() //W
    h = image.height.toFloat() //H
    val stringArrayList_model = artMesh.artMesh.allPointRefEx
    edges = mesh.edges
    var i = 0
    val size_i = stringArrayList_model.size
    var pixelCount = 0
    while (i < size_i) {
      val v = stringArrayList_model[i] as MeshPointRefEx
      pixelCount = sampleColor(image, w, h, pixelCount, v.uv)
      ++i
    }
    //頂点だけでは標本が足りない場合は辺を分割して補う
    val MINIMUM_SAMPLE = 20
    val point = GVector2()
    if (pixelCount < MINIMUM_SAMPLE && edges.size > 0) {
      // Spreads the shortfall over the edges, with at least one point per edge. For 8 samples and
      // 5 edges, (20-8)/5 = 2 points per edge, at ratios 1/3 and 2/3. For 18 samples and 10 edges
      // the result is 0, which is raised to 1, the midpoint.
      val subdivideCount = kotlin.math.max(1, (MINIMUM_SAMPLE - pixelCount) / edges.size)
      val s_j = edges.size
      for (j in 0 until s_j) {
        val point1: MeshPointRefEx = stringArrayList_model[(edges[j] as MEdge).index1] as MeshPointRefEx
        val point2: MeshPointRefEx = stringArrayList_model[(edges[j] as MEdge).index2] as MeshPointRefEx
        for (s in 1..subdivideCount) {
          val ratio = s.toFloat() / (subdivideCount + 1).toFloat()
          point1.uv.interpolate(point2.uv, ratio, point)
          pixelCount = sampleColor(image, w, h, pixelCount, point)
        }// s
      }// j
    }// if
  }

  private fun sampleColor(image: CWritableImage, w: Float, h: Float, pixelCount: Int, uv_temp: GVector2): Int {
    var pixelCount = pixelCount
    //画素配列
    val bufferedImage: BufferedImage = image.getJBufferedImage()
    // UVs are scaled by size minus one and clamped. So uv.x 0.5 on a 101-pixel-wide image reads
    // column 50, and values outside 0..1 read the edge pixel.
    val pixel: Int = bufferedImage.getRGB(
        RangeUtil.clamp(((w - 1) * uv_temp.x).toInt(), 0, (w - 1).toInt()),  //UV座標から
        RangeUtil.clamp(((h - 1) * uv_temp.y).toInt(), 0, (h - 1).toInt()))
    //ARGBに分解
    var a_i = pixel ushr 24 and 0xFF
    var r_i = pixel ushr 16 and 0xFF
    var g_i = pixel ushr 8 and 0xFF
    var b_i = pixel and 0xFF
    /////アルファ値があまりにも薄いとすっ飛ばしてる
    /////色が近い場合は味方判定しないとだめ
    if (a_i > ALPHA_THRESHOLD) {
      ++pixelCount
      var appended = false
      for (j in colors) {
        // The pixel is added to every average within the threshold, not just the nearest one. A
        // new average starts only when none matched.
        if (j.distanceTo(r_i, g_i, b_i) < DISTANCE_THRESHOLD) {
          appended = true
          j.add(pixel)
        }
      }
      if (appended.not()) {
        colors.add(ColorAverage(pixel))
      }
    }
    return pixelCount
  }

  init {
      extractColors()
  }

  companion object {
    //色の区分用
    private const val ALPHA_THRESHOLD = 10
    private const val DISTANCE_THRESHOLD = 40

    fun colorDistance(compareA: PaletteExtractor, compareB: PaletteExtractor): Float {
      // If either palette is empty, the method returns a fixed maximal distance instead of
      // indexing colors[0].
      if (compareA.colors.size == 0 || compareB.colors.size == 0) {
        return 441.66f//ななめ255
      }
      //先頭の色同士のRGB距離
      var colorA = compareA.colors[0]
      var colorB = compareB.colors[0]
      return MathUtil.sqrt(
          ((colorA.red - colorB.red) * (colorA.red - colorB.red) + (colorA.green - colorB.green) * (colorA.green - colorB.green) +
          (colorA.blue - colorB.blue) * (colorA.blue - colorB.blue)).toFloat())
    }
  }
}
