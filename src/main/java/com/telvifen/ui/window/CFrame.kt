package com.telvifen.ui.window

import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.menu.CMenuBar
import com.telvifen.uibuilder.actions.ChildBinder
import javax.swing.JFrame
import javax.swing.WindowConstants
import kotlin.reflect.KMutableProperty

/**
 * JFrameを包むウィンドウ.
 *
 * Made by CX layouts too (no-argument constructor; `title`, `<contentPane>` and `<menuBar>` go to
 * the setters of the same name). Properties that Kotlin callers also use in the Java form
 * (`setTitle(t)`, `setContentPane(w)` ...) have a function of that name beside them.
 */
open class CFrame(title: String) : CWindow(SwingFrame()) {

    /**
     * For CX layouts, which build the frame first and set the title afterwards.
     */
    constructor() : this("")

    /**
     * CFrameが包むJFrame. Lets code that only holds the AWT window tell a frame of this toolkit.
     */
    interface CFrameMarker {
        val cFrame: CFrame?
    }

    private class SwingFrame : JFrame(), CFrameMarker {
        /**
         * Null while the frame is not yet registered in WindowRegistry, which happens only in
         * CWindow's init.
         */
        override val cFrame: CFrame?
            get() = CWindow.getCWindow(this) as? CFrame
    }

    /** 閉じるボタンを押したときの動作 */
    enum class CloseOperation(val swingValue: Int) {
        DO_NOTHING_ON_CLOSE(WindowConstants.DO_NOTHING_ON_CLOSE),
        HIDE_ON_CLOSE(WindowConstants.HIDE_ON_CLOSE),
        DISPOSE_ON_CLOSE(WindowConstants.DISPOSE_ON_CLOSE),
        EXIT_ON_CLOSE(WindowConstants.EXIT_ON_CLOSE);

        companion object {
            /** Unknown Swing values read as HIDE_ON_CLOSE. */
            fun fromSwing(value: Int): CloseOperation = entries.firstOrNull { it.swingValue == value } ?: HIDE_ON_CLOSE
        }
    }

    val jFrame: JFrame
        /**
         * jWindow is always the SwingFrame passed to CWindow by the constructor, so the cast
         * holds.
         */
        @JvmName("jFrameValue") get() = jWindow as JFrame

    fun getJFrame(): JFrame = jFrame

    init {
        jFrame.title = title
    }

    var title: String
        get() = jFrame.title ?: ""
        set(v) {
            jFrame.title = v
        }

    /**
     * The JVM name keeps this function apart from the property's generated setter, which has the
     * same JVM signature. The other ...Value names do the same.
     */
    @JvmName("setTitleValue")
    fun setTitle(v: String) {
        title = v
    }

    /**
     * 内容のWidget. It becomes the content pane of the JFrame; null leaves an empty pane.
     */
    var contentPane: CWidget? = null
        set(v) {
            field = v
            // JFrame rejects a null content pane, so a fresh empty panel takes its place.
            jFrame.contentPane = v?.jComponent ?: javax.swing.JPanel()
            jFrame.revalidate()
        }

    @JvmName("setContentPaneValue")
    fun setContentPane(v: CWidget?) {
        contentPane = v
    }

    var menuBar: CMenuBar? = null
        set(v) {
            field = v
            // Null removes the frame's menu bar.
            jFrame.jMenuBar = v?.jMenuBar
            jFrame.revalidate()
        }

    @JvmName("setMenuBarValue")
    fun setMenuBar(v: CMenuBar?) {
        menuBar = v
    }

    var defaultCloseOperation: CloseOperation
        get() = CloseOperation.fromSwing(jFrame.defaultCloseOperation)
        set(v) {
            jFrame.defaultCloseOperation = v.swingValue
        }

    @JvmName("setDefaultCloseOperationValue")
    fun setDefaultCloseOperation(v: CloseOperation) {
        defaultCloseOperation = v
    }

    var isResizable: Boolean
        get() = jFrame.isResizable
        set(v) {
            jFrame.isResizable = v
        }

    /** Inverse of Swing's undecorated flag; it can only change while the frame is not displayable. */
    var isTitleBarVisible: Boolean
        get() = !jFrame.isUndecorated
        set(v) {
            jFrame.isUndecorated = !v
        }

    @JvmName("setTitleBarVisibleValue")
    fun setTitleBarVisible(v: Boolean) {
        isTitleBarVisible = v
    }

    override fun revalidate() {
        // The content is revalidated first, then the window.
        contentPane?.revalidate()
        super.revalidate()
    }

    /**
     * UIビルダーでの扱い: the frame is edited through a [UBCFramePane] that holds its content.
     */
    val uibuilderSupport: ChildBinder? by lazy { BuilderSupport(this) }

    class BuilderSupport(val frame: CFrame) : ChildBinder {
        /** The widget that stands for the frame on the builder's canvas. */
        val rootWidget: UBCFramePane by lazy { UBCFramePane(frame) }

        /**
         * The properties the builder edits as the frame's children.
         */
        override fun getProperties(): Array<KMutableProperty<*>> = arrayOf(CFrame::contentPane, CFrame::menuBar)

        override fun insertChildren(container: CContainer, widgets: List<CWidget>, index: Int) {
            rootWidget.uibuilderSupport.insertChildren(container, widgets, index)
        }
    }

    /**
     * A pane that shows the content of a frame on the builder's canvas. [unwrapCFrame] gives the
     * content back to the frame (to save it) and [wrapCFrame] takes it again.
     */
    class UBCFramePane(val frame: CFrame) : CBorderPane() {
        init {
            // The pane takes the content as soon as it is made, so the frame shows an empty pane
            // while the builder holds it.
            wrapCFrame()
        }

        /** Moves the content of the frame into this pane. */
        fun wrapCFrame() {
            val content = frame.contentPane ?: return
            // This drops the frame's reference to the content, so unwrapCFrame is the way back.
            frame.contentPane = null
            center = content
        }

        /** Gives the content back to the frame and returns the frame. */
        fun unwrapCFrame(): CFrame {
            // With no content in the pane, the frame is returned unchanged.
            val content = center ?: return frame
            // Taken out of this pane before the frame adds it as its content pane.
            jPanel.remove(content.jComponent)
            frame.contentPane = content
            return frame
        }
    }
}
