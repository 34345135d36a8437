/*
 * Provides the shared base for modeless deformer-creation dialogs. Subclasses supply the body
 * through createContent, the document edit through applyToDocument, and their own control refresh
 * through refreshView. show requires a modeling document and loads the selection through
 * updateForPack. It then checks the deformer limit, creates the dialog once and keeps it, and
 * starts a 300 ms timer that re-reads the selection while the dialog is inactive. The apply and
 * close buttons and their keyboard shortcuts all reach commitChanges, which uses the pack stored
 * by show. Hiding the dialog resets the name-edited flag and clears the name field.
 */
package com.telvifen.cubism.view.dialog

import app.text.Messages

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.parts.CPart
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CInsets
import com.telvifen.type.Guid
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.CKeyCode
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.WindowModality
import com.telvifen.util.GuiUtils
import com.telvifen.util.UiThreads
import com.telvifen.util.UUOption
import com.telvifen.util.ResourceUtils
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.check.ViewStateGate

import java.awt.event.KeyEvent
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * `AbstractDeformerDialog` は各種デフォーマーの作成ダイアログに共通する
 * 操作をまとめることでコード重複を抑えるための抽象クラスです。
 *
 * このクラスは共通部分 ([createDialog] メソッド) を実装しており、
 * 各ダイアログは [createContent] メソッドをそれぞれのデフォーマー向けにオーバーライドして実装します。
 * 内部にUIコンポーネントを持っています。
 */
abstract class AbstractDeformerDialog(title: String) {

    // ダイアログの種別
    private var title: String
    /**
     * Copied from title in init and passed as the window title when createDialog builds the
     * CDialog.
     */
    private var windowTitle: String

    // ダイアログ
    var dialog: CDialog? = null
        /**
         * Created on the first successful show and reused afterwards; hiding does not clear it, so
         * the selection timer stops on isShowing rather than on null.
         */
        private set

    /**
     * プロジェクト ([CECompletePack]) を保持しておきます。
     * コンストラクタではなく[show]メソッドで参照を引数で受け取っています。
     */
    // プロジェクト
    private var pack: CECompletePack? = null

    /**
     * 適用してダイアログを閉じるボタンです。
     *
     * @return 適用して閉じるボタン
     */
    var closeButton: CButton? = null
        /**
         * Assigned in createDialog, so it stays null until the dialog has been built once.
         */
        private set

    /**
     * 適用ボタンです。
     *
     * @return 適用ボタン
     */
    var applyButton: CButton? = null
        private set

    /**
     * 変形対象のパーツを選択するコンボボックスです。
     *
     * @return 変形対象コンボボックス
     */
    // ターゲット選択
    var targetComboBox: CComboBox<String>
        /**
         * Items are display names from buildDisplayNames rather than ids; findKeyByName maps a
         * chosen name back to its part id through nameMap.
         */
        private set

    /**
     * 変形対象を選択するためのボタングループです。
     *
     * @return 変形対象ボタングループ
     */
    val targetButtonGroup: CButtonGroup

    /**
     * パーツを変形対象とするラジオボタン.
     * 初期状態で選択されています。
     *
     * @return パーツラジオボタン
     */
    val partRadio: CRadioButton

    /**
     * パーツ選択時のオプションのチェックボックス.
     *
     * @return オプションのチェックボックス
     */
    val enableCheck: CCheckBox

    /**
     * [enableCheck] が選択されているときだけ有効になる下位オプションのチェックボックス.
     *
     * @return 下位オプションのチェックボックス
     */
    val childCheck: CCheckBox

    /**
     * デフォーマーを変形対象とするラジオボタン.
     * デフォーマーが選択されているときだけ有効になります。
     *
     * @return デフォーマーラジオボタン
     */
    val deformerRadio: CRadioButton

    /**
     * 親デフォーマーをコンボボックスで指定する場合のラジオボタン.
     *
     * @return ルートデフォーマーラジオボタン
     */
    val rootRadio: CRadioButton

    // 名前設定
    /**
     * 作成するデフォーマーの名前を設定するテキストフィールドです。
     *
     * @return デフォーマーの名前の設定
     */
    val nameField: CTextField


    private val color: CColor

    /**
     * Spacer sizes used by the create*Spacer helpers: 20 and 5 for horizontal widths, 10 and 5 for
     * vertical heights.
     */
    private val wideSpacerWidth: Int

    private val narrowSpacerWidth: Int

    private val tallSpacerHeight: Int

    private val shortSpacerHeight: Int

    // ルートデフォーマー名をコンボボックス用のテキストとして使う定数です。
    private val rootDeformerName: String

    // 親デフォーマー名
    /**
     * 親デフォーマーを選択するためのコンボボックスです。
     *
     * @return 親デフォーマーコンボボックス
     */
    var deformerComboBox: CComboBox<DeformerItem>
        /**
         * Starts disabled; only the rootRadio action enables it, and both other radios disable it
         * again.
         */
        private set

    /**
     * 親デフォーマーコンボボックスのルートデフォーマー項目です。
     * 該当するデフォーマーがない場合はこれを選択します。
     *
     * @return コンボボックスに表示するルートデフォーマ項目
     */
    val rootItem: DeformerItem

    /**
     * 名前フィールドが編集されたか否かです。
     * ダイアログが非表示になるとリセットされます。
     *
     * @return 現在名前を編集されたか否か
     */
    // 名前を編集したか
    var isNameEdited: Boolean = false
    /**
     * Last document and selection seen by onDocumentChanged, compared by equality so that controls
     * are rebuilt only when either one differs.
     */
    private var currentDocument: CModelingDocument? = null
    private var selectedObjects: List<ACParameterControllableSource>? = null
    // ダイアログがアクティブか否か。非アクティブの間はタイマーで選択状態を追従する
    private var refreshEnabled: Boolean


    // 名前重複回避用のマップ
    /**
     * 変形対象のコンボボックスに表記する名前の一覧を保持しておきます。
     * キーはパーツIDの文字列で値は表示名を持ちます。
     *
     * @return 名前のマップ
     */
    val nameMap: HashMap<String, String>

    /**
     * The combo box shows toString, which is the name; guid is what updateForPack compares when
     * picking the item to select.
     */
    class DeformerItem(private val name: String, val guid: CDeformerGuid) {
        override fun toString(): String = name
    }

    /**
     * The radio actions below refer to deformerComboBox, which is assigned later in this block;
     * this works because the lambdas only run on user action after construction.
     */
    init {
        this.title = title
        this.windowTitle = this.title
        this.targetComboBox = CComboBox()
        this.targetComboBox.setPrefWidth(COMBO_WIDTH)
        this.targetButtonGroup = CButtonGroup()

        this.partRadio = CRadioButton(Messages.translate("CUB3-0626")).apply {
            setButtonGroup(targetButtonGroup)
            // 初期状態ではパーツを選択しておく
            targetButtonGroup.setSelected(model, true)
            // Choosing the part target disables the parent-deformer combo and re-enables the part
            // options through updateChildCheck(true).
            addOnAction {
                deformerComboBox.setEnabled(false)
                updateChildCheck(true)
            }
        }
        this.enableCheck = CCheckBox(Messages.translate("CUB3-3422")).apply {
            setToolTipText(Messages.translate("CUB3-3423"))
            addOnAction {
                // The sub-option follows the main option: unticking enableCheck disables
                // childCheck, but its checked state stays as it was.
                childCheck.isEnabled = isSelected()
            }
        }
        this.childCheck = CCheckBox(Messages.translate("CUB3-3424")).apply {
            // The 20 px left inset shows it visually as a child of enableCheck.
            border = CEmptyBorder(0, 20, 5, 0)
            setToolTipText(Messages.translate("CUB3-3425"))
        }
        this.deformerRadio = CRadioButton(Messages.translate("CUB3-0627")).apply {
            setButtonGroup(this@AbstractDeformerDialog.targetButtonGroup)
            addOnAction {
                deformerComboBox.setEnabled(false)
                updateChildCheck(false)
            }
        }
        this.rootRadio = CRadioButton(Messages.translate("CUB3-0617")).apply {
            setButtonGroup(this@AbstractDeformerDialog.targetButtonGroup)
            addOnAction {
                deformerComboBox.setEnabled(true)
                updateChildCheck(false)
            }
        }

        this.nameField = CTextField().apply {
            setPrefWidth(COMBO_WIDTH)
            // Any key press, Esc included, marks the name as edited. Ctrl+Enter applies and closes
            // the dialog, and Shift+Enter applies and keeps focus in this field.
            setOnKeyPressed { event ->
                // 名前を編集したかフラグ
                if (!isNameEdited) {
                    isNameEdited = true
                }
                // ESCでダイアログを閉じる
                if (event.keyCode() == CKeyCode.VK_ESCAPE) {
                    dialog?.hide()
                }
                // Ctrl Enterで適用して閉じる
                if (event.isCtrlDown() && event.keyCode().vkCode == KeyEvent.VK_ENTER) {
                    closeDialog(dialog!!)
                }
                if (event.isShiftDown() && event.keyCode().vkCode == KeyEvent.VK_ENTER) {
                    commitAndFocus(true)
                }
            }
        }
        this.color = CColor.defaultColor()

        this.wideSpacerWidth = 20

        this.narrowSpacerWidth = 5

        this.tallSpacerHeight = 10

        this.shortSpacerHeight = 5

        this.deformerComboBox = CComboBox<DeformerItem>().apply { setPrefWidth(COMBO_WIDTH) }.apply {
            setEnabled(false)
        }
        // Label shown for the root entry of the parent-deformer combo box.
        this.rootDeformerName = "Root Deformer"
        // Uses CDeformerGuid.root(), so updateForPack selects this item when the selection targets
        // the root or nothing is selected.
        this.rootItem = DeformerItem(rootDeformerName, CDeformerGuid.root())
        // While this is true (dialog active), the timer tick started in show returns without
        // reading the selection.
        this.refreshEnabled = true
        this.nameMap = HashMap()
    }


    /**
     * パーツ選択時のチェックボックス自体を有効・無効にします。
     * @param enabled パーツラジオボタンが選択されたらtrue
     */
    private fun updateChildCheck(enabled: Boolean) {
        // パーツ選択時以外はこのチェックボックス自体が動作しない
        enableCheck.isEnabled = enabled
        // childCheck is enabled only when the part options are enabled and enableCheck is ticked,
        // e.g. enabled=true with enableCheck unticked leaves it disabled.
        if (enabled) {
            childCheck.isEnabled = enableCheck.isSelected()
        } else {
            childCheck.isEnabled = false
        }
    }

    /**
     * 右寄せ指定されたラベルを作成します。
     * どちらのダイアログでも使うものをひとまとめにした。
     *
     * @param text ラベルに設定する文字列
     * @return ラベル
     */
    fun createLabel(text: String): CLabel = CLabel(text).apply {
        setHorizontalAlignment(HorizontalAlignment.RIGHT)
    }

    /**
     * ふたつのダイアログに横並びのスペーサーを追加メソッドです。
     * 両方に見られる横のスペーサを作成します。
     *
     * @return スペーサー
     */
    fun createWideSpacer(): CSpacer = CSpacer(wideSpacerWidth, 0)

    /**
     * ふたつのダイアログに横並びのスペーサーを追加メソッドです。
     * 両方に見られる狭い横のスペーサを作成します。
     *
     * @return スペーサー
     */
    fun createNarrowSpacer(): CSpacer = CSpacer(narrowSpacerWidth, 0)

    /**
     * ふたつのダイアログに縦並びのスペーサーを追加するメソッドです。
     * 両方に見られる広めの縦のスペーサを作成します。
     *
     * @return スペーサー
     */
    fun createTallSpacer(): CSpacer = CSpacer(0, tallSpacerHeight)

    /**
     * ふたつのダイアログに縦並びのスペーサーを追加するメソッドです。
     * 両方に見られる狭い縦のスペーサを作成します。
     *
     * @return スペーサー
     */
    fun createShortSpacer(): CSpacer = CSpacer(0, shortSpacerHeight)

    /**
     * 適用ボタンの有効状態を更新します。
     */
    fun updateApplyButton() {
        // Does nothing before createDialog has run, because applyButton is still null.
        val enabled = !ViewStateGate.isApplyLocked()
        applyButton?.setEnabled(enabled)
    }

    /**
     * 名前がかぶっている場合はリネームしてハッシュマップに追加.
     *
     */
    private fun buildDisplayNames(names: List<String>, ids: List<String>): ArrayList<String> {
        // Names that occur more than once get their id appended. For example, names [Arm, Arm,
        // Leg] with ids [a1, a2, l1] give [Arm(a1), Arm(a2), Leg]. nameMap then maps each id to
        // its shown text. ids must be at least as long as names.
        val displayNames = ArrayList<String>()
        for ((i, name) in names.withIndex()) {
            val id = ids[i]
            var addedName = name
            if (names.count { it == name } > 1) {
                addedName = name + "(${id})"
                displayNames.add(addedName)
            } else {
                displayNames.add(name)
            }
            nameMap[id] = addedName
        }
        return displayNames
    }

    /**
     * モデルのパーツを階層順に並べて、変形対象コンボボックスのアイテムを更新しています。
     *
     * @param model モデル
     */

    private fun refreshTargets(model: CModel?) {
        // Both lists come from the same sorted order, so index i pairs a name with its id; a null
        // model yields empty lists and an empty combo.
        val names = getSortedParts(model)?.map { it.entityName } ?: ArrayList()
        val ids = getSortedParts(model)?.map { it.id.toString() } ?: ArrayList()
        // Cleared first so that ids of parts no longer in the model do not stay in the map.
        nameMap.clear()
        val displayNames = buildDisplayNames(names, ids)
        targetComboBox.setModel(CComboBox.ItemModel(displayNames))
    }

    /**
     * 選択対象が変わったかどうかを判定するメソッドです。
     * 基準となるドキュメントかオブジェクトが一致しなければコントロールを更新します。
     * モデリングの編集モードでなければダイアログを閉じます。
     *
     * @param pack プロジェクト
     */
    private fun onDocumentChanged(pack: CECompletePack) {
        // Called only from the selection timer; it hides the dialog when the current document is
        // not a modeling document or the edit mode is not the main one.
        val document = pack.currentDoc as? CModelingDocument
        if (document == null) {
            dialog?.hide()
            return
        }
        val main = document.currentEditMode as? CModelingEditMode_Main
        if (main == null) {
            dialog?.hide()
            return
        }
        val selected = main.selector.selectedObjects
        // Rebuilds only on change, so an unchanged selection does not reset what the user picked
        // in the combo boxes.
        if (currentDocument != document || selectedObjects != selected) {
            currentDocument = document
            selectedObjects = selected
            updateForPack(pack)
            dialog?.revalidate()
        }
    }

    /**
     * パーツの選択状態を読み込んでダイアログ上のコンボボックスの選択を合わせます。
     * @param pack プロジェクト
     */
    private fun selectCurrentItem(pack: CECompletePack) {
        // Uses the first selected part, if any; when no part is selected, the target selection
        // made earlier in updateForPack stays.
        val main = pack.currentEditMode as? CModelingEditMode_Main
        val selector = main?.selector
        val selected = selector?.selectedObjects
        val source = selected?.filterIsInstance<CPartSource>()?.firstOrNull()
        source?.let {
            targetComboBox.setSelectedItem(nameMap[source.id.toString()])
        }
    }

    // 各サブクラスが独自のコンテントを実装。
    abstract fun createContent(pack: CECompletePack, dialog: CDialog): CVBox

    abstract fun applyToDocument(pack: CECompletePack)

    /**
     * 名前から識別子を得るためのメソッドです。
     */
    fun findKeyByName(name: String?): String {
        // Linear scan of nameMap; returns the first key whose display name equals name, or "" when
        // nothing matches, including for a null name.
        val map = LinkedHashMap<String, String>()
        nameMap.forEach { key, value -> if (value == name) map[key] = value }
        return map.keys.firstOrNull() ?: ""
    }

    /**
     * 選択対象が変更されたときにダイアログ内のコントロールを更新する。
     *
     * @param pack プロジェクト
     */
    fun updateForPack(pack: CECompletePack) {

        // Throws unless the current document is a modeling document in the main edit mode; show
        // and onDocumentChanged check both before calling.
        val document = pack.currentDoc as? CModelingDocument ?: throw IllegalStateException("illegal state : " + pack.currentDoc)
        val main = document.currentEditMode as? CModelingEditMode_Main ?: throw IllegalStateException("illegal state : " + pack.currentEditMode)
        val source = main.selector.selectedObjects.firstOrNull()
        // Target part: the selected part itself, otherwise the parent of the first selected
        // object, otherwise the root part when nothing is selected.
        val parentPart = source as? CPartSource ?: (source?.parent ?: document.modelSource.rootPart)

        // Parent deformer: a selected deformer's own guid, otherwise the selected object's target
        // deformer, otherwise the root guid.
        val guid = (source as? ACDeformerSource)?.let { source.guid } ?: (source?.targetDeformerGuid
                ?: CDeformerGuid.root())

        refreshTargets(main.currentModel)
        targetComboBox.setSelectedItem(nameMap[parentPart.id.toString()])
        // Runs after the parent-part selection, so a directly selected part overrides it.
        selectCurrentItem(pack)

        // The root entry always comes first, followed by every deformer in the model, labelled by
        // localName or by id when that is null.
        val items = mutableListOf(rootItem)
        items.addAll(document.modelSource.allObjects.filterIsInstance<ACDeformerSource>()
                .map { s -> DeformerItem(s.localName ?: s.id.toString(), s.guid) })
        deformerComboBox.setModel(CComboBox.ItemModel(items))
        // Falls back to rootItem when no listed deformer has the computed guid.
        deformerComboBox.setSelectedItem(deformerComboBox.model.getItems().firstOrNull { it.guid == guid } ?: rootItem)

        // 適用ボタンのステートもここで切り替える。
        updateApplyButton()

        // デフォーマーが選択されていない場合はデフォーマー指定を無効にする
        if (source !is ACDeformerSource) {
            // If the deformer radio was chosen but no deformer is selected now, the choice moves
            // back to the part radio so no disabled option stays selected.
            if (targetButtonGroup.isSelected(deformerRadio.model)) {
                targetButtonGroup.setSelected(partRadio.model, true)
                deformerComboBox.setEnabled(false)
            }
            deformerRadio.model.getDelegate().setEnabled(false)
        } else {
            deformerRadio.model.getDelegate().setEnabled(true)
        }

        // Part options are enabled only when the part radio is the current choice.
        updateChildCheck(targetButtonGroup.isSelected(partRadio.model))

        // Called last, so subclasses see the target and deformer combos already updated.
        refreshView(pack)
    }

    /**
     * ダイアログが非表示の場合は表示するメソッドです。
     * 基準となるドキュメントがモデリングでないときは何もしません。
     *
     * @param owner 親ウィンドウ
     * @param pack  プロジェクト
     */
    fun show(owner: CWindow, pack: CECompletePack) {
        // モデリング画面を開いていないと動作しないので。
        if (pack.currentDoc !is CModelingDocument) return
        // まず選択データを読み込む。
        this.pack = pack
        // Reads the selection before the limit check; when the deformer count is over the limit,
        // the method returns without creating or showing the dialog.
        updateForPack(pack)
        val document = pack.currentDoc as? CModelingDocument
        if (document != null) {
            if (ViewStateGate.isOverLimit(document.modelSource.allDeformers.size,
                            ViewStateGate.getDeformerLimit(), true, 1)) {
                // デフォーマー数のチェックに引っかかった場合は表示しない。
                return
            }
        }
        if (dialog == null) {
            dialog = createDialog(owner, pack)
        }
        val d = dialog
        if (d == null) {
            return
        }
        // Returning here keeps a second show from starting another timer while one is still
        // running.
        if (d.isShowing) return

        /*
         * ダイアログが非アクティブの間、0.3秒ごとに選択状態の変化を確認する。
         * ダイアログが閉じられたら終了する。
         */
        UiThreads.startTimer(300, true,
                todo@{
                    // Skips the tick while the dialog is active; the last lambda stops the timer
                    // once the dialog is null or no longer showing.
                    if (refreshEnabled) {
                        return@todo
                    }
                    onDocumentChanged(pack)
                }, { dialog == null || !dialog!!.isShowing })

        updateApplyButton()
        // Refreshes again right before showing, because a reused dialog may hold controls from an
        // older selection.
        updateForPack(pack)
        WindowShowHelper.show(d, boundsKey)
        this.closeButton?.requestFocus()
        selectCurrentItem(pack)
    }

    /**
     * ダイアログを作成します。
     * 基準となるドキュメントが作成されている想定なのでnullチェックはしていません。
     *
     * @param owner 親ウィンドウ
     * @param pack  プロジェクト
     */
    private fun createDialog(owner: CWindow, pack: CECompletePack): CDialog {
        // Modeless, so the user can change the selection in the main window while the dialog stays
        // open; the timer follows those changes.
        val dlg = CDialog(owner, windowTitle, WindowModality.MODELESS)

        // メインのコンテンツはサブクラスで生成されるので挿し込むのみとなる。
        val dialogPane = CVBox()
        run {
            val dialogContent = createContent(pack, dlg)
            with(dialogPane) { +dialogContent }
        }
        // OK / Cancel
        run {
            val bt = CHBox()
            bt.padding = CInsets(10, 10, 10, 10)
            run {
                val spacer = CSpacer()
                bt.setHgrow(spacer, FillPolicy.ALWAYS)
                with(bt) { +spacer }
            }
            applyButton = CButton(Messages.translate("CUB3-0624"))
            // In the form animation view, apply shows a message instead of committing.
            applyButton!!.addOnAction {
                // Formアニメーションビューでは適用しない。
                if (pack.currentViewContext is CEViewContext_FormAnimationView) {
                    UUOption.showMessage(Messages.translate("CUB3-0722"))
                } else commitAndFocus(false)

            }
            with(bt) { +applyButton!! }
            with(bt) { +createNarrowSpacer() }
            closeButton = CButton(Messages.translate("CUBI-0775"))
            closeButton!!.setPrefWidth(115)
            // Same view check as apply; otherwise it commits and hides through closeDialog.
            closeButton!!.addOnAction {
                // Formアニメーションビューでは適用しない。
                if (pack.currentViewContext is CEViewContext_FormAnimationView)
                    UUOption.showMessage(Messages.translate("CUB3-0722"))
                else closeDialog(dlg)
            }
            with(bt) { +closeButton!! }
            with(bt) { +createNarrowSpacer() }
            run {
                val cancelButton = CButton(Messages.translate("DESI-0005"))
                cancelButton.setPrefWidth(115)
                // Cancel only hides the dialog; the hidden handler below then clears the name
                // field.
                cancelButton.addOnAction { dlg.hide() }
                with(bt) { +cancelButton }
            }
            run {
                val spacer = CSpacer()
                bt.setHgrow(spacer, FillPolicy.ALWAYS)
                with(bt) { +spacer }
            }
            with(dialogPane) { +bt }
        }
        // 枠に押し込む
        val windowPane = CSimplePane()
        with(windowPane) { +dialogPane }
        // ウィンドウ本体に設定
        dlg.contentPane = windowPane
        // Resets on every hide, so the next show starts with an empty, unedited name.
        dlg.setOnComponentHidden {
            isNameEdited = false
            nameField.setText("")
        }

        // アクティブの間はタイマーによる更新を止める。
        dlg.setOnWindowActivated { refreshEnabled = true }

        // 非アクティブの間はタイマーで選択状態を追従する。
        dlg.setOnWindowDeactivated { refreshEnabled = false }
        // Esc でダイアログを閉じる.
        dlg.setOnKeyPressed { event ->
            if (event.keyCode() == CKeyCode.VK_ESCAPE) {
                // Esc hides the dialog without committing.
                dlg.hide()
            }
            // Ctrl Enterで適用して閉じる
            if (event.isCtrlDown() && event.keyCode().vkCode == KeyEvent.VK_ENTER) {
                if (pack.currentViewContext is CEViewContext_FormAnimationView)
                    UUOption.showMessage(Messages.translate("CUB3-0722"))
                else closeDialog(dlg)
            }
            if (event.isShiftDown() && event.keyCode().vkCode == KeyEvent.VK_ENTER) {
                if (pack.currentViewContext is CEViewContext_FormAnimationView)
                    UUOption.showMessage(Messages.translate("CUB3-0722"))
                else commitAndFocus(false)
            }
            // Enterでボタンが押されない環境では、フォーカス中のボタンに応じて処理する。
            if (ResourceUtils.needsEnterKeyWorkaround() && !event.isCtrlDown() && !event.isShiftDown() && event.keyCode().vkCode == KeyEvent.VK_ENTER) {
                // On environments where Enter does not press the focused button, the focused
                // button's jButton decides between close and apply. The form animation view shows
                // its message instead of doing either.
                val component = GuiUtils.getFocusOwner()
                if ((component == this.closeButton!!.jButton || component == this.applyButton!!.jButton) && pack.currentViewContext is CEViewContext_FormAnimationView) {
                    UUOption.showMessage(Messages.translate("CUB3-0722"))
                } else if (component == this.closeButton!!.jButton) {
                    closeDialog(dlg)
                } else if (component == this.applyButton!!.jButton) {
                    commitAndFocus(false)
                }
            }
        }
        updateApplyButton()
        // updateForPack runs after applyButton exists, so its updateApplyButton call can now reach
        // the button.
        updateForPack(pack)
        GuiUtils.setupWindow(dlg)
        dlg.pack()
        this.closeButton?.requestFocus()
        // Registers shortcuts for this modeless dialog through the pack.
        pack.setupModelessDialogShortcut(dlg)
        // Matches the target combo to a selected part once the dialog content is built.
        selectCurrentItem(pack)
        return dlg
    }

    /**
     * 選択状態から作成するデフォーマーのデフォルト名を生成します。
     *
     * @return デフォーマー名
     */
    protected fun generateDeformerName(main: CModelingEditMode_Main, source: CModelSource, deformerClass: Class<*>): String {
        // Only the first selected art mesh, art path, deformer and part are taken into account.
        val artMesh = main.selector.selectedArtMeshes.firstOrNull()
        val artPath = main.selector.selectedArtPathes.firstOrNull()
        val rotationDeformerSource = main.selector.selectedDeformers.firstOrNull()
        val selected = main.selector.selectedObjects
        val source1 = selected.filterIsInstance<CPartSource>().firstOrNull()
        val name: String
        // Here the base object is, in order of preference: the parent of the art mesh, of the art
        // path, or of the deformer, then the selected part, then the root part. The second
        // argument is the child whose parent was taken; for an art mesh M under part P it gives
        // base P and child M.
        if (AppSetting.deformer.defaultNameBasedOnSelectedParts) {
            val name0 = artMesh?.parent ?: (artPath?.parent
                    ?: (rotationDeformerSource?.parent ?: (source1 ?: source.rootPart)))
            // Branches are checked in order by equality, so when two selected objects share a
            // parent the art mesh wins over the art path.
            val name1 = when (name0) {
                artMesh?.parent -> artMesh
                artPath?.parent -> artPath
                rotationDeformerSource?.parent -> rotationDeformerSource
                else -> null
            }
            name = RotationDeformerFactory.createDefaultName(name0, name1, deformerClass)
        } else {
            // With the setting off, a selected part takes priority and no child object is passed.
            val name0 = source1
                    ?: (artMesh?.parent ?: (artPath?.parent ?: (rotationDeformerSource?.parent ?: source.rootPart)))
            name = RotationDeformerFactory.createDefaultName(name0, null, deformerClass)
        }
        return name
    }

    /**
     * コントロールの更新時にサブクラス固有の表示を更新します。
     *
     * @param pack プロジェクト
     */
    abstract fun refreshView(pack: CECompletePack)

    /**
     * 変更を適用してダイアログを閉じます。ダイアログ共通のメソッド。
     */
    fun closeDialog(dlg: CDialog) {
        // Hides even when shouldSkipApply stops the commit.
        commitChanges()
        dlg.hide()
    }

    /**
     * 実行しなくてよい場合もあるので拡張してほしい。
     */
    open fun shouldSkipApply(): Boolean = false

    /**
     * 変更を適用してフォーカスを移します。
     *
     * @param focusName trueなら名前フィールド、falseなら適用ボタンにフォーカスする
     */
    fun commitAndFocus(focusName: Boolean) {
        // While apply is locked, nothing is committed and focus stays where it is.
        if (ViewStateGate.isApplyLocked()) return
        commitChanges()
        if (focusName) {
            nameField.requestFocus()
        } else applyButton?.requestFocus()
    }

    fun commitChanges() {
        // Does nothing before show has stored a pack or when the subclass asks to skip. Otherwise
        // it applies, then triggers the deformer update before the part update.
        val pack = this.pack ?: return
        if (shouldSkipApply()) return
        applyToDocument(pack)
        pack.updateManager.updateDeformer()
        pack.updateManager.updatePart()
    }

    /**
     * ダイアログを表示する領域を保持するためのキーを取得します。
     *
     * @return 位置保存用のキー
     */
    abstract val boundsKey: BoundsKeyManager.BoundsKey

    /**
     * 引数で指定されたモデルが持つすべてのパーツを階層順に並べて取得します。
     *
     * @param model モデル
     * @return すべてのパーツのリスト
     */
    private fun getSortedParts(model: CModel?): List<CPart>? {
        if (model == null) {
            return null
        }
        val allParts = model.allParts
        val partGuids = CArrayList<Guid>()
        // Collection starts at the root part's children, so the root part has no index. Parts
        // without an index get -1 from indexOf and sort first, and sortedWith keeps their existing
        // relative order.
        collectPartGuids(partGuids, model.source.rootPart.children)
        return allParts.sortedWith(compareBy { partGuids.indexOf(it.guid) })
    }

    /**
     * Collects [Part][CPartSource] guids into a list in order
     * based on the hierarchical structure.
     *
     * @param outList A destination of collected [Part][CPartSource] guids.
     * @param parts Parts to collect guids from.
     */
    private fun collectPartGuids(
            outList: CArrayList<Guid>,
            parts: List<ACParameterControllableSource>
    ) {
        // Depth-first pre-order walk that skips non-part children together with their subtrees.
        // Root children [A with child B, C] yield [A, B, C].
        for (part in parts) {
            if (part !is CPartSource) {
                continue
            }
            outList.add(part.guid)
            collectPartGuids(outList, part.children)
        }
    }

    companion object {
        // コンボボックス幅を設定
        private const val LARGE_WIDTH = 100
        /**
         * Preferred width shared by the target combo, the name field and the parent-deformer
         * combo.
         */
        private const val COMBO_WIDTH = 170
        private const val ROW_HEIGHT = 35

        /**
         * Exposes the 35 px row height to code outside the class.
         */
        fun getRowHeight(): Int {
            return ROW_HEIGHT
        }
    }
}
