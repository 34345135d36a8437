/*
 * Serializable keyform of a rotation deformer, with its point maps and blending.
 * transformLocalToParent applies reflection, rotation by angle, scale and then the origin, and
 * transformParentToLocal reverses these steps. transformCanvasToTargetDeformerLocal inverts the
 * placement done by CRotationDeformer.transformDeformer_testImpl under a parent. Blending runs as
 * zero, then one blend call per weighted form, then postBlend. The numbers are summed with their
 * weights, while the reflect flags come from the heaviest form, tracked in reflectWeight, which
 * zero and postBlend reset.
 */
package com.telvifen.cubism.doc.model.deformer.rotation

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.PropertyList
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.ACDeformerForm
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.doc.CoordType
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import kotlin.math.atan2

/**
 * 回転デフォーマのフォーム: 原点・角度（度）・拡大率・反転。
 */
@SerializableClass
class CRotationDeformerForm() : ACDeformerForm() {

    /** 回転デフォーマのフォームのプロパティ名（貼り付け・ブレンドの設定用） */
    enum class RotationPropertyName {
        /**
         * Their toString names are the keys that applyBlending checks with settings.isTarget.
         */
        ORIGIN, ANGLE, SCALE, IS_REFLECT_X, IS_REFLECT_Y
    }

    /**
     * The JVM names with a trailing underscore keep the property accessors from clashing with the
     * explicit setOriginX, setOriginY, setAngle, getScale and setScale below. The reflect flags
     * have no such methods and keep their default names.
     */
    @Serialize
    @get:JvmName("originX_")
    @set:JvmName("originX_")
    var originX: Float = 0f

    @Serialize
    @get:JvmName("originY_")
    @set:JvmName("originY_")
    var originY: Float = 0f

    /** 角度（度） */
    @Serialize
    @get:JvmName("angle_")
    @set:JvmName("angle_")
    var angle: Float = 0f

    /**
     * 1 means no scaling; 0 makes transformParentToLocal return null.
     */
    @Serialize
    @get:JvmName("scale_")
    @set:JvmName("scale_")
    var scale: Float = 1f

    @Serialize
    var isReflectX: Boolean = false

    @Serialize
    var isReflectY: Boolean = false

    /** 混ぜている途中で、反転の値をとったフォームの重み */
    @DontSerialize
    @Transient
    private var reflectWeight = Float.NEGATIVE_INFINITY

    constructor(source: CRotationDeformerSource?) : this() {
        _source = source
    }

    override val source: CRotationDeformerSource
        get() = super.source as CRotationDeformerSource

    /**
     * 原点を [target] のローカル座標に写したフォーム。角度からは原点のまわりで親が向きを変える量を、
     * 拡大率からは親から積み重なった拡大率を除く（[CRotationDeformer.transformDeformer_testImpl] の逆）。
     * 原点が写せなければ null。
     */
    override fun transformCanvasToTargetDeformerLocal(target: ACDeformer): CRotationDeformerForm? {
        // Null when target cannot map the origin into its local space.
        val localOrigin = target.transformCanvasToLocal(origin) ?: return null
        // The origin is mapped back from local space, so the angle is measured at the same point
        // the forward placement uses.
        val canvasOrigin = target.transformLocalToCanvas(localOrigin) ?: origin
        // 原点から上へ少し進んだ点が親でどちらへ写るかで、親による向きの変化を測る
        val step = if (target is CWarpDeformer) 0.01f else 1f
        val upLocal = GVector2(localOrigin.x, localOrigin.y - step)
        val up = target.transformLocalToCanvas(upLocal) ?: upLocal
        val dirAngle = Math.toDegrees(atan2((up.y - canvasOrigin.y).toDouble(), (up.x - canvasOrigin.x).toDouble())).toFloat()
        val dst = copy() as CRotationDeformerForm
        // Reverses the forward step, which adds dirAngle + 90 where this subtracts it. An
        // unturning parent (dirAngle -90) leaves the angle as it is.
        dst.angle = angle - (dirAngle + 90f)
        dst.origin = localOrigin
        val totalScale = target.calculatedTotalScale
        // A zero total scale leaves scale unchanged instead of dividing by zero.
        dst.scale = if (totalScale != 0f) scale / totalScale else scale
        dst.coordType = CoordType.deformerLocal()
        return dst
    }

    /**
     * Explicit accessors for the same backing properties.
     */
    fun setOriginX(value: Float) { originX = value }
    fun setOriginY(value: Float) { originY = value }
    fun setAngle(value: Float) { angle = value }
    fun getScale(): Float = scale
    fun setScale(value: Float) { scale = value }

    /** 原点 */
    var origin: GVector2
        get() = GVector2(originX, originY)
        set(value) {
            originX = value.x
            originY = value.y
        }

    /** ハンドルの向き（度）: 角度に基準の角度を加えたもの */
    val angle_forRotation: Float
        get() = angle + ((_source as? CRotationDeformerSource)?.baseAngle ?: 0f)

    /** 同じ GUID の複製 */
    fun createCopy(): ACForm = copy()

    /** 値が変わったことをソースに記録する */
    fun setUpdated() {
        // Without a source, nothing is recorded.
        _source?.onModified()
    }

    /** 原点 */
    override val allPointRef: List<IPointRef>
        get() = listOf(RotationDeformerPointRef(this, ITransformBetweenLocalAndCanvas.identity))

    /** 原点（キャンバス上の位置は親のデフォーマで変換する） */
    override fun getAllPointRefEx(model: CModel): List<IPointRefEx> {
        // Uses the identity transform when the parent deformer has none.
        val transform = model.getDeformerTransform(source.targetDeformerGuid) ?: ITransformBetweenLocalAndCanvas.identity
        return listOf(RotationDeformerPointRef(this, transform))
    }

    /** ローカル座標の点 [local] を、このフォームでの親の座標に写す */
    fun transformLocalToParent(local: GVector2, result: GVector2 = GVector2()): GVector2 {
        // Example: angle 90, scale 2, origin (10, 0) and local (1, 0) give c ≈ 0 and s = 2, so the
        // point maps to (10, 2).
        val rx = if (isReflectX) -local.x else local.x
        val ry = if (isReflectY) -local.y else local.y
        val rad = Math.toRadians(angle.toDouble())
        val c = Math.cos(rad).toFloat() * scale
        val s = Math.sin(rad).toFloat() * scale
        return result.set(originX + c * rx - s * ry, originY + s * rx + c * ry)
    }

    /** [transformLocalToParent] の逆（拡大率が 0 なら null） */
    fun transformParentToLocal(p: GVector2, result: GVector2 = GVector2()): GVector2? {
        // A zero scale collapses every point onto the origin, so there is no inverse.
        if (scale == 0f) return null
        val dx = p.x - originX
        val dy = p.y - originY
        val rad = Math.toRadians(angle.toDouble())
        val c = Math.cos(rad).toFloat() / scale
        val s = Math.sin(rad).toFloat() / scale
        // Rotates back by -angle and divides by scale. The reflection comes last, since flipping a
        // sign is its own inverse.
        val rx = c * dx + s * dy
        val ry = -s * dx + c * dy
        return result.set(if (isReflectX) -rx else rx, if (isReflectY) -ry else ry)
    }

    /**
     * Scale is also set to 0, so the weighted sum starts from nothing; the first following blend
     * replaces the reflect flags.
     */
    override fun zero(): IBlendable {
        super.zero()
        originX = 0f
        originY = 0f
        angle = 0f
        scale = 0f
        reflectWeight = Float.NEGATIVE_INFINITY
        return this
    }

    /** 数値は重み付きで足す。反転はもっとも重いフォームのものをとる */
    override fun blend(that: IBlendable, weightOfThat: Float) {
        super.blend(that, weightOfThat)
        val f = that as CRotationDeformerForm
        originX += f.originX * weightOfThat
        originY += f.originY * weightOfThat
        angle += f.angle * weightOfThat
        scale += f.scale * weightOfThat
        // The comparison is strictly greater, so on equal weights the earlier form keeps the
        // flags. Blending weights 0.3 then 0.7 takes the flags of the 0.7 form.
        if (weightOfThat > reflectWeight) {
            reflectWeight = weightOfThat
            isReflectX = f.isReflectX
            isReflectY = f.isReflectY
        }
    }

    /** 原点・角度・拡大率も、ターゲットになっていれば寄せる */
    override fun applyBlending(shape: ACForm, weight: Float, pointWeights: FloatArray, settings: PropertyList, base: ACForm?) {
        // Without base, the starting point is a copy of this form's current values, which is
        // passed to super as well.
        val from = (base ?: copy()) as CRotationDeformerForm
        super.applyBlending(shape, weight, pointWeights, settings, from)
        val to = shape as CRotationDeformerForm
        // Only properties marked as targets move from from toward to by weight; the reflect flags
        // are not interpolated here.
        if (settings.isTarget(RotationPropertyName.ORIGIN.toString())) {
            originX = lerp(from.originX, to.originX, weight)
            originY = lerp(from.originY, to.originY, weight)
        }
        if (settings.isTarget(RotationPropertyName.ANGLE.toString())) angle = lerp(from.angle, to.angle, weight)
        if (settings.isTarget(RotationPropertyName.SCALE.toString())) scale = lerp(from.scale, to.scale, weight)
    }

    override fun postBlend() {
        super.postBlend()
        // Reset so the next blending round starts fresh.
        reflectWeight = Float.NEGATIVE_INFINITY
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        super.reinit(source, param)
        // Copies all six stored values; reflectWeight is not copied.
        val src = source as CRotationDeformerForm
        originX = src.originX
        originY = src.originY
        angle = src.angle
        scale = src.scale
        isReflectX = src.isReflectX
        isReflectY = src.isReflectY
    }
}
