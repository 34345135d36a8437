/*
 * Shared Swing helpers for widgets: building a top-level frame, composing margin, padding and
 * border onto a widget's JComponent, linking JComponents to widgets through a private
 * client-property key, and walking a widget tree. getWidget reads back what linkWidget stores,
 * while Window lookups go to CWindow instead. The object's initializer loads the window icon
 * library before any helper runs.
 */
package com.telvifen.ui

import app.text.Messages
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowIcons
import com.telvifen.util.DebugUtil
import com.telvifen.util.UUConfig
import com.telvifen.util.UiThreads
import com.telvifen.util.log.LogHelper
import org.apache.logging.log4j.Level
import java.awt.Component
import java.awt.Insets
import java.awt.Window
import java.util.ArrayList
import javax.swing.JComponent
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder

object ComponentUtils {

  init {
    WindowIcons.loadLibrary()
  }

  private val EMPTY_INSETS = Insets(0, 0, 0, 0)

  // ClientProperty で widget を紐付けるためのキー
  private val CLIENT_PROPERTY_KEY = object {}

  /*
  最も外側のクラスの名前を返す
   */
  fun topLevelName(c: Class<*>): String? {
    // Climbs enclosingClass until it reaches the outermost class; for Outer.Inner.Deep the result
    // is "Outer".
    var pointer = c
    do {
      val enclosingClass = pointer.enclosingClass
      if (enclosingClass == null) {
        // enclosingがない場合だけ名前を返す
        return when {
          pointer.simpleName == "Companion" -> pointer.enclosingClass.simpleName
          // for instant lambda
          pointer.simpleName.startsWith("main\$") -> pointer.enclosingClass.simpleName
          // 通常のクラス名
          else -> pointer.simpleName
        }
      } else {
        // あれば親を辿る
        pointer = enclosingClass
      }
    } while (true)
  }

  @Suppress("DuplicatedCode")
  fun createFrame(s: String, widget: CWidget): CFrame {
    // The frame is built on the UI thread, and the caller blocks until it is returned.
    return UiThreads.invokeAndReturn {
      val window = CFrame(s)
      window.contentPane = widget
      window.defaultCloseOperation = CFrame.CloseOperation.EXIT_ON_CLOSE
      window.isVisible = true
      window.pack()
      /*
      minimam sizes
       */
      val width = Math.max(window.width, 300)
      val height = Math.max(window.height, 200)
      window.setSize(width, height)

      // The bounds key is "CComponent_Utils " followed by the frame title.
      UUConfig.saveWindowBounds("CComponent_Utils $s", window, width, height)
      return@invokeAndReturn window
    }
  }

  fun applyBorder(widget: CWidget) {
    val margin = widget.margin.toEmptyBorder()
    val padding = widget.padding.toEmptyBorder()
    val border = widget.border?.jBorder
    // The component's current border is passed along, so any border already on it is included in
    // the composite.
    val old = widget.jComponent.border
    val final = CompositeBorder.create(margin, padding, border, old)

    // debug
    if (borderDepth(final, 0) > 100) {
      LogHelper.log(
              Messages.identity("GUI Border hierarchy is too deep."),
              Level.WARN
      )
    }
    widget.jComponent.border = final
  }

  /*
  Component から辿れる widget を取得.
  do nothing for other component
   */
  fun getWidget(component: Component?): AbstractSwingWidget? {
    when (component) {
      is JComponent -> {
        // A JComponent that linkWidget never tagged yields null.
        val value = component.getClientProperty(CLIENT_PROPERTY_KEY) ?: return null

        DebugUtil.logAssertionError(
                value is CWidget,
                {
                  Messages.identity(
                          "putClientProperty( CLIENT_PROPERTY_LINK_KEY  )にCComponent型以外が入っています: "
                  ) + value + " in " + component
                }
        )
        return value as CWidget
      }
      is Window ->
        return CWindow.getCWindow(component)
    }
    return null
  }

  /*
  link widget & component
   */
  fun linkWidget(component: JComponent, widget: CWidget) {
    // べき等になる。上書き
    component.putClientProperty(CLIENT_PROPERTY_KEY, widget)
  }

  private fun CInsets?.toEmptyBorder(): Border? {
    // A null insets value, or null jInsets, yields a null border rather than an empty one.
    return this?.jInsets?.let { EmptyBorder(it) }
  }

  /*
  ボーダーの階層の深さ. CompoundBorderのときだけ
   */
  private fun borderDepth(border: Border?, depth: Int): Int {
    // Compound(Empty, Compound(Empty, Line)) has depth 2, because the inner pair adds one more
    // level to the right branch.
    if (border is CompoundBorder) {
      return Math.max(
              borderDepth(border.outsideBorder, depth + 1),
              borderDepth(border.insideBorder, depth + 1)
      )
    } else {
      return depth
    }
  }

  /**
   * Delegates to the widget's traverse, so the order follows preAdd as traverse applies it.
   */
  class WidgetTreeIterable(private val comp: CWidget, private val preAdd: Boolean) :
          Iterable<CWidget> {

    override fun iterator(): Iterator<CWidget> = comp.traverse(preAdd)
  }

  class WidgetTreeIterator(private val comp: CWidget, private val preAdd: Boolean) :
          Iterator<CWidget> {
    /**
     * The whole tree is copied here at construction, so widgets added or removed later are not
     * seen by this iterator.
     */
    private val nodes = ArrayList<CWidget>()
    private var index = 0

    init {
      collect(nodes, comp, preAdd)
    }

    // preAdd が true なら親を子より先に、false なら子の後に追加する
    @Suppress("SameParameterValue")
    private fun collect(list: ArrayList<CWidget>, widget: CWidget, preAdd: Boolean) {
      // For container A with children B and C, preAdd true gives A, B, C and false gives B, C, A.
      if (preAdd) {
        list.add(widget)
      }
      if (widget is CContainer) {
        for (chWiget in widget.children) {
          collect(list, chWiget, preAdd)
        }
      }

      if (!preAdd) {
        list.add(widget)
      }
    }

    override fun hasNext(): Boolean {
      return nodes.size > index
    }

    override fun next(): CWidget {
      // Calling past the end throws IndexOutOfBoundsException from the list.
      return nodes[index++]
    }
  }
}
