/*
 * Holds one edited UI document: the root widget tree, the wrapper pane that displays it, a size, a
 * title and an optional file. The wrapper refuses normal child edits, so assigning content is the
 * only way in, and its setter pushes the new widget into the wrapper through setRoot_internal.
 * Each new document starts with a sample border pane built fresh for that instance.
 */
package com.telvifen.uibuilder.doc

import app.text.Messages
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.util.DebugUtil
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.io.File

class UBDocument {
    companion object {
        private val logger: Logger = LogManager.getLogger()

        /**
         * Builds the initial content, so each new document starts with its own widget instance.
         */
        private fun dummyPane(): CBorderPane = CBorderPane().apply {
            top = CLabel("DUMMY_COMPONENT")
            center = CVBox(arrayOf(CButton("Button1"), CButton("Button2"), CLabel("Hello")))
        }
    }

    /**
     * Declared before content and the init block so that the wrapper already exists when the
     * initial content is installed.
     */
    val rootPane: CSimplePane = XCRootWrapper()

    /**
     * 編集対象となるルートコンポーネント
     */
    var content: CWidget = dummyPane()
        set(value) {
            field = value
            (rootPane as XCRootWrapper).setRoot_internal(value)
        }

    /**
     * The content initializer bypasses the setter, so this block installs the initial content. It
     * must stay after content's declaration so that content is already set.
     */
    init {
        (rootPane as XCRootWrapper).setRoot_internal(content)
    }

    /**
     * Defaults to 200 by 400. Reading size builds a new CSize from these fields, and assigning it
     * copies both values in.
     */
    private var width: Int = 200
    private var height: Int = 400
    var size: CSize
        get() = CSize(this.width, this.height)
        set(value) {
            this.width = value.width
            this.height = value.height
        }
    
    /**
     * ファイルパス
     *
     * 未保存状態の場合は null
     */
    var file: File? = null
    var title: String = "Untitled"

    /** The views that show this document: the root wrapper and the edited content. */
    val primaryView: CWidget get() = rootPane
    val secondaryView: CWidget get() = content

    /** The pane that holds the document on the canvas. */
    val canvasPane: CWidget get() = rootPane

    /** The root of the edited widgets. */
    val rootWidget: CWidget get() = content

    /**
     * center, add, remove and removeAll all throw, so only setRoot_internal, which writes
     * super.center directly, can change the child.
     */
    private class XCRootWrapper : CSimplePane() {
        fun setRoot_internal(widget: CWidget) {
            super.center = widget
            // After the center is replaced, the wrapper should hold exactly one child, and a
            // mismatch goes to the assertion log.
            DebugUtil.logAssertionError(super.getChildrenCount() == 1)
        }

        override var center: CWidget?
            get() = super.center
            set(value) {
                throw IllegalStateException(message())
            }

        override fun add(child: CWidget, index: Int) {
            throw Exception(message())
        }

        override fun remove(child: CWidget): Nothing {
            throw Exception(message())
        }

        override fun removeAll(): Nothing {
            throw Exception(message())
        }

        private fun message(): String {
            return Messages.translate("illegal state : wrapper\u3000のaddなどを 直接呼ばずに rootComp = でセットする")
        }
    }
}
