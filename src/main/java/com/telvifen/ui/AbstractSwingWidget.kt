/*
 * Base for widgets backed by one AWT/Swing component. Subclasses supply geometry, focus, the
 * owning window and the components that carry mouse and key events, while this class holds the
 * backing component and routes component events and drop targets to it. The move, resize, show and
 * hide handlers share one ComponentListenerAdapter. It is created on the first handler
 * registration and attached to the backing component at that moment. Each event is wrapped in a
 * ComponentEventWrapper and passed to whichever handler is stored at that time.
 */
package com.telvifen.ui

import com.telvifen.core.ICoreObject
import com.telvifen.inspector.HideInInspector
import com.telvifen.meta.IMetaAccessible
import com.telvifen.type.CPoint
import com.telvifen.type.CRect
import com.telvifen.type.CSize
import com.telvifen.ui.event.ComponentEventWrapper
import com.telvifen.ui.window.CWindow
import java.awt.Component
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetListener
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener

/**
 * Swingを使う場合のWidgetの実装
 *
 */
abstract class AbstractSwingWidget : ICoreObject, IMetaAccessible, IOption {

  //////////////////////////////////
  // abstract
  /////////////////////////////////
  abstract val swingMouseEventComponents: List<Component>
  /**
   * Unlike the mouse list, entries here may be null.
   */
  abstract val swingKeyEventComponents: List<Component?>
  abstract val x: Int
  abstract val y: Int
  abstract val width: Int
  abstract val height: Int
  @HideInInspector
  abstract val rectOnScreen: CRect?
  @HideInInspector
  abstract val locationOnScreen: CPoint?
  @HideInInspector
  abstract var rect: CRect

  abstract var size: CSize

  abstract var location: CPoint

  abstract fun requestFocus()

  abstract val window: CWindow?

  @HideInInspector
  var swingComponent: Component = CWidget.unknownComponent()
    protected set

  /**
   * The JVM name keeps this method from clashing with the setter generated for dropTargetListener,
   * since both would otherwise compile to setDropTargetListener taking a DropTargetListener.
   */
  @JvmName("setDropTargetListenerValue")
  fun setDropTargetListener(lis: DropTargetListener) {
    dropTargetListener = lis
  }

  /**
   * ドロップを受け取るリスナー. Setting one makes the current swingComponent a drop target for
   * it (as [setDropTargetListener]).
   */
  var dropTargetListener: DropTargetListener? = null
    set(lis) {
      field = lis
      // A null listener is only stored, and no DropTarget is created or removed; each non-null
      // assignment constructs a new DropTarget on the current swingComponent.
      if (lis != null) DropTarget(swingComponent, lis)
    }

  /////////////////////////////////////////////////
  // component listener
  ////////////////////////////////////////////////
  var myComponentListener: ComponentListenerAdapter? = null

  /**
   * リスナーの設定.リスナーがセットされた時点でセットアップ
   */
  private fun setupCompoenntListener() {
    // The null check means only the first registration creates and attaches the adapter, so later
    // handlers reuse it and events are not delivered twice.
    if (myComponentListener == null) {
      myComponentListener = ComponentListenerAdapter()

      // Componentにアタッチ
      swingComponent.addComponentListener(myComponentListener)
    }
  }

  // koltinでjavaの内部クラスを直接表現するとき、内部クラスはinnerを付けるのがお作法っぽいです.
  inner class ComponentListenerAdapter : ComponentListener {
    override fun componentMoved(e: ComponentEvent) {
      // With no handler stored, the event is ignored.
      componentMovedFunc?.invoke(ComponentEventWrapper(e))
    }

    override fun componentResized(e: ComponentEvent) {
      componentResizedFunc?.invoke(ComponentEventWrapper(e))
    }

    override fun componentShown(e: ComponentEvent) {
      componentShownFunc?.invoke(ComponentEventWrapper(e))
    }

    override fun componentHidden(e: ComponentEvent) {
      componentHiddenFunc?.invoke(ComponentEventWrapper(e))
    }
  }

  private var componentMovedFunc: ((ComponentEventWrapper) -> Unit)? = null

  fun setOnComponentMoved(f: (ComponentEventWrapper) -> Unit) {
    setupCompoenntListener()
    componentMovedFunc = f
  }

  private var componentResizedFunc: ((ComponentEventWrapper) -> Unit)? = null

  fun setOnComponentResized(f: (ComponentEventWrapper) -> Unit) {
    setupCompoenntListener()
    componentResizedFunc = f
  }

  /** The moved and resized handlers as properties (the same ones [setOnComponentMoved] and [setOnComponentResized] set). */
  var onComponentMoved: ((ComponentEventWrapper) -> Unit)?
    get() = componentMovedFunc
    /**
     * Renamed on the JVM because the plain property setter would collide with setOnComponentMoved,
     * which takes the same function type; assigning null still attaches the adapter but clears the
     * handler.
     */
    @JvmName("onComponentMovedValue") set(f) {
      setupCompoenntListener()
      componentMovedFunc = f
    }

  var onComponentResized: ((ComponentEventWrapper) -> Unit)?
    get() = componentResizedFunc
    @JvmName("onComponentResizedValue") set(f) {
      setupCompoenntListener()
      componentResizedFunc = f
    }

  private var componentShownFunc: ((ComponentEventWrapper) -> Unit)? = null

  /**
   * Shown and hidden handlers have no property form and are set only through these methods.
   */
  fun setOnComponentShown(f: (ComponentEventWrapper) -> Unit) {
    setupCompoenntListener()
    componentShownFunc = f
  }

  private var componentHiddenFunc: ((ComponentEventWrapper) -> Unit)? = null

  fun setOnComponentHidden(f: (ComponentEventWrapper) -> Unit) {
    setupCompoenntListener()
    componentHiddenFunc = f
  }
}
