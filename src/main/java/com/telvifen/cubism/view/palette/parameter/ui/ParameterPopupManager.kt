/*
 * Keeps two reusable floating button bars, primary and secondary, each with add-key and remove-key
 * buttons and a caret that opens a context menu. Their clicks go to whichever ParameterActions was
 * last passed to the matching show call. Widgets, menus and a global AWT listener are built once
 * by initialize, which runs on the first read of popupWidth or the first call to either show
 * method. Shared state is the hidden flag plus two nullable configs: show sets a config and clears
 * hidden, and hide nulls both configs and sets hidden. Every handler reads its config through a
 * safe call, so after hide the handlers do nothing.
 */
package com.telvifen.cubism.view.palette.parameter.ui

import app.text.Messages
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CColor
import com.telvifen.type.CIcon
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.PopupDialog
import java.awt.AWTEvent
import java.awt.Component
import java.awt.MouseInfo
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent

/**
 * 編集対象のパラメータ表示に便利なボタンのポップアップを管理するクラス
 */
object ParameterPopupManager {
  /**
   * Each create call builds a new pair around the same two button instances, so any change a
   * callback makes to them stays on the shared widgets.
   */
  class KeyButtonPair(val addButton: CIconButton, val removeButton: CIconButton)

  /**
   * Callbacks for one parameter row; parameterGUID decides whether notifyParameterChanged
   * refreshes the bar showing it. The four pair-taking hooks receive that bar's own buttons, and
   * the other four are called without arguments from the caret menu.
   */
  class ParameterActions(
    val parameterGUID: CParameterGuid,
    val onUpdate: (KeyButtonPair) -> Unit,
    val onAddKey: (KeyButtonPair) -> Unit,
    val onRemoveKey: (KeyButtonPair) -> Unit,
    val onRemoveKeyOnPressed: (KeyButtonPair) -> Unit,
    val onSelect: () -> Unit,
    val onReverse: () -> Unit,
    val onAdjustment: () -> Unit,
    val onModify: () -> Unit
  ) {
    /** The row widget's names for the same hooks, in the same order. */
    constructor(
      parameterGuid: CParameterGuid,
      onEditExtendedInterpolation: (KeyButtonPair) -> Unit,
      onAddKeyForm: () -> Unit,
      onRemoveKeyForm: () -> Unit,
      onApplyExtendedInterpolation: () -> Unit,
      onToggleVisibility: () -> Unit,
      onIsolateParameter: () -> Unit,
      onClearGroupFilter: () -> Unit,
      onToggleCombined: () -> Unit
    ) : this(parameterGUID = parameterGuid, onUpdate = onEditExtendedInterpolation, onAddKey = { onAddKeyForm() },
      onRemoveKey = { onRemoveKeyForm() }, onRemoveKeyOnPressed = { onApplyExtendedInterpolation() }, onSelect = onToggleVisibility,
      onReverse = onIsolateParameter, onAdjustment = onClearGroupFilter, onModify = onToggleCombined)
  }

  /**
   * Set only at the end of initialize; popupWidth and both show methods check it, so widgets are
   * built and the listener registered only once.
   */
  private var initialized = false
  /**
   * True until a show call; hide, notifyParameterChanged and the global listener all return early
   * while it is set.
   */
  private var hidden = true

  /**
   * Both dialogs exist from the start but stay empty until initialize sets their content and packs
   * them.
   */
  private val primaryPopup = PopupDialog()
  private val secondaryPopup = PopupDialog()

  /**
   * Null before the first show and after hide, which turns every button and menu handler into a
   * no-op.
   */
  private var primaryConfig: ParameterActions? = null
  private var secondaryConfig: ParameterActions? = null

  /**
   * Reading this forces initialization, so the width is that of the packed bar.
   */
  val popupWidth: Int get() {
    if (!initialized) initialize()
    return primaryPopup.width
  }

  /**
   * 位置 popupRight にポップアップを置いたとき、画面右端のインセットを含めて canvasOriginX に収まるかを返す
   */
  fun hasRoomToRight(canvasOriginX: Int?, popupRight: Int): Boolean {
    // A null origin gives false. Otherwise it takes the right screen inset of the device under the
    // mouse pointer and needs popupRight plus bar width plus inset to stay strictly below the
    // origin: 800 + 70 + 0 = 870 < 900 is true, while an origin of 870 gives false.
    return canvasOriginX?.let {
      val info = MouseInfo.getPointerInfo()
      val device = info.device

      val config = device.defaultConfiguration

      val rightInset = Toolkit.getDefaultToolkit().getScreenInsets(config).right

      popupRight + popupWidth + rightInset < it
    } ?: false
  }

  fun showPrimary(config: ParameterActions, x: Int, y: Int) {
    if (!initialized) initialize()

    // The config is stored before onUpdate, so the caller can adjust the buttons before the bar
    // appears. Showing this bar does not hide the secondary one.
    primaryConfig = config
    config.onUpdate(createPrimaryButtons())
    primaryPopup.setLocation(x, y)
    primaryPopup.show()
    hidden = false
  }

  fun showSecondary(config: ParameterActions, x: Int, y: Int) {
    if (!initialized) initialize()

    secondaryConfig = config
    config.onUpdate(createSecondaryButtons())
    secondaryPopup.setLocation(x, y)
    secondaryPopup.show()
    hidden = false
  }

  /**
   * ポップアップを非表示にする。
   */
  fun hide() {
    // Both bars close together. Clearing the configs means a late click on a closing bar finds no
    // actions.
    if (hidden) return
    primaryConfig = null
    secondaryConfig = null
    primaryPopup.hide()
    secondaryPopup.hide()
    hidden = true
  }

  /**
   * キーの追加削除状況をコンポーネントの更新を行う
   *
   * @param guid 編集対象のパラメータガイド
   */
  fun notifyParameterChanged(guid: CParameterGuid) {
    if (hidden) return
    // Only a bar whose stored config has this guid is refreshed; both refresh if both serve it.
    primaryConfig?.takeIf { it.parameterGUID == guid }?.onUpdate(createPrimaryButtons())
    secondaryConfig?.takeIf { it.parameterGUID == guid }?.onUpdate(createSecondaryButtons())
  }

  private fun createPrimaryButtons(): KeyButtonPair = KeyButtonPair(primaryAddButton, primaryRemoveButton)

  private fun createSecondaryButtons(): KeyButtonPair = KeyButtonPair(secondaryAddButton, secondaryRemoveButton)

  private val primaryMenu = ContextMenu()
  private val secondaryMenu = ContextMenu()

  private val primaryAddButton = CIconButton(PaletteIcons.addIcon).apply { disabledIcon = PaletteIcons.addDisabledIcon }
  private val primaryRemoveButton = CIconButton(PaletteIcons.removeIcon).apply { disabledIcon = PaletteIcons.removeDisabledIcon }
  private val secondaryAddButton = CIconButton(PaletteIcons.addIcon).apply { disabledIcon = PaletteIcons.addDisabledIcon }
  private val secondaryRemoveButton = CIconButton(PaletteIcons.removeIcon).apply { disabledIcon = PaletteIcons.removeDisabledIcon }

  /**
   * A non-opaque gap between buttons, so the bar's background shows through.
   */
  private fun createSpacer(): CSpacer = CSpacer(2).apply { isOpaque = false }

  private fun initialize() {
    // Items read the current config when triggered, not when built, so one menu serves whichever
    // row was last shown. The first two items fire on action and the last two on mouse press.
    primaryMenu.appendItem(CMenuItem(Messages.translate("CUBI-0712")).apply { addOnAction { primaryConfig?.onSelect?.invoke() } })
    primaryMenu.appendItem(CMenuItem(Messages.translate("CUB3-4165")).apply { addOnAction { primaryConfig?.onReverse?.invoke() } })
    primaryMenu.appendItem(CDlgMenuItem(Messages.translate("CUBI-0967")).apply { setOnMousePressed { primaryConfig?.onAdjustment?.invoke() } })
    primaryMenu.appendItem(CDlgMenuItem(Messages.translate("CUBI-0598")).apply { setOnMousePressed { primaryConfig?.onModify?.invoke() } })
    primaryMenu.pack()

    secondaryMenu.appendItem(CMenuItem(Messages.translate("CUBI-0712")).apply { addOnAction { secondaryConfig?.onSelect?.invoke() } })
    secondaryMenu.appendItem(CMenuItem(Messages.translate("CUB3-4165")).apply { addOnAction { secondaryConfig?.onReverse?.invoke() } })
    secondaryMenu.appendItem(CMenuItem(Messages.translate("CUBI-0967")).apply { setOnMousePressed { secondaryConfig?.onAdjustment?.invoke() } })
    secondaryMenu.appendItem(CMenuItem(Messages.translate("CUBI-0598")).apply { setOnMousePressed { secondaryConfig?.onModify?.invoke() } })
    secondaryMenu.pack()

    // Each press passes this bar's buttons, so the callback can update them after the key change.
    primaryAddButton.apply {
      toolTipText = Messages.translate("CUB3-1127")
      addOnAction {
        primaryConfig?.onAddKey?.invoke(createPrimaryButtons())
      }
    }
    // Remove has two hooks: onRemoveKeyOnPressed runs at mouse press and onRemoveKey when the
    // action fires.
    primaryRemoveButton.apply {
      toolTipText = Messages.translate("CUB3-1128")
      addOnAction { primaryConfig?.onRemoveKey?.invoke(createPrimaryButtons()) }
      setOnMousePressed { primaryConfig?.onRemoveKeyOnPressed?.invoke(createPrimaryButtons()) }
    }

    // The caret button is reached only through this@run below. Hovering it first closes the other
    // bar's menu, so hovering never leaves both menus open.
    CIconButton(PaletteIcons.caretIcon).run {
      disabledIcon = PaletteIcons.caretDisabledIcon
      setOnMouseEntered {
        if (secondaryMenu.popup.isVisible) secondaryMenu.popup.isVisible = false
        primaryMenu.show(this, 0, 0)
      }

      // A non-focusable dialog does not pull focus from the current window, whose
      // WINDOW_LOST_FOCUS would otherwise make the listener hide the bars.
      primaryPopup.jDialog.apply {
        focusableWindowState = false
        isUndecorated = true
      }

      CVBox().apply {
        border = CLineBorder(CColor(FlatLaFCommon.theme.borderColor()))
        +CHBox().apply {
          +primaryAddButton
          +createSpacer()
          +primaryRemoveButton
          +createSpacer()
          +(this@run)
        }
      }.also(primaryPopup::setContentPane)
      // Packing fixes the size that popupWidth reports.
      primaryPopup.pack()
    }

    // The secondary bar is wired like the primary one, but against secondaryConfig.
    secondaryAddButton.apply {
      toolTipText = Messages.translate("CUB3-1127")
      addOnAction {
        secondaryConfig?.onAddKey?.invoke(createSecondaryButtons())
      }
    }
    secondaryRemoveButton.apply {
      toolTipText = Messages.translate("CUB3-1128")
      addOnAction { secondaryConfig?.onRemoveKey?.invoke(createSecondaryButtons()) }
      setOnMousePressed { secondaryConfig?.onRemoveKeyOnPressed?.invoke(createSecondaryButtons()) }
    }

    CIconButton(PaletteIcons.caretIcon).run {
      disabledIcon = PaletteIcons.caretDisabledIcon
      setOnMouseEntered {
        if (primaryMenu.popup.isVisible) primaryMenu.popup.isVisible = false
        secondaryMenu.show(this, 0, 0)
      }

      secondaryPopup.jDialog.apply {
        focusableWindowState = false
        isUndecorated = true
      }

      CVBox().apply {
        border = CLineBorder(CColor(FlatLaFCommon.theme.borderColor()))
        +CHBox().apply {
          +secondaryAddButton
          +createSpacer()
          +secondaryRemoveButton
          +createSpacer()
          +(this@run)
        }
      }.also(secondaryPopup::setContentPane)
      secondaryPopup.pack()
    }

    // ポップアップ外でのマウス押下、ウィンドウのフォーカス喪失・状態変化でポップアップを閉じる
    Toolkit.getDefaultToolkit().apply {
      val eventListener = AWTEventListener { ev ->
        try {
          // While no bar is shown, every event returns at once.
          if (hidden) return@AWTEventListener

          if (ev.id == MouseEvent.MOUSE_PRESSED) {
            val me = ev as MouseEvent
            val clickedComponent = me.component

            // A press counts as inside only for a showing dialog, either on its window itself or
            // on a component nested in it.
            fun CDialog.isInside(comp: Component): Boolean {
              if (!isShowing) return false
              return jDialog == comp || jDialog.isAncestorOf(comp)
            }

            // A press inside either bar keeps both open; any other press hides both.
            if (primaryPopup.isInside(clickedComponent) || secondaryPopup.isInside(clickedComponent)) return@AWTEventListener
            hide()
          } else if (ev.id == WindowEvent.WINDOW_STATE_CHANGED || ev.id == WindowEvent.WINDOW_LOST_FOCUS) {
            // A state change or focus loss in any window closes both bars.
            hide()
          }
        } catch (e: Throwable) {
          // Exceptions are printed and swallowed, so they do not escape into event dispatch.
          e.printStackTrace()
        }
      }

      // One listener is registered under both masks, so it gets mouse presses and window events.
      addAWTEventListener(eventListener, AWTEvent.MOUSE_EVENT_MASK)
      addAWTEventListener(eventListener, AWTEvent.WINDOW_EVENT_MASK)
    }

    // Set last, after both bars are built and the listener is registered.
    initialized = true
  }

  /**
   * The icons load on first access, which happens when the four key-button properties are created.
   */
  private object PaletteIcons {
    val addIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ParamKFmAdd1_20x20_Default.png"))
    val addDisabledIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ParamKFmAdd1_20x20_Disabled.png"))

    val removeIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ParamKFmRemove_20x20_Default.png"))
    val removeDisabledIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ParamKFmRemove_20x20_Disabled.png"))

    val caretIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ThinCaret_20x20_Default.png"))
    val caretDisabledIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ThinCaret_20x20_Disabled.png"))
  }
}
