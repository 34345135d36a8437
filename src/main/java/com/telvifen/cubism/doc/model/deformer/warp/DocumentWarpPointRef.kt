/*
 * Lets a warp deformer grid point be read and moved in canvas coordinates as well as in the
 * deformer's local coordinates. An optional ITransformBetweenLocalAndCanvas converts between the
 * two spaces using the point's index. When no transform is set, the local position is used
 * unchanged as the canvas position. getPosOnCanvas converts local to canvas, and moveToOnCanvas
 * converts back to local before delegating to moveToOnLocal.
 */
package com.telvifen.cubism.doc.model.deformer.warp

import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.HideInInspector
import kotlin.math.abs

class DocumentWarpPointRef : WarpPointRef, IPointRefEx {

  /**
   * Hidden from the inspector; it is null after the no-argument constructor or a copy made with a
   * null transform, and then no conversion is applied.
   */
  @HideInInspector
  private var transformBetweenLocalAndDocument: ITransformBetweenLocalAndCanvas? = null


  override fun getSource(): CWarpDeformerSource {
    return super.getSource()!!
  }

  override fun getPosOnCanvas(): GVector2 {

    // Read once into a local so the null check and the call see the same value; the trailing !!
    // throws if the resulting position is null.
    val transform_ = transformBetweenLocalAndDocument
    return (transform_?.let { it.transformLocalToCanvas(pos, index = getIndex()) }
    ?: pos)!!
  }

  override fun moveToOnCanvas(v: GVector2, duration: Float) {

    // Inverse of getPosOnCanvas, so the base class only ever receives local coordinates.
    val localV: GVector2 = transformBetweenLocalAndDocument?.let { it.transformCanvasToLocal(v, index = getIndex()) } ?: v

    moveToOnLocal(localV, duration)
  }

  //-------------------------------------------------------------------------------------------------
  // コンストラク
  //-------------------------------------------------------------------------------------------------

  /** コンストラクタ  */
  constructor() : super() {}

  /** コピーコンストラク  */
  constructor(p: WarpPointRef, transform: ITransformBetweenLocalAndCanvas?) : super(p.getDeformerSource()!!, p.getIndex(), p.getPoints()!!, p.getKeyForm(), p.getOriginalPoints()) {
    setOriginalPoints(p.getOriginalPoints())
    this.transformBetweenLocalAndDocument = transform
  }

  /** コンストラクタ  */
  constructor(
      _source: CWarpDeformerSource,
      _index: Int,
      keyForm: CWarpDeformerForm,
      transform: ITransformBetweenLocalAndCanvas
  ) : super(_source, _index, keyForm) {
    this.transformBetweenLocalAndDocument = transform
  }

  //-------------------------------------------------------------------------------------------------
  // オーバーライド
  //-------------------------------------------------------------------------------------------------

  override fun toString(): String {
    val local = pos
    val canvas = getPosOnCanvas()

    // Precision depends on size: canvas (120.0, 0.3) has |x| >= 1 and prints with one decimal,
    // while (0.5, 0.2) prints its canvas values with four decimals.
    return if (!(abs(canvas.x) < 1.0 && abs(canvas.y) < 1.0)) {
      String.format(
        "#%3d doc( %4.1f , %4.1f )  local( %.4ff , %.4f ) @ %s",
        getIndex(),
        canvas.x,
        canvas.y,
        local.x,
        local.y,
        getDeformer().id
      )
    } else {
      String.format(
        "#%3d doc( %.4ff , %.4f ) local( %.4ff , %.4f ) @ %s",
        getIndex(),
        canvas.x,
        canvas.y,
        local.x,
        local.y,
        getDeformer().id
      )
    }
  }

  override val owner: Any
    get() = getSource()
}
