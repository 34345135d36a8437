/*
 * Drives the UI builder application. It owns the shared BuilderContext, the main window
 * controller, the loaded library items and the list of open document controllers, and it turns
 * command strings into document operations. Commands reach performCommand2 either from the main
 * frame, which forwards everything except its own command, or from menu strings such as
 * CMD_INSERT(...) and CMD_WRAP_IN(...). For those two, a class name is parsed out of the string
 * and instantiated by reflection. Creating or opening a document builds a DocumentController,
 * calls onInit, fills its document and then assigns currentDocument, whose setter refreshes every
 * main-frame panel. Library items are loaded from UBLibraryItems.cx during construction, and each
 * item's icon is collected by class name.
 */
package com.telvifen.uibuilder

import com.telvifen.type.CIcon
import com.telvifen.type.CMap
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.cx.CXLoader
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.ExtensionFileFilter
import com.telvifen.ui.window.FileChooser
import com.telvifen.uibuilder.about.AboutDialogCtrl
import com.telvifen.uibuilder.actions.CommandHandler
import com.telvifen.uibuilder.context.BuilderContext
import com.telvifen.uibuilder.doc.DocumentController
import com.telvifen.uibuilder.palette.LibraryItem
import com.telvifen.uibuilder.palette.UBLibraryCtrl
import com.telvifen.util.DebugUtil
import com.telvifen.util.FileUtils
import com.telvifen.util.UUOption
import com.telvifen.util.allElementsEqual
import com.telvifen.util.debug.ClassFileLocator
import com.telvifen.util.log.AppLogger
import jp.lanlanex.framework.debug.inspect.DebugContext
import app.text.Messages
import java.io.File
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileFilter

class UBAppCtrl : CommandHandler, UiBuilder, ClippingMaskPool {

  private val model = BuilderContext(this)

  val paletteCtrl = LayoutConfig(this)

  private val aboutDialog = AboutDialogCtrl()

  val mainFrame = UBMainFrameCtrl(this, model)

  private val documents = ArrayList<DocumentController>()

  /**
   * Filled by loadLibraryItems during construction; it is declared above libraryItems so the map
   * already exists when that initializer writes to it.
   */
  override val icons = HashMap<String, CIcon>()

  /**
   * Loaded once while the controller is constructed; a null load throws from the !! in
   * loadLibraryItems, and the controller is then never created.
   */
  val libraryItems = loadLibraryItems("UBLibraryItems.cx")

  private val defaultDocument = DocumentController(this, model)

  /**
   * The initial value is stored without running the setter, so no panel refresh happens for
   * defaultDocument; every later assignment refreshes the main frame.
   */
  var currentDocument: DocumentController = defaultDocument
    set(controller) {
      field = controller
      refreshMainFrame()
    }

  /**
   * Suffix for placeholder titles; it is post-incremented, so the first new document is NewDoc0
   * and the next NewDoc1.
   */
  private var untitledCount = 0

  override val documentController: DocumentController
    get() = currentDocument

  override val layoutConfig: LayoutConfig
    get() = paletteCtrl

  override val map: CMap
    get() = libraryItems

  /**
   * Built on first access and reused afterwards; the Panel it carries forwards refresh to the
   * inspector.
   */
  override val viewHolder: UiBuilder.ViewHolder by lazy {
    UiBuilder.ViewHolder(mainFrame.canvasCtrl, mainFrame.hierarchyCtrl, object : UiBuilder.Panel {
      override fun refresh() = mainFrame.inspectorCtrl.refresh()
    })
  }

  override fun repaint() = mainFrame.canvasCtrl.repaint()
 
  override fun performCommand2(command: String) {
    // Exact command names are matched first. Only unmatched strings are tested for the CMD_INSERT
    // and CMD_WRAP_IN prefixes, and anything else is logged both as a warning and as an assertion
    // failure.
    when (command) {
      "CMD_NEW" -> createNewDocument()
      "CMD_DELETE" -> currentDocument.clearWidgets()
      "CMD_DEBUG_UPDATE_DOCUMENT" -> mainFrame.refreshPanels()
      "CMD_SAVE_AS" -> saveDocumentAs()
      "CMD_OPEN_LIBRARY_ITEMS_CX" -> {
        val file = ClassFileLocator.instance.findFile("UBLibraryItems.cx")
        if (file != null) {
          ClassFileLocator.instance.openFile(file)
        }
      }
      "CMD_ABOUT" -> (aboutDialog.cxRoot as CFrame).show()
      "CMD_OPEN_LIBRARY_CTRL" -> ClassFileLocator.instance.openClassFile(UBLibraryCtrl::class.java)
      "CMD_OPEN" -> openFileDialog()
      "CMD_EXIT" -> exitApp()
      "CMD_SAVE" -> saveDocument()
      else -> if (command.startsWith("CMD_INSERT")) {
        insertWidget(command)

      } else if (command.startsWith("CMD_WRAP_IN")) {
        wrapInContainer(command)
      } else {
        AppLogger.instance.warn("Not Supported Command : $command")
        DebugUtil.logAssertionError(false)
      }
    }
  }


  private fun insertWidget(command: String) {
    try {
      // command 例　"CMD_INSERT( mypackage.CMyVBox)" 
      var name = command.substringAfter("(")
      // Takes the text after the first '(' and before the last ')', trimmed; the example above
      // yields mypackage.CMyVBox.
      name = name.substringBeforeLast(")").trim()

      // Needs a public no-argument constructor; a missing class or failed construction lands in
      // the catch, which prints the stack trace and changes nothing.
      val obj = Class.forName(name).newInstance()
      val holder = model.docHolder.getWidgetBuffer()
      // Only the first selected widget is the target; with nothing selected the method returns
      // without inserting.
      val target = holder.selectedWidgets.firstOrNull() as CWidget? ?: return

      // When the new object is not a widget or the target is not a container, nothing is added and
      // no message is shown.
      if (obj is CWidget && target is CContainer) {
        target.add(obj)
        model.builder.rebuild()
      }

    } catch (t: Throwable) {
      t.printStackTrace()
    }
  }


  private fun wrapInContainer(command: String) {
    try {
      // command 例　"CMD_WRAP_IN( mypackage.CMyVBox)" 
      var name = command.substringAfter("(")
      name = name.substringBeforeLast(")").trim()

      val obj = Class.forName(name).newInstance()
      val holder = model.docHolder.getWidgetBuffer()
      val targets = holder.selectedWidgets
      // Only logs when the class is not a container; execution continues, and the obj check
      // further down then skips the wrap.
      DebugUtil.logAssertionError(obj is CContainer)

      val widgets = targets.filterIsInstance<CWidget>()

      // Non-widget selections were filtered out above, so an empty or all-non-widget selection
      // does nothing.
      if (widgets.size == 0) {
        return
      }
      val parents = widgets.map { it.parent }
      // When allElementsEqual reports the parents as differing, a warning is shown and nothing is
      // wrapped.
      if (parents.allElementsEqual() == false) {
        UUOption.instance.showWarning(Messages.instance.identity("異なる親に入った要素をラップすることは出来ません"))
        return
      }

      if (obj is CContainer) {
        // Sorting by index in the parent keeps the wrapped widgets in their original order. The
        // parent and the first widget's index are read before any widget is added to obj, because
        // obj is later inserted at that index.
        val orderMaintainingWidget = widgets.sortedWith(Finder.WidgetOrderComparator())
        val parent = orderMaintainingWidget.first().parent!!
        val orderMaintainingIndex = Finder.indexInParent(orderMaintainingWidget.first())

        for (widget in orderMaintainingWidget) {
          obj.add(widget)
        }

        // A selection directly under the document's rootPane is wrapped by making obj the document
        // content, instead of adding obj to the pane.
        if (parent == model.document.rootPane) {
          model.document.content = obj
        } else {
          parent.add(obj, orderMaintainingIndex)
        }

        if (widgets.any { it == model.document.content }) {
          model.document.content = parent
        }
        model.builder.rebuild()
      }

    } catch (t: Throwable) {
      t.printStackTrace()
    }
  }

  private fun saveDocument() {
    currentDocument.saveDocument()
    println("CMD_SAVE!!")
  }

  private fun saveDocumentAs() {
    currentDocument.chooseAndSave()
    println("CMD_SAVE_AS!!")
  }

  fun createNewDocument() {
    val newDocumCtrl = DocumentController(this, model)

    // The controller is initialised before its document is filled, the same order openFile uses.
    newDocumCtrl.onInit()

    val document = newDocumCtrl.document

    //仮ドキュメントの中身作成
    val vbox = CVBox()
    vbox.setPrefSize(CSize(200, 200))

    document.content = vbox
    newDocumCtrl.document.title = "NewDoc" + untitledCount++

    documents.add(newDocumCtrl)

    // Assigning currentDocument last makes the setter refresh the panels after the document is
    // filled and listed.
    currentDocument = newDocumCtrl
  }

  fun openFileDialog() {
    val f = FileChooser.instance
    val dialog = f.shared()
    val cx = ExtensionFileFilter(Messages.instance.identity("CXファイル"), ".cx", ".cx")
    dialog.setFilters(arrayOf(cx))
    // Only the .cx filter is installed, so selecting filter 0 makes it the active one.
    dialog.selectFilter(dialog.getFilters()[0] as FileFilter)

    // The dialog result goes to FileUtils.whenSelected, with openFile as the callback for the
    // chosen file.
    FileUtils.whenSelected(dialog.show()) { openFile(it) }
  }

  fun openFile(file: File) {
    // A missing file shows a message with its absolute path and leaves the current document
    // unchanged.
    if (file.exists() == false) {
      UUOption.instance.showMessage(Messages.instance.identity("ファイルが見つかりません\n\n" + file.absolutePath))
      return
    }
    val fc = FileChooser.instance
    // Points the shared chooser at the file's folder so the next open dialog starts there; because
    // this runs before loading, it happens even when loading fails.
    fc.shared().setCurrentDirectory(file.parentFile)

    // An exception and a null result both end with the same error message and no new document.
    val onOpenFile = try {

      CXLoader(file).load<Any>()

    } catch (t: Exception) {
      t.printStackTrace()
      UUOption.instance.showError(Messages.instance.identity("ファイルオープンに失敗しました\n\n" + file.absolutePath))
      return
    }

    if (onOpenFile == null) {
      UUOption.instance.showError(Messages.instance.identity("ファイルオープンに失敗しました\n\n" + file.absolutePath))
      return
    }

    // A loaded CFrame is unwrapped to the root widget of its builder support and must carry
    // uibuilderSupport, since the !! throws outside the try otherwise.
    val frame = when (onOpenFile) {
      is CFrame -> {
        (onOpenFile.uibuilderSupport!! as CFrame.BuilderSupport).rootWidget
      }
      else -> onOpenFile
    }

    // Anything that is not a widget after unwrapping is rejected, with its class shown in the
    // error.
    val target = if (frame is CWidget) {
      frame
    } else {
      UUOption.instance.showError(Messages.instance.identity("このアプリケーションで未対応のデータ型です\n\n" + frame.javaClass))
      return
    }

    val newControl = DocumentController(this, model)
    newControl.onInit()
    newControl.document.content = target

    newControl.document.title = file.name
    newControl.document.file = file

    documents.add(newControl)
    // currentDocument is switched before updateTitle runs, and its setter refreshes the panels.
    currentDocument = newControl
    mainFrame.updateTitle()

    if (DebugUtil.developerMode) {
      DebugContext.getInstance().put("rootComp", (frame))   //クイックデバッグ用
    }
  }

  fun refreshMainFrame() {
    mainFrame.refreshPanels()
  }

  fun exitApp() {
    System.exit(0)
  }

  private fun loadLibraryItems(cxName: String): CMap {
    // Loads the named resource with this controller passed to the loader; the !! throws if the
    // loader returns null.
    val libraryItems = CXLoader(cxName, controller = this).load<CMap>()!!

    // Each entry from traverseNotOnlyCMap is cast to CMap.Entry. For each LibraryItem with an
    // icon, the icon is stored under its class name, and a repeated class name keeps the last
    // icon.
    for (item in libraryItems.traverseNotOnlyCMap()) {
      val itemValue = (item as CMap.Entry).value
      if (itemValue is LibraryItem) {
        itemValue.icon?.let { icons[itemValue.className] = it }
      }
    }
    return libraryItems
  }

  class Finder {
    companion object {
      fun indexInParent(widget: CWidget): Int {
        // Returns -1 for a widget without a parent.
        return widget.parent?.getIndexOf(widget) ?: -1
      }
    }

    class WidgetOrderComparator : Comparator<CWidget> {
      override fun compare(first: CWidget, second: CWidget): Int {
        // Orders by index in the parent: indices 3 and 1 give 2, so the widget at index 1 sorts
        // first.
        return indexInParent(first) - indexInParent(second)
      }
    }
  }

  companion object {
    /**
     * Created on first access, which main performs inside invokeLater, so the controller is built
     * on the Swing event thread.
     */
    private val instance = lazy { UBAppCtrl() }

    /** UIビルダーの起動: the builder and its main window. */
    @JvmStatic
    fun main(args: Array<String>) {
      SwingUtilities.invokeLater { instance.value.mainFrame.frame.show() }
    }
  }
}
