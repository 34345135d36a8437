/*
 * Builds the builder's main window from the UBMainFrame.cx layout. It places the library,
 * inspector, hierarchy and canvas panels into four border panes, opens dropped files, and fills
 * the Insert and Wrap In menus from the library items. loadCX is overridden to call buildFrame, so
 * the frame is assembled whenever the CX root is loaded. The generated menu items carry
 * CMD_INSERT(...) and CMD_WRAP_IN(...) commands, and every command except CMD_HELLO is passed on
 * to the app controller.
 */
package com.telvifen.uibuilder

import com.telvifen.type.CMap
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.event.filedrop.dropFiles
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.window.CFrame
import com.telvifen.uibuilder.actions.CommandHandler
import com.telvifen.uibuilder.context.BuilderContext
import com.telvifen.uibuilder.context.BuilderController
import com.telvifen.uibuilder.palette.LibraryItem
import com.telvifen.uibuilder.palette.UBHierarchyCtrl
import com.telvifen.uibuilder.palette.UBInspectorCtrl
import com.telvifen.uibuilder.palette.UBLibraryCtrl
import com.telvifen.util.DebugUtil
import com.telvifen.util.UUConfig
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import org.apache.logging.log4j.LogManager

class UBMainFrameCtrl(
  private val appCtrl: UBAppCtrl,
  private val model: BuilderContext
) : CXLoadable("UBMainFrame.cx"), CommandHandler {

  /**
   * One BuilderController is shared by the library, inspector, hierarchy and canvas controllers
   * created below.
   */
  private val context = BuilderController(appCtrl, model)

  private val libraryCtrl = UBLibraryCtrl(this, context)

  val inspectorCtrl = UBInspectorCtrl(context)

  val hierarchyCtrl = UBHierarchyCtrl(context)

  val canvasCtrl = UBCanvasCtrl(context)

  /**
   * Casts the loaded CX root, so it throws if the root is not a CFrame.
   */
  val frame: CFrame
    get() = cxRoot as CFrame

  @CX
  lateinit var libraryPane: CBorderPane

  @CX
  lateinit var hierarchyPane: CBorderPane

  @CX
  lateinit var mainCanvas: CBorderPane

  @CX
  lateinit var inspectorPane: CBorderPane

  @CX
  lateinit var menuHello: CMenuItem

  @CX
  lateinit var menuInsert: CMenu

  @CX
  lateinit var menuWrapIn: CMenu


  fun buildFrame(): CFrame {
    // The @CX panes and menus are read only after super.loadCX has run.
    val mainFrame = super.loadCX() as CFrame

    libraryPane.setCenter(libraryCtrl.cxRoot as CWidget)
    inspectorPane.setCenter(inspectorCtrl.cxRoot as CWidget)
    hierarchyPane.setCenter(hierarchyCtrl.cxRoot as CWidget)
    mainCanvas.setCenter(canvasCtrl.cxRoot as CWidget)

    mainFrame.setDropTargetListener(object : DropTargetAdapter() {
      override fun drop(e: DropTargetDropEvent) {
        // Each dropped file is opened in turn and becomes its own document; a null file list opens
        // nothing.
        e.dropFiles()?.forEach { appCtrl.openFile(it) }
      }
    })

    buildMenus()

    UUConfig.instance.saveWindowBounds("UBMainFrameCtrl_MainBounds2", mainFrame, 1280, 1024)
    // Runs after buildMenus, so the generated menu items already exist in the frame.
    bindCommands(mainFrame)
    return mainFrame
  }


  //メニュー構築
  private fun buildMenus() {

    val libraryItems = model.libraryItems

    populateInsertMenu(libraryItems, menuInsert)
    populateWrapInMenu(libraryItems, menuWrapIn)
  }

  private fun populateInsertMenu(libraryItems: CMap, target: CMenu) {
    for (entry in libraryItems.values()) {
      if (entry is CMap) {
        // A nested map becomes a submenu named after the map and is filled recursively; the !!
        // throws for an unnamed map.
        val subMenu = CMenu(entry.name!!)
        target.add(subMenu)
        populateInsertMenu(entry, subMenu)

      } else if (entry is LibraryItem) {
        //ライブラリ項目からメニュー項目を作成
        val item = CMenuItem(entry.displayName!!)
        // For class name mypackage.CMyVBox the command is CMD_INSERT(mypackage.CMyVBox), which
        // UBAppCtrl parses back to the class name.
        item.actionCommand = "CMD_INSERT(" + entry.className + ")"
        item.setOption(LibraryItem::class.java, entry)
        target.add(item)
      }
    }
  }

  private fun populateWrapInMenu(libraryItems: CMap, target: CMenu) {
    for (entry in libraryItems.values()) {
      if (entry is CMap) {
        // Nested maps add no submenu here: their items are appended to the same menu, which
        // flattens the tree.
        populateWrapInMenu(entry, target)

      } else if (entry is LibraryItem) {
        //ライブラリ項目からメニュー項目を作成
        val item = CMenuItem(entry.displayName!!)
        item.actionCommand = "CMD_WRAP_IN(" + entry.className + ")"
        item.setOption(LibraryItem::class.java, entry)
        target.add(item)
      }
    }
  }

  /**
   * Routes every CX load of this controller through buildFrame.
   */
  override fun loadCX(): Any? = buildFrame()

  fun updateTitle() {
    DebugUtil.logAssertionError(frame != null)
    // Uses the file of model.document: for a.cx the title becomes "UI Builder App ver 0.1.00  (
    // a.cx )", and without a file the suffix is empty.
    val optiontTitle = model.document.file?.name?.let { "( $it )" } ?: ""
    frame.title = AppInfo.appName + " ver " + AppInfo.version + "  " + optiontTitle
  }

  /**
   * Refreshes inspector, hierarchy, library and canvas in that order; UBAppCtrl calls this on
   * every document switch.
   */
  fun refreshPanels() {
    inspectorCtrl.refresh()
    hierarchyCtrl.refresh()
    libraryCtrl.refresh()
    canvasCtrl.refresh()
  }

  override fun performCommand2(command: String) {
    when {
      // CMD_HELLO is handled here; every other command goes to the app controller.
      command ==  "CMD_HELLO"-> println("hello")
      else -> appCtrl.performCommand(command)
    }
  }

  companion object {
    private val logger = LogManager.getLogger()
  }
}
