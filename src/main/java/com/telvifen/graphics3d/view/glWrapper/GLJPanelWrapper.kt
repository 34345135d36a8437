/*
 * Hosts JOGL rendering in a Swing GLJPanel. An inner GLEventListener forwards the panel's init,
 * reshape, display and dispose events to every registered callback with a RenderContext. An inner
 * MouseAdapter turns Swing mouse events into CInputEvents and hands them to onInputEvent. The
 * surface size recorded in init and reshape backs screenBounds, while componentBounds and
 * viewportBounds read the panel's own size. The GL handed to callbacks is wrapped according to the
 * companion's glMode, and that wrapper is reused until the drawable's GL or the mode changes. An
 * optional FPSAnimator redraws the panel at a fixed rate.
 */
package com.telvifen.graphics3d.view.glWrapper

import com.jogamp.opengl.DebugGL3
import com.jogamp.opengl.GL3
import com.jogamp.opengl.GLAutoDrawable
import com.jogamp.opengl.GLCapabilities
import com.jogamp.opengl.GLContext
import com.jogamp.opengl.GLEventListener
import com.jogamp.opengl.TraceGL3
import com.jogamp.opengl.awt.GLJPanel
import com.jogamp.opengl.util.FPSAnimator
import com.telvifen.graphics3d.RenderContext
import com.telvifen.type.CRect
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.UiMouseWheelEvent
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.util.log.AppLogger
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Swing の GLJPanel で3Dを描くコンポーネント。
 *
 * 登録した [GLRenderCallback] に、初期化・大きさの変更・描画・破棄を伝える。マウスの入力は
 * [onInputEvent] に渡す（ドラッグは [DragGesture]、ホイールは [UiMouseWheelEvent]）。
 *
 * @param glContext 資源を共有するコンテキスト（[com.telvifen.graphics3d.shader.BufferHelper.createGLContext]）
 */
class GLJPanelWrapper(capabilities: GLCapabilities, glContext: GLContext? = null) : GLComponentHost {

    /**
     * The Swing component the caller adds to its layout, since the wrapper itself is not a
     * component.
     */
    val jComponent: GLJPanel = GLJPanel(capabilities)

    /**
     * Iteration works on a snapshot, so a callback added while an event is being forwarded does
     * not disturb that loop and first receives the next event.
     */
    private val callbacks = CopyOnWriteArrayList<GLRenderCallback>()

    /** マウスの入力を受け取る */
    var onInputEvent: ((CInputEvent) -> Unit)? = null

    private var animator: FPSAnimator? = null

    /**
     * These start at 1 until the first init or reshape reports the real size in device pixels.
     */
    private var surfaceWidth = 1
    private var surfaceHeight = 1

    init {
        // Sharing a context lets GL resources created in it be used by this panel as well.
        glContext?.let { jComponent.setSharedContext(it) }
        jComponent.addGLEventListener(Listener())
        val mouse = MouseHandler()
        jComponent.addMouseListener(mouse)
        jComponent.addMouseMotionListener(mouse)
        jComponent.addMouseWheelListener(mouse)
    }

    /** コンポーネント全体（コンポーネント座標、論理ピクセル） */
    val rect: CRect
        get() = CRect(0, 0, jComponent.width, jComponent.height)

    override val componentBounds: CRect
        get() = CRect(jComponent.x, jComponent.y, jComponent.width, jComponent.height)

    /** 描画に使う領域（コンポーネント座標、論理ピクセル） */
    override val viewportBounds: CRect
        get() = CRect(0, 0, maxOf(1, jComponent.width), maxOf(1, jComponent.height))

    /** 描画面の大きさ（デバイスのピクセル） */
    override val screenBounds: CRect
        get() = CRect(0, 0, surfaceWidth, surfaceHeight)

    override fun addGLCallback(callback: GLRenderCallback) {
        callbacks.add(callback)
    }

    fun repaint() {
        jComponent.repaint()
    }

    /** Gives the view the keyboard focus. */
    fun requestFocus() {
        jComponent.requestFocusInWindow()
    }

    /** Lays the panel out again. */
    fun revalidate() {
        jComponent.revalidate()
    }

    //------------------------------------------------------------
    // animation
    //------------------------------------------------------------

    val isAnimationStarted: Boolean
        get() = animator?.isAnimating == true

    /** 毎秒 fps 回描き直す */
    fun startAnimation(fps: Int) {
        // The old animator is stopped and detached first, so the panel belongs to only one
        // animator at a time.
        stopAnimation()
        // The third argument asks FPSAnimator for fixed-rate scheduling.
        animator = FPSAnimator(jComponent, fps, true).also { it.start() }
    }

    /** The panel is also taken off the animator, as a panel takes only one animator at a time. */
    fun stopAnimation() {
        animator?.let {
            it.stop()
            it.remove(jComponent)
        }
        animator = null
    }

    //------------------------------------------------------------
    // GL events
    //------------------------------------------------------------

    /** 検査用に包んだGL（元のGLと検査の種類が同じ間は使い回す） */
    private var wrapped: GL3? = null
    private var wrappedBase: GL3? = null
    private var wrappedMode: GlMode? = null

    private fun context(drawable: GLAutoDrawable): RenderContext {
        val base: GL3 = drawable.gl.getGL3()
        val mode = glMode
        // The base GL is compared by identity, so a new GL from the drawable gets a fresh wrapper.
        // The mode is re-read on every event, so a setGlMode change applies from the next event.
        if (wrappedBase !== base || wrappedMode != mode) {
            wrapped = when (mode) {
                GlMode.DEBUG -> DebugGL3(base)
                GlMode.TRACE -> TraceGL3(base, System.out)
                GlMode.NORMAL -> base
            }
            wrappedBase = base
            wrappedMode = mode
        }
        // wrapped is set by this point, because on the first call wrappedBase is null and the
        // branch above always runs.
        return RenderContext(wrapped!!, null, this)
    }

    private inner class Listener : GLEventListener {
        override fun init(drawable: GLAutoDrawable) {
            // The size is recorded before the callbacks run, so screenBounds is already correct
            // inside init3d.
            surfaceWidth = drawable.surfaceWidth
            surfaceHeight = drawable.surfaceHeight
            val rc = context(drawable)
            callbacks.forEach { it.init3d(rc) }
        }

        override fun reshape(drawable: GLAutoDrawable, x: Int, y: Int, width: Int, height: Int) {
            surfaceWidth = width
            surfaceHeight = height
            val rc = context(drawable)
            // The rectangle passes on the values exactly as JOGL gave them to reshape.
            val r = CRect(x, y, width, height)
            callbacks.forEach { it.resize3d(rc, r) }
        }

        override fun display(drawable: GLAutoDrawable) {
            val rc = context(drawable)
            for (cb in callbacks) {
                // Only display catches failures per callback, so one failing render3d is logged
                // and the later callbacks still draw. Exceptions in init, reshape and dispose are
                // not caught here.
                try {
                    cb.render3d(rc)
                } catch (e: RuntimeException) {
                    AppLogger.error("render3d : $e")
                    e.printStackTrace()
                }
            }
        }

        override fun dispose(drawable: GLAutoDrawable) {
            val rc = context(drawable)
            callbacks.forEach { it.dispose3d(rc) }
        }
    }

    //------------------------------------------------------------
    // input
    //------------------------------------------------------------

    private inner class MouseHandler : MouseAdapter() {
        private var gesture: DragGesture? = null

        private fun fire(e: CInputEvent) {
            onInputEvent?.invoke(e)
        }

        override fun mousePressed(e: MouseEvent) {
            // Pressing on the panel also gives it keyboard focus.
            jComponent.requestFocusInWindow()
            // Each press starts a new gesture, which the drags that follow update.
            gesture = DragGesture(e)
            fire(WidgetMouseEvent(e))
        }

        override fun mouseDragged(e: MouseEvent) {
            // A drag that arrives with no recorded press still gets a gesture, created from the
            // drag event itself.
            val g = gesture ?: DragGesture(e).also { gesture = it }
            g.onDrag(e)
            // Counts the drag events of the current gesture.
            g.setEventCount(g.getEventCount() + 1)
            fire(g)
        }

        override fun mouseReleased(e: MouseEvent) {
            val g = gesture
            // The gesture is cleared before firing, so the next press starts fresh. A release
            // without a gesture is sent as a plain mouse event instead.
            gesture = null
            if (g != null) {
                g.onRelease(e)
                fire(g)
            } else {
                fire(WidgetMouseEvent(e))
            }
        }

        override fun mouseMoved(e: MouseEvent) {
            fire(WidgetMouseEvent(e))
        }

        override fun mouseWheelMoved(e: MouseWheelEvent) {
            fire(UiMouseWheelEvent(e))
        }
    }

    companion object {
        /**
         * Shared by all instances and read on each GL event through context().
         */
        private var glMode: GlMode = GlMode.NORMAL

        fun getGlMode(): GlMode = glMode

        /** 以後の描画でのGLの検査方法（次の描画から反映される） */
        fun setGlMode(mode: GlMode) {
            glMode = mode
        }
    }
}
