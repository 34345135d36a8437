/*
 * Builds 3D-rotation keyforms for an object. The base keyform is the one where both mapped
 * parameters sit at their defaults. Its points are converted to canvas space and given depths,
 * which are cached per point. For every other keyform on the grid, those points are rotated about
 * the vertical and horizontal axes by angles taken from that keyform's parameter keys. The rotated
 * points are then projected toward the camera and written back in local coordinates.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.extension.ACExtension
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CParameterGuid
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 3D 回転: 対応付けた二つのパラメータ（左右の角度・上下の角度）のキーのキーフォームを、もとの形
 * （両方のパラメータが既定値のキーフォーム）の点を立体的に回転して作る。
 *
 * 点は [centerX], [centerY]（キャンバス）を中心に、パラメータがいちばん端のとき [rotationRangeX] /
 * [rotationRangeY] 度まで回り、カメラ（[cameraX], [cameraY]）から [perspective] の強さの遠近で写す。
 * 点の奥行きは、奥行きの推定（[isDepthEstimationEnabled]）が有効なら中心からの距離で丸みを付け、無効なら平ら。
 */
@SerializableClass
class CRotate3DExtension : ACExtension {

    @Serialize var cameraX: Float = 0f
    @Serialize var cameraY: Float = 0f
    @Serialize var centerX: Float = 0f
    @Serialize var centerY: Float = 0f

    /** 左右の回転の最大の角度（度） */
    @Serialize var rotationRangeX: Float = 30f

    /** 上下の回転の最大の角度（度） */
    @Serialize var rotationRangeY: Float = 30f

    /** 遠近の強さ（0 で平行投影） */
    @Serialize var perspective: Float = 1f

    @Serialize var isDepthEstimationEnabled: Boolean = true

    /** 左右の回転に対応付けたパラメータ */
    @Serialize @set:JvmName("mappedParameterGuid0_") var mappedParameterGuid0: CParameterGuid = CParameterGuid.createDefault()

    /** 上下の回転に対応付けたパラメータ */
    @Serialize @set:JvmName("mappedParameterGuid1_") var mappedParameterGuid1: CParameterGuid = CParameterGuid.createDefault()

    /** 点ごとの奥行き（キャンバスのピクセル。作り直すまで覚えておく） */
    @DontSerialize
    @Transient
    private var depthBuffer: FloatArray? = null

    @Deprecated("for serialize")
    constructor() : super()

    constructor(owner: ACParameterControllableSource) : super(owner)

    /**
     * Unlike the mesh generator extension, this one cannot be copied and pasted.
     */
    override val isCopyPasteAvailable: Boolean
        get() = false

    override val isSingleExtensionInObject: Boolean
        get() = true

    /**
     * The property setters are given JVM names ending in an underscore so they do not clash with
     * these explicit setter functions, which have the same JVM signature.
     */
    fun setMappedParameterGuid0(guid: CParameterGuid) {
        mappedParameterGuid0 = guid
    }

    fun setMappedParameterGuid1(guid: CParameterGuid) {
        mappedParameterGuid1 = guid
    }

    /**
     * Null when there is no owner or model, or when the guid finds no parameter.
     */
    val mappedParameter0: CParameterSource?
        get() = _owner?._modelSource?.parameterSourceSet?.get(mappedParameterGuid0)

    val mappedParameter1: CParameterSource?
        get() = _owner?._modelSource?.parameterSourceSet?.get(mappedParameterGuid1)

    /**
     * The cached depths are reused whenever the point count matches. After changing centerX,
     * centerY or the depth toggle, call this so that new depths are computed.
     */
    fun resetDepthBuffer() {
        depthBuffer = null
    }

    /**
     * 持ち主のグリッドの、対応付けたパラメータのキーのキーフォームを作り直す（もとの形は変えない）。
     */
    fun updateKeyforms(pack: CECompletePack) {
        val source = owner
        // Uses the current model instance, or creates one if none exists.
        val model = source.modelSource.currentInstance ?: source.modelSource.createModelInstance()
        val grid = source.keyformGridSource
        val p0 = mappedParameter0
        val p1 = mappedParameter1
        // A keyform matches as the base when each mapped parameter's key equals its default. A
        // missing key also counts as a match. With no mapped parameters, the first keyform is the
        // base. If nothing matches, nothing is changed.
        val baseOnGrid = grid.keyformsOnGrid.firstOrNull { onGrid ->
            listOfNotNull(p0, p1).all { p -> onGrid.accessKey.keyOf(p.guid)?.value?.let { it == p.defaultValue } ?: true }
        } ?: return
        val base = source.findKeyForm(baseOnGrid.keyformKey) ?: return
        val transform = model.getDeformerTransform(source.targetDeformerGuid)
        // The base points are in deformer-local space. They are moved to canvas space so the
        // rotation center and camera apply in canvas pixels.
        val basePoints = base.allPointRef.map { p ->
            val local = GVector2(p.pos.x, p.pos.y)
            transform?.transformLocalToCanvas(local) ?: local
        }
        // Depth is computed only when there is no cached buffer or its size differs from the point
        // count.
        val depth = depthBuffer?.takeIf { it.size == basePoints.size } ?: estimateDepth(basePoints).also { depthBuffer = it }

        for (onGrid in grid.keyformsOnGrid) {
            if (onGrid === baseOnGrid) continue
            // The first parameter turns points about the vertical axis, scaled by rotationRangeX.
            // The second turns them about the horizontal axis, scaled by rotationRangeY.
            val angleY = p0?.let { angleOf(it, onGrid.accessKey.keyOf(it.guid)?.value, rotationRangeX) } ?: 0f
            val angleX = p1?.let { angleOf(it, onGrid.accessKey.keyOf(it.guid)?.value, rotationRangeY) } ?: 0f
            val form = source.findKeyForm(onGrid.keyformKey) ?: continue
            if (form === base) continue
            applyRotation(form, basePoints, depth, angleX, angleY, transform)
        }
        // The model is marked modified only once, after all keyforms have been rewritten.
        source.onModified()
        pack.updateInspector()
    }

    /** パラメータの値 [value] の回転の角度（既定値で 0、端で ±[range]。上の軸は逆向き） */
    private fun angleOf(p: CParameterSource, value: Float?, range: Float): Float {
        // The angle is scaled separately on each side of the default. For a parameter with range
        // -30..30, default 0 and range 30, the value 15 gives 15° and -30 gives -30°. A side with
        // no span gives 0.
        val v = value ?: return 0f
        val d = v - p.defaultValue
        val span = if (d >= 0) p.maxValue - p.defaultValue else p.defaultValue - p.minValue
        return if (span <= 0f) 0f else d / span * range
    }

    /**
     * Depth lies on a sphere cap whose radius r is the farthest point's distance from the center,
     * at least 1. The center gets depth 0 and the farthest points get −r. For example, with r =
     * 100, a point at distance 60 gets sqrt(10000 − 3600) − 100 = −20. When depth estimation is
     * off, or there are no points, all depths are zero.
     */
    private fun estimateDepth(points: List<GVector2>): FloatArray {
        if (!isDepthEstimationEnabled || points.isEmpty()) return FloatArray(points.size)
        val r = points.maxOf { sqrt((it.x - centerX) * (it.x - centerX) + (it.y - centerY) * (it.y - centerY)) }.coerceAtLeast(1f)
        return FloatArray(points.size) { i ->
            val dx = points[i].x - centerX
            val dy = points[i].y - centerY
            sqrt((r * r - dx * dx - dy * dy).coerceAtLeast(0f)) - r
        }
    }

    private fun applyRotation(
        form: ACForm,
        basePoints: List<GVector2>,
        depth: FloatArray,
        angleXDeg: Float,
        angleYDeg: Float,
        transform: com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas?
    ) {
        val refs = form.allPointRef
        // A keyform with a different number of points than the base is left as it is.
        if (refs.size != basePoints.size) return
        val ax = Math.toRadians(angleXDeg.toDouble())
        val ay = Math.toRadians(angleYDeg.toDouble())
        // Perspective 1 gives a camera distance of 1000. Perspective 0 or a negative value is
        // raised to 0.001, which gives 1e6 and an almost parallel projection.
        val distance = (1000.0 / perspective.coerceAtLeast(0.001f)).coerceAtMost(1e7)
        for (i in refs.indices) {
            var x = (basePoints[i].x - centerX).toDouble()
            var y = (basePoints[i].y - centerY).toDouble()
            var z = depth[i].toDouble()
            // 左右（縦の軸まわり）
            val x1 = x * cos(ay) + z * sin(ay)
            val z1 = -x * sin(ay) + z * cos(ay)
            x = x1; z = z1
            // 上下（横の軸まわり）
            val y2 = y * cos(ax) - z * sin(ax)
            val z2 = y * sin(ax) + z * cos(ax)
            y = y2; z = z2
            // カメラからの遠近
            val s = distance / (distance - z)
            val camX = cameraX - centerX
            val camY = cameraY - centerY
            val canvas = GVector2(((camX + (x - camX) * s) + centerX).toFloat(), ((camY + (y - camY) * s) + centerY).toFloat())
            // The result is converted back to deformer-local space, because the point references
            // are moved in local coordinates.
            val local = transform?.transformCanvasToLocal(canvas) ?: canvas
            refs[i].moveToOnLocal(local)
        }
    }

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        super.reinit(copyable, copyParam)
        val src = copyable as CRotate3DExtension
        cameraX = src.cameraX; cameraY = src.cameraY
        centerX = src.centerX; centerY = src.centerY
        rotationRangeX = src.rotationRangeX; rotationRangeY = src.rotationRangeY
        perspective = src.perspective
        isDepthEstimationEnabled = src.isDepthEstimationEnabled
        mappedParameterGuid0 = src.mappedParameterGuid0
        mappedParameterGuid1 = src.mappedParameterGuid1
        // The depth array is copied, so the two extensions never share one buffer.
        depthBuffer = src.depthBuffer?.copyOf()
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = "Rotate3D"
        override fun getChildren(selector: TreeSelector): List<Any> = emptyList()
    }
}
