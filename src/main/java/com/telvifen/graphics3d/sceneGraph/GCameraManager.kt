/*
 * Derives the view's orthographic camera from the document size, the current viewport, a zoom
 * scale and a look-at point. It also converts points between document, camera-plane and component
 * coordinates. Document Y points down, and cameraScale is document units per component pixel, so
 * larger values zoom out. Most camera operations end in updateCamera, which places the camera
 * defaultZ away from the look-at along its view axis and rebuilds the projection from
 * viewportRect. A fit requested before the first layout is held in fitPending and run by
 * updateViewRect.
 */
package com.telvifen.graphics3d.sceneGraph

import com.telvifen.graphics3d.GCamera
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.type.GMatrix44
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.graphics3d.view.Canvas3dView
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.type.CInsets
import com.telvifen.type.CRect
import com.telvifen.type.CSize
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.UiMouseWheelEvent
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * ビューのカメラを、文書（キャンバス）の大きさとビューポートから決める。
 *
 * 文書座標はY下向き（画像と同じ）で、キャンバスの上のものはこの座標で置かれる。[cameraScale] は
 * コンポーネントの1ピクセルあたりの文書の単位数で、1 のとき等倍（100%）。注視点
 * [GCameraWrapper.cameraLookAt] はカメラ平面の座標（文書の中心が原点、Y上向き。
 * [documentToCameraPlane]）で持ち、カメラはその正面 Z=[defaultZ] から正射影で見る。
 */
open class GCameraManager() : ICTreeAccessible {

    /**
     * Hands this manager's camera to the scene graph at once, so the graph renders with it even
     * before the first updateCamera.
     */
    constructor(viewArea: Canvas3dView?, sceneGraph: GSceneGraph) : this() {
        initialViewArea = viewArea
        initialSceneGraph = sceneGraph
        sceneGraph.camera = camera
    }

    private var initialViewArea: Canvas3dView? = null
    private var initialSceneGraph: GSceneGraph? = null

    open val viewArea: Canvas3dView?
        get() = initialViewArea

    /**
     * Throws IllegalStateException when built without a scene graph; subclasses may override it to
     * supply one.
     */
    open val sceneGraph: GSceneGraph
        get() = initialSceneGraph ?: error("no scene graph")

    override val treeAccess: TreeAccess by lazy { TreeAccess(this, "Camera Manager") }

    open var cameraWrapper: GCameraWrapper = GCameraWrapper()

    @JvmName("getCameraWrapperFunc")
    fun getCameraWrapper(): GCameraWrapper = cameraWrapper

    val camera: GCamera
        get() = cameraWrapper.camera

    /** 文書の大きさ（ピクセル） */
    var documentSize: CSize = CSize(1, 1)

    /** 直近のビューエリアのビューポート（コンポーネント座標） */
    var viewportRect: CRect = CRect(0, 0, 1, 1)
        private set

    /** 直近のコンポーネント全体の矩形 */
    var componentRect: CRect = CRect(0, 0, 1, 1)
        private set

    /** 描画するビューポート（コンポーネント座標） */
    val viewportRectOnComponent: CRect
        get() = viewportRect

    @JvmName("getViewportRectOnComponentFunc")
    fun getViewportRectOnComponent(): CRect = viewportRectOnComponent

    /** 全体表示のときに空ける余白（コンポーネントのピクセル） */
    @set:JvmName("viewMarginPxOnComponent_")
    var viewMarginPxOnComponent: CInsets = CInsets(0, 0, 0, 0)

    fun setViewMarginPxOnComponent(insets: CInsets) {
        viewMarginPxOnComponent = insets
    }

    /** 左右反転して表示する */
    var reflectH: Boolean = false

    /** 拡大率が変わったときに呼ばれる */
    var onCameraScaleChanged: (() -> Unit)? = null

    /** コンポーネントの1ピクセルあたりの文書の単位数 */
    val cameraScale: Float
        get() = cameraWrapper.cameraScale

    /**
     * Same value as cameraScale: document units per component pixel.
     */
    val scaleComponentToDocument: Float
        get() = cameraWrapper.cameraScale

    /** カメラがXY平面を正面から見ているか（平面上の編集が正しく行えるか） */
    val isSafeEditOnPlaneXY: Boolean
        get() = abs(camera.transform.eulerAngles.x) < 1e-4f && abs(camera.transform.eulerAngles.y) < 1e-4f

    open fun repaintCanvas() {
        viewArea?.repaintCanvas()
    }

    /**
     * ビューポートやコンポーネントの大きさが変わったとき（描画の前）に呼ぶ。
     */
    open fun viewRectChanged(renderContext: RenderContext, oldRect: CRect, newRect: CRect) {
        // The rects are stored first because updateCamera sizes the projection from viewportRect.
        updateViewRect(renderContext, oldRect, newRect)
        updateCamera(true)
    }

    fun updateViewRect(renderContext: RenderContext, viewport: CRect, component: CRect) {
        // Width and height are kept at 1 or more, so the divisions in componentToDocument and
        // reset never meet zero.
        viewportRect = CRect(viewport.x, viewport.y, maxOf(1, viewport.width), maxOf(1, viewport.height))
        componentRect = CRect(component.x, component.y, component.width, component.height)
        // Once laid out, a fit requested earlier runs now, using the new viewport.
        laidOut = true
        if (fitPending) {
            fitPending = false
            cameraWrapper.reset()
        }
    }

    /** ビューポートが一度でも決まったか */
    private var laidOut = false

    /** ビューポートが決まる前に全体表示を求められた（決まったときに行う） */
    private var fitPending = false

    /**
     * 注視点・拡大率・ビューポートからカメラの位置と射影を作り直す。
     */
    open fun updateCamera(flgUpdateMainCanvasToolbar: Boolean = true) {
        // Half the visible extent in document units: an 800x600 viewport at scale 2 gives w = 800
        // and h = 600.
        val w = viewportRect.width * cameraScale * 0.5f
        val h = viewportRect.height * cameraScale * 0.5f
        val plane = cameraWrapper.cameraLookAt
        // The look-at is kept in camera-plane coordinates but the camera sits in document space,
        // so the point is converted back, keeping the plane's Z.
        val lookAt = cameraPlaneToDocument(plane).toVector3(plane.z)
        val t = camera.transform
        // 注視点から、カメラの向きの逆へ defaultZ 離れた位置に置く
        val rotation = GTransform().apply { eulerAngles.set(t.eulerAngles) }.localToParentMatrix
        // The rotation's third column is the camera's local Z axis, and the camera sits defaultZ
        // (1000) along it from the look-at; unrotated, it is at lookAt.z + 1000.
        t.position.set(
            lookAt.x + rotation.m02 * defaultZ(),
            lookAt.y + rotation.m12 * defaultZ(),
            lookAt.z + rotation.m22 * defaultZ()
        )
        // A negative near plane is valid for an orthographic projection and keeps content behind
        // the camera position inside the depth range.
        camera.nearClip = -10000f
        camera.farClip = 10000f + defaultZ()
        // reflectH swaps left and right, which mirrors the image horizontally.
        val left = if (reflectH) w else -w
        val right = if (reflectH) -w else w
        // bottom = h and top = -h make the projection Y-down, matching document coordinates.
        camera.projectionMatrix = orthoMatrix(left, right, h, -h, camera.nearClip, camera.farClip)
        sceneGraph.camera = camera
        repaintCanvas()
    }

    /**
     * 拡大率を factor 倍にする。コンポーネント上の点 center の下にある文書の点は動かさない。
     */
    fun setCameraScale(factor: Float, center: GVector2) {
        // An invalid factor returns without notifying; a product that overflows to infinity is
        // ignored by the scale setter.
        if (factor <= 0f || factor.isNaN() || factor.isInfinite()) {
            return
        }
        // Anchored zoom: finds the document point under center, scales, finds it again, and shifts
        // the look-at by the difference so that point stays under the cursor.
        val before = componentToDocument(center)
        cameraWrapper.cameraScale *= factor
        updateCamera(false)
        val after = componentToDocument(center)
        if (before != null && after != null) {
            cameraWrapper.cameraLookAt.x += before.x - after.x
            // Plane Y points up while document Y points down, so the Y shift has the opposite
            // sign.
            cameraWrapper.cameraLookAt.y -= before.y - after.y
            updateCamera(true)
        }
        // Listeners are notified even when the scale setter ignored the new value.
        onCameraScaleChanged?.invoke()
    }

    fun setCameraScaleF(factor: Float, center: GVector2) = setCameraScale(factor, center)

    /** 等倍（100%）にする */
    fun setEqualizeScale() {
        // Only sets the scale and notifies; the projection follows at the next updateCamera.
        cameraWrapper.cameraScale = 1f
        onCameraScaleChanged?.invoke()
    }

    /** 注視点を文書（キャンバスの上）の点 [lookAt] にする */
    fun setCameraLookAt(lookAt: GVector3) {
        // The point's Z is dropped, so the look-at lands on the plane Z = 0.
        cameraWrapper.cameraLookAt.set(documentToCameraPlane(lookAt.toVector2()))
    }

    /** 文書上の点を、カメラの注視する平面（Z=0、文書の中心が原点でY上向き）の点にする */
    fun documentToCameraPlane(v: GVector2): GVector3 =
        GVector3(v.x - documentSize.width * 0.5f, documentSize.height * 0.5f - v.y, 0f)

    /**
     * Inverse of documentToCameraPlane: for a 1000x800 document, document (0, 0) is plane (-500,
     * 400), and plane (0, 0) is the document centre (500, 400).
     */
    fun cameraPlaneToDocument(v: GVector3): GVector2 =
        GVector2(v.x + documentSize.width * 0.5f, documentSize.height * 0.5f - v.y)

    private fun viewProjection(): GMatrix44 = GTransform.mul(camera.projectionMatrix, camera.worldToCameraMatrix)

    /** 文書上の点のコンポーネント上の位置 */
    fun documentToComponent(v: GVector2): GVector2? {
        val m = viewProjection()
        // Projects (x, y, 0, 1); the Z column is skipped because document points lie at Z = 0.
        val x = m.m00 * v.x + m.m01 * v.y + m.m03
        val y = m.m10 * v.x + m.m11 * v.y + m.m13
        val w = m.m30 * v.x + m.m31 * v.y + m.m33
        // A w of zero would divide by zero, so no position is returned.
        if (w == 0f) return null
        val vp = viewportRect
        // Clip space to component pixels with Y flipped: clip (0, 0) on a viewport at (10, 20)
        // sized 800x600 lands at (410, 320).
        return GVector2(vp.x + (x / w + 1f) * 0.5f * vp.width, vp.y + (1f - y / w) * 0.5f * vp.height)
    }

    /** コンポーネント上の点の下にある文書の点（Z=0 の平面上） */
    fun componentToDocument(p: GVector2): GVector2? {
        val vp = viewportRect
        // Component pixel to clip space, the reverse of documentToComponent.
        val nx = (p.x - vp.x) / vp.width * 2f - 1f
        val ny = 1f - (p.y - vp.y) / vp.height * 2f
        // A view-projection that has no inverse gives null.
        val inv = viewProjection().createInverse() ?: return null
        fun unproject(nz: Float): GVector3 {
            val x = inv.m00 * nx + inv.m01 * ny + inv.m02 * nz + inv.m03
            val y = inv.m10 * nx + inv.m11 * ny + inv.m12 * nz + inv.m13
            val z = inv.m20 * nx + inv.m21 * ny + inv.m22 * nz + inv.m23
            val w = inv.m30 * nx + inv.m31 * ny + inv.m32 * nz + inv.m33
            return GVector3(x / w, y / w, z / w)
        }
        // Unprojects the pixel at the near and far depths and intersects the resulting ray with Z
        // = 0, which also works when the camera is tilted.
        val a = unproject(-1f)
        val b = unproject(1f)
        val dz = b.z - a.z
        // A ray nearly parallel to the plane falls back to the near point instead of dividing by
        // almost zero.
        val t = if (abs(dz) < 1e-12f) 0f else -a.z / dz
        return GVector2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
    }

    /**
     * カメラの操作（移動・回転・ズーム）と状態。
     */
    open inner class GCameraWrapper {
        /**
         * One camera per wrapper; replacing cameraWrapper replaces the camera that updateCamera
         * edits.
         */
        val camera: GCamera = GCamera("Camera")

        @JvmName("getCameraFunc")
        fun getCamera(): GCamera = camera

        /** コンポーネントの1ピクセルあたりの文書の単位数 */
        var cameraScale: Float = 1f
            set(v) {
                // Zero, negative, NaN and infinite values are ignored, and the old scale stays.
                if (v > 0f && !v.isNaN() && !v.isInfinite()) field = v
            }

        /** 注視点（カメラ平面の座標） */
        val cameraLookAt: GVector3 = GVector3(0f, 0f, 0f)

        /** 左右反転（[GCameraManager.reflectH]） */
        var reflectH: Boolean
            get() = this@GCameraManager.reflectH
            set(v) {
                this@GCameraManager.reflectH = v
            }

        /** 水平・垂直の移動に絞るための記録 */
        private var parallelAxis: Int = 0

        /**
         * 文書全体が余白を除いたビューポートに収まるよう、拡大率と注視点を戻す。回転も戻す。
         */
        open fun reset() {
            // Before the first layout the viewport is a 1x1 placeholder, so the fit is deferred to
            // updateViewRect.
            if (!laidOut) {
                fitPending = true
                return
            }
            val m = viewMarginPxOnComponent
            val w = maxOf(1, viewportRect.width - m.left - m.right)
            val h = maxOf(1, viewportRect.height - m.top - m.bottom)
            // The larger ratio wins so that both sides fit: a 2000x1000 document in an 800x600
            // viewport gives max(2.5, 1.67) = 2.5.
            cameraScale = max(documentSize.width.toFloat() / w, documentSize.height.toFloat() / h)
            // 余白の偏りの分だけ注視点をずらす
            val offsetX = (m.left - m.right) * 0.5f * cameraScale
            val offsetY = (m.top - m.bottom) * 0.5f * cameraScale
            cameraLookAt.set(documentToCameraPlane(GVector2(documentSize.width * 0.5f - offsetX, documentSize.height * 0.5f - offsetY)))
            // Rotation is zeroed before updateCamera so the position is computed for an unrotated
            // camera.
            camera.transform.eulerAngles.set(0f, 0f, 0f)
            updateCamera(true)
            onCameraScaleChanged?.invoke()
        }

        /** ドラッグした分だけ画面を動かす */
        fun cameraWork_Offset(drag: DragGesture) {
            // Drag pixels times scale give document units, and reflectH flips the horizontal sign
            // so the image still follows the pointer; dragging 10 px right at scale 2 moves the
            // look-at 20 units left.
            val dx = drag.getDeltaX() * cameraScale * (if (reflectH) -1 else 1)
            val dy = drag.getDeltaY() * cameraScale
            cameraLookAt.x -= dx
            // Plane Y points up, so a downward drag raises the look-at and the image moves down
            // with the pointer.
            cameraLookAt.y += dy
            updateCamera(true)
        }

        /** ホイールで拡大縮小する（1段で√2倍） */
        open fun cameraWork_Wheel(event: UiMouseWheelEvent) {
            // factor is √2 raised to the rotation: a rotation of 2 gives 2, twice the document
            // units per pixel (zoomed out), and -2 gives 0.5.
            val factor = sqrt(2.0).pow(event.wheelRotation2.toDouble()).toFloat()
            val p = event.getLocalPoint()
            setCameraScale(factor, GVector2(p.x.toFloat(), p.y.toFloat()))
        }

        fun resetParallelFlags() {
            parallelAxis = 0
        }

        /** 注視点のまわりの回転を戻す */
        fun cameraWork_ArcAround_Reset() {
            camera.transform.eulerAngles.x = 0f
            camera.transform.eulerAngles.y = 0f
            updateCamera(true)
        }

        /** 注視点のまわりに回す（度） */
        fun cameraWork_ArcAround_Relative(rotX: Float, rotY: Float) {
            // Tilt is clamped to ±89 degrees on both axes, so the camera never turns edge-on to
            // the plane.
            camera.transform.eulerAngles.x = (camera.transform.eulerAngles.x + rotX).coerceIn(-89f, 89f)
            camera.transform.eulerAngles.y = (camera.transform.eulerAngles.y + rotY).coerceIn(-89f, 89f)
            updateCamera(true)
        }

        /** 画面の回転（度）をドラッグの横移動で変える */
        fun cameraWork_RotationZ(drag: DragGesture) {
            // Half a degree per pixel of horizontal drag.
            camera.transform.eulerAngles.z += drag.getDeltaX() * 0.5f
            updateCamera(true)
        }

        /**
         * 画面の回転を grid 度刻みで変える。lastRotation からドラッグした分を丸め、新しい基準を返す。
         */
        fun cameraWork_RotationZ_Grid(drag: DragGesture, lastRotation: Float, grid: Float): Float {
            val target = lastRotation + drag.getDeltaX() * 0.5f
            // Snaps to the nearest multiple of grid: lastRotation 30 plus 25 px (12.5 degrees)
            // gives 42.5, which becomes 45 with a grid of 15; a grid of 0 or less leaves it
            // unsnapped.
            val snapped = if (grid > 0f) (target / grid).roundToInt() * grid else target
            camera.transform.eulerAngles.z = snapped
            updateCamera(true)
            return if (snapped != lastRotation) snapped else lastRotation
        }

        fun cameraWork_RotationZ_Reset() {
            camera.transform.eulerAngles.z = 0f
            updateCamera(true)
        }

        /**
         * 横のドラッグ量 dx（ピクセル）を、現在の拡大率での奥行きの移動に換算して base に足す。
         */
        fun calculate_TranslateZ_Layer_Offset(dx: Float, base: Float): Float = base + dx * cameraScale * 0.01f
    }

    /**
     * The step lookups allow a 0.01 tolerance, so a percent already on a step, such as 33.3, moves
     * to the next one; zoomInStep(100) is 150 and zoomOutStep(2) is null.
     */
    companion object {
        /** 注視点からカメラまでの距離 */
        fun defaultZ(): Float = 1000f

        /** ズームボタンの段階（%） */
        private val zoomSteps = floatArrayOf(
            2f, 3f, 5f, 8f, 10f, 15f, 20f, 25f, 33.3f, 50f, 66.7f, 75f, 100f, 150f, 200f, 300f, 400f,
            600f, 800f, 1200f, 1600f, 2400f, 3200f
        )

        /** percent より大きい次の段階。最大ならnull */
        fun zoomInStep(percent: Float): Float? = zoomSteps.firstOrNull { it > percent + 0.01f }

        /** percent より小さい次の段階。最小ならnull */
        fun zoomOutStep(percent: Float): Float? = zoomSteps.lastOrNull { it < percent - 0.01f }

        /** 正射影（bottom > top ならY下向き） */
        fun orthoMatrix(left: Float, right: Float, bottom: Float, top: Float, near: Float, far: Float): GMatrix44 =
            GMatrix44().apply {
                // Same formulas as RenderSystem.ortho; with bottom greater than top, m11 is
                // negative and Y points down.
                m00 = 2f / (right - left)
                m11 = 2f / (top - bottom)
                m22 = -2f / (far - near)
                m03 = -(right + left) / (right - left)
                m13 = -(top + bottom) / (top - bottom)
                m23 = -(far + near) / (far - near)
            }
    }
}
