/*
 * Shows a modeless dialog that lists the current model's root parameter group as rows of
 * checkboxes and fold toggles for random pose settings. Data moves from the current document,
 * through getModelSource, to a RandomPoseRootGroup controller that builds the rows inside
 * groupBox. Row events call back into updateControls and markModified. rebuild compares a hash
 * list of the group tree and skips rebuilding when nothing changed. The building and rebuilding
 * flags stop size and scroll-position saving while the GUI is being built or rebuilt.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import app.text.Messages
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.randomPose.RandomPoseReverseCoupler
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CSize
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowModality
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.UUConfig

/**
 * ランダムポーズ設定ダイアログ
 *
 * @param pack 実行中のPack
 * @param owner 親画面
 * @param registerShortcut ショートカットキーを有効にする場合はtrue
 */
@Suppress("SpellCheckingInspection")
internal class RandomPoseSettingDialog internal constructor(val pack: CECompletePack, owner: CWindow?, registerShortcut: Boolean) {
  /** ダイアログ */
  private val window: CDialog
  /** 配置用ボックス(縦) */
  private val contentBox: CVBox = CVBox()
  /** パラメータ群 GUI 部品の配置領域 */
  private val groupBox: CVBox = CVBox()
  /**
   * パラメータ群 GUI 部品のスクロールペイン
   * パラメータ数が多いとスクロールバーが出現するようになる。*/
  private val scrollPane: CScrollPane = CScrollPane(groupBox)
  /** 全ての折り畳みのチェックを一括ONにするボタン */
  private val expandButton: CButton = CButton(expandLabel)
  /** 全ての折り畳みのチェックを一括OFFにするボタン */
  private val collapseButton: CButton = CButton(collapseLabel)
  /** 全階層の開閉切り替えボタン */
  private val toggleButton: CTwoStateIconButton
  /** ルートパラメーター群 */
  private var rootController: RandomPoseRootGroup? = null

  /**
   * Reports the visible flag, which show sets and hide or window closing clears, rather than the
   * window's own showing state.
   */
  val isOpened: Boolean
    /** @return 開いていればtrue */
    @JvmName("isOpenedValue") get() = visible

  /**
   * Plain function form of the same value, for callers that expect a method.
   */
  fun isOpened(): Boolean = isOpened

  /**
   * 開閉イベント
   *
   * 閉じられたタイミングでの処理を実装する。
   */
  @set:JvmName("onCloseListener_")
  var onCloseListener: ((RandomPoseSettingDialog) -> Unit)? = null

  /**
   * Setter form for callers that pass a function instead of assigning the property.
   */
  fun setOnCloseListener(f: (RandomPoseSettingDialog) -> Unit) {
    onCloseListener = f
  }

  /** GUI 構築中フラグ */
  private var building = true

  /** GUI 再構築中フラグ */
  private var rebuilding = false

  /** 最後に開いた時点の全パラメーター ID のハッシュリスト */
  private var lastParamIds: List<Long> = emptyList()

  /** ダイアログの表示有無のカーソルチェック用フラグ */
  private var visible = false

  /** モデルソース参照、ランダムポーズ設定参照のキャッシュ */
  private var modelSource: CModelSource? = null

  /**
   * Returns the cached source only while it is the same instance the current document yields;
   * otherwise it clears the cache and returns null until rebuild stores the new source.
   */
  private fun currentModelSource(): CModelSource? {
    val nextModelSource = getModelSource(pack.currentDoc)
    if (nextModelSource !== modelSource) {
      modelSource = null
    }

    return modelSource
  }

  /** @return 編集中のモデルが無ければtrue */
  fun hasNoModel(): Boolean = null == currentModelSource()

  /**
   * The building flag stays true until the end of this block so that events fired by pack and
   * setSize do not overwrite the stored size.
   */
  init {
    building = true

    // 全階層の開閉切り替えボタン
    toggleButton = CTwoStateIconButton(
      mainIcon = caretRightIcon,
      onMainAction = {
        if (!hasNoModel()) {
          // The main (caret-right) state expands every level; the sub state below collapses them
          // all.
          rootController?.setAllExpanded(true)
        }
      },
      subIcon = caretDownIcon,
      onSubAction = {
        if (!hasNoModel()) {
          rootController?.setAllExpanded(false)
        }
      },
      isSubState = false
    )

    // ダイアログ
    window = CDialog(owner, titleText, WindowModality.MODELESS)
    // Reuses the main frame's icon so the dialog matches the application window.
    window.iconImage = pack.projectTreeRoot.ctrl.mainFrameCtrl.mainFrame.iconImage
    // ×ボタンでクローズ
    window.defaultCloseOperation = CFrame.CloseOperation.HIDE_ON_CLOSE
    window.minSize = CSize(200, 100)
    window.contentPane = contentBox

    // モードレス状態のダイアログに対してショートカットキーを有効にする
    if (registerShortcut) {
      // Only done when the constructor was asked to register shortcuts.
      pack.setupModelessDialogShortcut(window)
    }

    // ボックスの設定
    contentBox.padding = CInsets(5, 5, 5, 5)

    // 上部のボタン群
    val topBox = CHBox()
    topBox.padding = CInsets(0, 0, 5, 0)
    with(topBox) {
      // 全階層の開閉切り替えボタン
      +toggleButton
      // 空白領域
      val spacer = CSpacer()
      // The spacer takes all spare width, which pushes the expand and collapse buttons to the
      // right edge.
      setHgrow(spacer, FillPolicy.ALWAYS)
      +spacer
      // 全ての折り畳みのチェックを一括ONにするボタン
      expandButton.addOnAction { applyVisibility(true) }
      +expandButton
      // 全ての折り畳みのチェックを一括OFFにするボタン
      collapseButton.addOnAction { applyVisibility(false) }
      +collapseButton
    }

    with(contentBox) {
      // ボタン群の配置
      +topBox

      // スクロール位置を記憶する
      scrollPane.verticalScrollBarWidget?.onAdjustmentEvent = { saveScrollPosition() }

      // スクロールペイン
      +scrollPane
      // The scroll pane takes all remaining height below the button row.
      setVgrow(scrollPane, FillPolicy.ALWAYS)
    }

    // ×ボタン押下操作に伴う「ウィンドウが閉じようとしている」を通知するリスナー
    window.onWindowClosing = {
      if (isDebug) {
        println(Messages.literal("""KeyEvent undispatch"""))
      }

      saveWindowSize()
      notifyClosed()
    }

    // ライフサイクル「ウィンドウが表示された」を通知するリスナー
    window.onWindowOpened = {
      if (isDebug) {
        println(Messages.literal("""KeyEvent dispatch"""))
      }
    }

    // ライフサイクル「ウィンドウを移動した」を通知するリスナー
    window.onComponentMoved = { if (window.isVisible) saveWindowSize() }

    // ライフサイクル「ウィンドウをリサイズした」を通知するリスナー
    window.onComponentResized = { if (window.isVisible) saveWindowSize() }

    // GUI をクリアする
    clearGui()

    // 変更を即座に利用可能にする
    window.pack()

    // 復元初期位置設定。
    UUConfig.saveWindowBounds("RandomPoseSettingDialog.window", window, 400, 700, window.owner)

    // 復元サイズ設定。
    restoreWindowSize()

    // From here on, moves and resizes of a visible window are written to the config.
    building = false
  }

  /**
   * 表示 再表示用
   */
  fun show() {
    visible = true

    // If the window is already showing, it only refreshes, so its current bounds are kept and not
    // reset.
    if (window.isShowing) {
      refresh()

      // 既に表示されていたなら以下は実行しない
      return
    }


    // 一旦GUIをクリアする
    // （以下で現在のモデルを参照し、GUIを再構築する）
    rebuild()

    // Runs after rebuild so the toggle and button states reflect the rows just built.
    updateControls()

    // サイズと位置復元
    WindowShowHelper.showAtBounds(window, BoundsKeyManager.BoundsKey.RandomPoseSettingDialog)
  }

  /**
   * ウィンドウ非表示のみ。リソースは解放しない。
   */
  fun hide() {
    // The flag is cleared even when the window was not showing, so isOpened becomes false either
    // way.
    visible = false

    if (window.isShowing) {
      window.hide()
    }
  }

  /**
   * ウィンドウ全ての保持リソースを解放する
   */
  fun dispose() {
    // Disposing does not call notifyClosed, so the close listener is not invoked on this path.
    hide()

    // 動的に作られたGUI部品の全てを削除する
    contentBox.removeAll()

    // ライフサイクル関連リスナーを無効化
    configureWindow(window)

    // ウィンドウで保持しているリソースを解放する
    window.dispose()

    if (isDebug) {
      println(Messages.literal("""dispose"""))
    }
  }

  /**
   * GUI の再構築とコントロールの有効状態の更新
   */
  fun refresh() {
    // Without force, rebuild may keep the existing rows; updateControls still recomputes the
    // button states.
    rebuild()

    updateControls()
  }

  /**
   * サイズ保存。
   */
  private fun saveWindowSize() {
    // Skips saving while the constructor packs and sizes the window.
    if (building) {
      return
    }

    val w: Int = window.width
    val h: Int = window.height
    // These keys are separate from the bounds key passed to saveWindowBounds and are read back by
    // restoreWindowSize.
    UUConfig.set("RandomPoseSettingDialog.window.safeWidth", w)
    UUConfig.set("RandomPoseSettingDialog.window.safeHeight", h)
  }

  /**
   * サイズ復元。
   */
  private fun restoreWindowSize() {
    // A missing stored width or height falls back to 400 by 700, the same defaults given to
    // saveWindowBounds.
    val tmpWidth: Int? = UUConfig.get("RandomPoseSettingDialog.window.safeWidth") as Int?
    val width = tmpWidth ?: 400
    val tmpHeight: Int? = UUConfig.get("RandomPoseSettingDialog.window.safeHeight") as Int?
    val height = tmpHeight ?: 700
    this.window.setSize(width, height)
  }

  /**
   * GUI が閉じられた
   */
  private fun notifyClosed() {
    // Clearing the flag first means the listener already sees isOpened as false.
    visible = false

    // リスナーに通知
    onCloseListener?.invoke(this)
  }

  /**
   * スクロールペインの位置を記憶
   */
  private fun saveScrollPosition() {
    if (hasNoModel()) {
      return
    }

    currentModelSource()?.randomPoseSetting?.current?.apply {
      // During a rebuild the scroll bar moves as rows are removed and added; skipping those events
      // keeps the stored position for rebuild to restore.
      if (!rebuilding) {
        // Falls back to 0 when there is no scroll bar widget.
        scrollPositionForGUI = scrollPane.verticalScrollBarWidget?.jScrollBar?.value ?: 0
      }
    }
  }

  /**
   * 変更フラグを立て、キャンバスを再描画する。
   */
  private fun markModified() {
    // With no model there is no document to mark, so nothing is marked or repainted.
    if (hasNoModel()) {
      return
    }

    // 変更フラグを立てる
    pack.currentDoc?.updateLastModifiedTime()
    // キャンバスを再描画
    pack.updateManager.repaintCanvas()
  }

  /**
   * 全ての階層のチェックをON・OFFにする。
   *
   * @param visiblity チェックをONにする場合にはtrue
   */
  private fun applyVisibility(visiblity: Boolean) {
    if (hasNoModel()) {
      return
    }

    // Checks or unchecks every row, then marks the document modified so the canvas shows the new
    // state.
    this.rootController?.setAllChecked(visiblity)

    // 変更フラグを立てる
    markModified()
  }

  /**
   * GUI を再構築する。
   *
   * @param force true の場合、GUI の改変が行われているかどうかに関わらず強制的に構築やり直す
   */
  private fun rebuild(force: Boolean = false) {
    val newModelSource = getModelSource(pack.currentDoc)
    // A missing root group gives an empty list, which differs from any non-empty list and so
    // forces a rebuild.
    val newParamIds = collectParamIds(newModelSource?.rootParameterGroup)

    // List equality compares order as well as values, so reordering parameters also forces a
    // rebuild. Without force, an unchanged structure of the same model only refreshes the title
    // and keeps the existing rows and their state.
    if (!force && lastParamIds == newParamIds && newModelSource === modelSource) {
      // 削除や挿入が行われていなければ再構築抑制
      updateTitle(this)

      if (isDebug) {
        println(Messages.literal("""skip build gui"""))
      }

      return
    }

    // Held true until the end so scroll events caused by clearing and rebuilding do not overwrite
    // the saved position.
    rebuilding = true

    clearGui()

    if (isDebug) {
      println(Messages.literal("""clear gui"""))
    }

    // リセットして更新する
    modelSource = newModelSource
    // The cache is set first so the currentModelSource call below returns this source and not
    // null.
    lastParamIds = newParamIds

    // Verification runs before the reverse couplings are updated and before the rows are built, so
    // both work on checked data.
    currentModelSource()?.apply {
      // 最低限の破損データチェックを流す
      this.randomPoseSetting.verify()

      // 逆引きコネクタ更新
      RandomPoseReverseCoupler.updateCurrentParamCoupleds(this)

      // Gui
      buildGui(this)
      if (isDebug) {
        println(Messages.literal("""build gui"""))
      }
    }

    // 再描画
    window.revalidate()
    window.repaint()

    // タイトル設定
    updateTitle(this)

    // スクロール位置を復元する。
    currentModelSource()?.randomPoseSetting?.current?.apply {
      val bar = scrollPane.verticalScrollBarWidget
      bar?.jScrollBar?.apply {
        // Restores the saved position once the new rows exist, so the list reopens where the user
        // left it.
        value = scrollPositionForGUI
      }
    }

    rebuilding = false
  }

  /**
   * GUI をクリアにする。
   */
  private fun clearGui() {
    // Dropping the controller makes updateControls treat the dialog as having no rows.
    groupBox.removeAll()
    rootController = null
  }

  /** コントロールの有効状態の更新 */
  private fun updateControls() {
    rootController?.updateState()

    // With no controller the tree counts as collapsed, so the toggle shows its main (expand)
    // state.
    val rootChecked = this.rootController?.isAllCollapsed() ?: true
    toggleButton.state = if (rootChecked) CTwoStateIconButton.State.MAIN else CTwoStateIconButton.State.SUB

    var hasChildren = !hasNoModel()
    // For example, a model whose root group yields zero rows disables both buttons, just as having
    // no model does.
    val nChildren = rootController?.rows()?.size ?: 0
    if (nChildren == 0) hasChildren = false

    // Expand
    expandButton.enabled = hasChildren
    // Collapse
    collapseButton.enabled = hasChildren
  }

  /**
   * GUIを生成する
   *
   * @param ms 現在のモデルソース
   */
  private fun buildGui(ms: CModelSource) {
    // ランダムポーズ設定情報
    val randomPoseSetting = ms.randomPoseSetting.current ?: return

    // ルートパラメーター群の検索
    val rootParameterGroup = ms.parameterGroupSet.groups.firstOrNull {
      // If there is no current random pose setting or no root group, no controller is created and
      // the list stays empty.
      it.guid == CParameterGroupGuid.root()
    } ?: return

    val rootGroupController = RandomPoseRootGroup(
      randomPoseSetting, groupBox, rootParameterGroup
    )

    // Selection changes only refresh button states; value changes also mark the document modified
    // and repaint the canvas.
    rootGroupController.setOnSelectionChanged { updateControls() }
    rootGroupController.setOnValueChanged { markModified() }

    rootController = rootGroupController
  }

  companion object {
    /** ウィンドウのタイトル */
    private val titleText: String = Messages.get("""CUB3-3266""")
    /** 全ての折り畳みのチェックを一括ONにするボタンのテキスト */
    private val expandLabel: String = Messages.get("""CUBI-0368""")
    /** 全ての折り畳みのチェックを一括OFFにするボタンのテキスト */
    private val collapseLabel: String = Messages.get("""CUB3-3233""")

    /** チェックボックス、パラメーターフィールドを含む行の高さを取得する */
    val rowHeight: Int = 26

    /** デバッグのときtrue */
    var isDebug: Boolean = false
      /**
       * Nothing here assigns it after initialization, so the debug prints stay off.
       */
      private set

    /** 折り畳みありの場合の開閉ボタンのアイコン */
    private val caretDownIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet(
        "image/icons/" + "CaretDownCircle_24x24_Default.png"))

    /** 折り畳みありの場合の開閉ボタンのアイコン */
    private val caretRightIcon: CIcon = HiDPIUtils.createIcon(ResolutionImageSet(
        "image/icons/" + "CaretRightCircle_24x24_Default.png"))

    /**
     * ウィンドウの GUI 要素とライフサイクル関連リスナーを無効化する
     */
    private fun configureWindow(window: CDialog) {
      // GUI 要素の全削除
      window.contentPane = CHBox()

      // ライフサイクル関連リスナーを無効化
      window.onWindowClosing = { }
      window.onWindowOpened = { }
      window.onComponentResized = { }
      window.onComponentMoved = { }
    }

    /**
     * @param curDocument 現在のドキュメント実体
     * @return モデリングモードでのモデルソース
     */
    fun getModelSource(curDocument: IDocument?): CModelSource? {
      // Returns a source only for a modeling document that is not in form animation modeling edit
      // mode; every other case yields null.
      if (null == curDocument) {
        return null
      }

      if (curDocument is CModelingDocument) {
        // モデリングモード
        val curModel = curDocument.currentEditMode.currentModel

        return if (curModel?.formAnimationHandler?.isModelingEditMode() == true) {
          // フォームアニメーションの編集中はモデルソースを返さない
          null
        } else curDocument.modelSource
      } else {
        return null
      }
    }

    /**
     * タイトル更新
     */
    @JvmStatic
    private fun updateTitle(instance: RandomPoseSettingDialog) {
      // With no cached source the title ends in an empty file name, as in title plus " : ".
      val fileName = instance.currentModelSource()?.document?.fileName ?: ""
      instance.window.title = titleText + Messages.literal(""" : """) + fileName
    }

    /**
     * パラメーター群とパラメーターを再帰的に追加
     *
     * @param target 追加先
     * @param parameterGroup パラメーター群
     * @param level ルートパラメーター群からの相対階層レベル
     */
    private fun addParamIds(target: MutableList<Long>, parameterGroup: CParameterGroup, level: Int) {
      // Each group entry mixes the hash of its id and name, its visibility color times 271715, and
      // its depth times 115, so renaming, recoloring or moving a group all change the list.
      target.add(
        parameterGroup.id.shortIdString.plus(parameterGroup.name).hashCode()
          + parameterGroup.visibilityColor.argb.toLong() * 271715
          + level * 115)

      // Children are visited in order, so reordering changes the list; child types other than
      // parameters and groups add nothing.
      for (rt in parameterGroup.children) {
        when (rt) {
          is CParameterSource -> {
            // A parameter uses its parent group's level, so a parameter inside a level-2 group
            // adds 230 to its hash.
            target.add(rt.id.shortIdString.plus(rt.name).hashCode().toLong() + level * 115)
          }

          is CParameterGroup -> {
            // Nested groups are visited depth-first, each one level deeper than its parent.
            addParamIds(target, rt, level + 1)
          }
        }
      }
    }

    /**
     * 登録されたパラメーターのIDのハッシュを取得する。
     * パラメーター群の変更を描画するか判定するために使われる。
     *
     * @param rootParameterGroup ルートパラメーター群
     * @return パラメーターのIDのハッシュのリスト
     */
    private fun collectParamIds(rootParameterGroup: CParameterGroup?): List<Long> {
      val ret = ArrayList<Long>()

      // A null root gives an empty list, which is also the value lastParamIds starts with.
      if (null != rootParameterGroup) {
        addParamIds(ret, rootParameterGroup, 0)
      }

      return ret
    }
  }
}
