/*
 * Collects the application's modal prompts and notices in one singleton: status-bar notices,
 * information, warning and error boxes, yes/no/cancel confirmations, list choices, text and
 * multi-field input, inspector-based model editing, and hints the user can turn off. Most
 * confirmation paths build their own JButtons with createDialogButton. Clicking one finds the
 * enclosing JOptionPane and sets its value, so showOptionDialog returns that button's index in the
 * options array. Each caller maps that index to a Boolean, a Boolean? or a DialogResult. Hints
 * pass two gates: the in-memory shownHints set for the running process, and HintSkipStore, which
 * keeps a skip flag per hint key through PropertyStore. enqueueAction batches deferred work and
 * runs it on the UI thread after a 50 ms delay, dropping duplicate keys.
 */
package com.telvifen.util

import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef
import com.telvifen.inspector.InspectorPanel
import com.telvifen.inspector.simpleInspectors.CInspector_Object
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CList
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.swingImpl.UserSizeButton
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.Dialog2
import com.telvifen.ui.window.ModalDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.image2.DebugLogger
import com.telvifen.util.log.AppLogger
import jp.lanlanex.util.DebugFlags
import jp.lanlanex.util.Borders
import jp.lanlanex.util.PropertyStore
import localization.Localizer

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Insets
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.event.HyperlinkEvent

import kotlin.jvm.internal.Ref

/**
 * ▼ ユーザーにさまざまなオプションを設定させる
 */
object UUOption {
    /**
     * Returns the singleton itself, so UUOption.instance.x and UUOption.x reach the same shared
     * state (shownHints, pendingActions, scheduled).
     */
    val instance get() = this
    /**
     * 表示済みのヒント
     */
    private val shownHints = HashSet<String>()
    /**
     * ▼ 遅延実行待ちのアクション
     */
    private val pendingActions = mutableListOf<Pair<String, () -> Unit>>()
    /**
     * True from the moment enqueueAction posts a flush until that flush has taken its snapshot, so
     * that a burst of enqueue calls posts only one delayed flush.
     */
    private var scheduled = false
    /**
     * Translated once, when the object is first initialized; it is the fallback title for
     * confirmWithHint, askYesNoCancel and the confirmYesCancel overloads that accept a null or
     * omitted title.
     */
    private val defaultTitle = Localizer.translate("CUBI-0003")

    /**
     * #-# ミリ秒指定の通知表示
     */
    fun showNotice(msg: String, ms: Int) {
        // The duration is converted to whole seconds by integer division before it reaches
        // showStatus: 1500 ms becomes 1 second and 999 ms becomes 0.
        ResourceUtils.showStatus(msg, CColor(FlatLaFCommon.theme.noticeColor()), ms / 1000)
    }
    /**
     * Thin pass-through to ResourceUtils.showStatus. Seconds defaults to 5 and the color to the
     * theme's notice color, which is read each time the default is evaluated.
     */
    fun showColoredNotice(msg: String, seconds: Int = 5, color: CColor = CColor(FlatLaFCommon.theme.noticeColor())) {
        ResourceUtils.showStatus(msg, color, seconds)
    }

    /**
     * Same as showColoredNotice, but routed through showStatusWithDetail so that a tag, null by
     * default, travels with the status message.
     */
    fun showTaggedNotice(msg: String, seconds: Int = 5, color: CColor = CColor(FlatLaFCommon.theme.noticeColor()), tag: String? = null) {
        ResourceUtils.showStatusWithDetail(msg, color, seconds, tag)
    }

    /**
     * Describes a multi-field prompt for promptMultiInput. Each Item becomes one row, defaultWidth
     * becomes the content's preferred width, and an optional validator sees the current texts plus
     * a LabelList for per-field messages.
     */
    data class ShowMultiInputWithValidatorSettings(
        val title: String,
        val message: String,
        val items: List<Item>,
        val defaultWidth: Int,
        val validator: ((List<String>, LabelList)->Boolean)?
    ) {
        /**
         * The label text is placed left of the field, text is the field's initial value, and
         * tailLabel is placed right of it, such as a unit.
         */
        data class Item(val label: String, val text: String, val tailLabel: String)
    }
    /**
     * Shows one text field per item in a modal dialog. Returns the field texts in item order when
     * the dialog ends with OK, and null otherwise.
     */
    fun promptMultiInput(
        settings: ShowMultiInputWithValidatorSettings
    ): List<String>? {
        // One error label per item. Index i of labelList.labels sits under row i, so a validator
        // can address field i by the same index.
        val labelList = LabelList(settings.items.size)
        var modalDialog = ModalDialog(settings.title, true)
        // The fields are created before the validator is attached, because the validator closure
        // reads their live text each time it runs instead of a copy taken at build time.
        val textfields = settings.items.map{ CTextField(it.text)}
        // With a null validator no validator is installed on the dialog at all.
        settings.validator?.let { validator ->
            modalDialog.setValidator {
                validator(
                    textfields.map { it.text },
                    labelList
                )
            }
        }
        val box = CVBox()
        box.setMargin(CInsets(10, 10, 10, 10))
        box.unaryPlus(CLabel(settings.message))
        settings.items.forEachIndexed { i, item ->
            box.unaryPlus(CSpacer(0, 10))
            val row = CHBox()
            row.unaryPlus(CLabel(item.label))
            row.unaryPlus(CSpacer(10, 0))
            // Fields and items share indices, so textfields[i] always belongs to
            // settings.items[i].
            val textfield = textfields[i]
            // The field takes the horizontal slack of its row, while the leading and trailing
            // labels keep their natural width.
            row.setHgrow(textfield, FillPolicy.ALWAYS)
            row.unaryPlus(textfield)
            row.unaryPlus(CLabel(item.tailLabel))
            box.unaryPlus(row)
            box.setPrefWidth(settings.defaultWidth)
            // The per-field error label is added after its row, directly below the input it refers
            // to.
            box.unaryPlus(labelList.labels[i])
        }
        modalDialog.setContent(box)
        // The result is read from isOk right after this call, so the OK state must be settled by
        // the time showModal returns.
        modalDialog.showModal(
            GuiUtils.getTopFrame(),
            labelNear = true,
            asWindow = true,
            key = BoundsKeyManager.BoundsKey.UUOption_3
        )
        // The returned list is read fresh from the fields, e.g. two items edited to "a" and "b"
        // give ["a", "b"].
        return if (modalDialog.isOk) {
            textfields.map { it.text }
        } else {
            null
        }
    }

    /**
     * An inspectable model holding one string whose StringDef declares lineCount 20 for its
     * inspector.
     */
    @InspectableClass()
    class MultiLineText {
        @StringDef(name = "##COR3-0076", lineCount = 20)
        var text: String = ""
    }

    /*
        #-# String を誰かから入力させる
     */
    fun promptText(message: String, initVal: String = "", configKey: String? = null): String? {
        // Resolves the value that pre-fills the input box: the stored config value when a
        // configKey is given, otherwise initVal.
        val currentValue = try {
            // UUConfig is read with initVal as the default, and the result is cast to String. A
            // stored value of another type throws, is printed, and falls back to initVal.
            if (configKey != null) (UUConfig[configKey, initVal] as String) else initVal
        } catch (t: Throwable) {
            t.printStackTrace()
            initVal
        }

        // JOptionPane.showInputDialog returns null when the user cancels or closes the box.
        val newValue = JOptionPane.showInputDialog(
            GuiUtils.getTopFrame(),
            message,
            currentValue
        )

        // Cancel and an unchanged value both return immediately, so the config is written only
        // when the text really changed.
        if (newValue == null || newValue == currentValue) {
            return newValue
        }

        // A failed write is printed and swallowed, and the new text is still returned to the
        // caller.
        if (configKey != null) {
            try {
                UUConfig[configKey] = newValue
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

        return newValue
    }


    /**
     * Edits a model through an inspector inside a modal dialog and returns whether it ended with
     * OK. When validate is given, it receives the model and an error label it can write to.
     */
    fun <T : Any>showInspectorDialog(
        title: String = Localizer.translate("CORE-0101"),
        model: T,
        message: String? = null,
        minWidth: Int? = null,
        parent: Window? = null,
        key: BoundsKeyManager.BoundsKey,
        validate: ((T, MessageLabel)->Boolean)? = null
    ): Boolean {
        // The whole build-and-show runs through UiThreads.invokeAndReturn, and its untyped result
        // is cast back to Boolean.
        return UiThreads.invokeAndReturn {
            Profiler.mark("showDialog")
            val ann = model::class.java.annotations
            // The model class is checked for @InspectableClass. Without it, an error banner naming
            // the class is logged, but the dialog is still built and shown.
            if (ann.none { it is InspectableClass }) {
                AppLogger.error("##############################################################")
                AppLogger.error("##############################################################")
                AppLogger.error(Localizer.localize("  インスペクタで表示可能な設定になっていない場合、難読化により表示出来ない可能性があります"))
                AppLogger.error(Localizer.localize("  以下のクラスに対して @InspectableClass を設定して下さい。\n"))
                AppLogger.error("  ${model::class.java}")
                AppLogger.error("##############################################################")
                AppLogger.error("##############################################################")
            }
            //
            // ▼ Modelに対するインスペクタを作成する #-#
            //
            val inspector =
                CInspector_Object(model::class.java, null, false, false, false, false, 4)
            inspector.hideLabel = true
            inspector.setValueArgs(model)
            // The update callback is an empty hook, so edits inside the inspector trigger nothing
            // here.
            inspector.onUpdated = {
                // 更新時コールバック
            }
            // The panel wraps the single inspector, is drawn without a border, and is refreshed
            // before its widget is placed in the dialog.
            val inspectorPanel = InspectorPanel()
            inspectorPanel.setBordered(false)
            inspectorPanel.appendInspector(inspector)
            inspectorPanel.refresh()
            //
            // ▼ ボタン押下以外の反応で、リアルタイムに表示が変化する
            //
            val msg_invalid = MessageLabel()

            // The validator, when present, always receives the same model instance and the same
            // msg_invalid label that sits below the inspector.
            val dialog = ModalDialog(title, true)
            if(validate != null) {
                dialog.setValidator {
                    validate(model, msg_invalid)
                }
            }
            val box = CVBox()
            box.setMargin(CInsets(10, 10, 10, 10))
            if (message != null) {
                box.unaryPlus(CLabel(message))
                box.unaryPlus(CSpacer(0, 10))
            }
            val hbox = CHBox()
            // The 20 px indent before the inspector is added only when a message is shown above
            // it.
            if (message != null) hbox.unaryPlus(CSpacer(20, 0))
            val widget = inspectorPanel.getWidget()
            hbox.setHgrow(widget, FillPolicy.ALWAYS)
            hbox.unaryPlus(widget)
            box.unaryPlus(hbox)
            box.unaryPlus(msg_invalid.label)
            // A null minWidth leaves the preferred width to the content.
            if (minWidth != null) {
                box.setPrefWidth(minWidth)
            }
            dialog.setContent(box)
            // An explicit parent wins; otherwise the dialog is placed relative to the top frame.
            dialog.showModal(
                parent ?: GuiUtils.getTopFrame(),
                labelNear = true,
                asWindow = true,
                key
            )
            // The Boolean from isOk becomes the value returned from the UI-thread block.
            return@invokeAndReturn dialog.isOk
        } as Boolean
    }
    /**
     * A single error-colored label that validators write into. It starts as a single space rather
     * than empty text.
     */
    open class MessageLabel {
        val label = CLabel(" ").also {
            it.setTextColor(CColor(FlatLaFCommon.theme.errorColor()))
        }
        fun setText(text: String){
            label.setText(text)
        }
    }

    /**
     * ダイアログの検証関数に渡されるメッセージ表示用ラベル
     */
    class DialogParam : MessageLabel()

    /**
     * 入力欄ごとのメッセージ表示用ラベル
     */
    class LabelList(private val size: Int) {
        /**
         * The list is built once with size labels, each in the theme's error color, and it never
         * grows or shrinks afterwards.
         */
        val labels: List<CLabel> = List(size) {
            CLabel(" ").also {
                it.setTextColor(CColor(FlatLaFCommon.theme.errorColor()))
            }
        }

        /**
         * Texts are matched to labels by index. A list shorter than size throws
         * IndexOutOfBoundsException, and any extra entries are ignored.
         */
        fun setTexts(texts: List<String>) {
            labels.forEachIndexed { i, label ->
                label.setText(texts[i])
            }
        }
    }

    /**
     * ▼ 何かを選択させる
     */
    fun <T>promptChoice(
        msg: String,
        title:String = "Input",
        data: List<T>,
        defaultIndex: Int = 0,
        multiple: Boolean = false,
        key: BoundsKeyManager.BoundsKey,
        renderer: ListCellRenderer<T>? = null
    ): T? {
        // Runs the list dialog on the UI thread and returns the first selected item. A cancelled
        // dialog or an empty selection yields null through firstOrNull.
        return UiThreads.invokeAndReturn {
            buildChoiceDialog(
                msg,
                title,
                data,
                multiple,
                defaultIndex,
                true,
                key,
                renderer
            ).firstOrNull()
        } as T?
    }
    /** [promptChoice] の、名前で渡す形（[shouldAdjustSplitPane] は multiple に、[scope] は key に渡る） */
    fun <T> promptChoice(
        text: String,
        title: String = "Input",
        items: List<T>,
        shouldAdjustSplitPane: Boolean = false,
        scope: BoundsKeyManager.BoundsKey
    ): T? = promptChoice(text, title, items, 0, shouldAdjustSplitPane, scope)

    /**
     * 複数の項目を選択させる
     */
    fun <T>promptMultiChoice(
        msg: String,
        title:String,
        data: List<T>,
        defaultIndex: Int,
        multiple: Boolean,
        key: BoundsKeyManager.BoundsKey,
        renderer: ListCellRenderer<T>?
    ): List<T> {
        return UiThreads.invokeAndReturn {
            buildChoiceDialog(
                msg,
                title,
                data,
                multiple,
                defaultIndex,
                false,
                key,
                renderer
            )
        } as List<T>
    }


    /**
     * Builds and shows the list dialog and returns the selected items. A dialog that is not
     * confirmed returns an empty list.
     */
    private fun <T>buildChoiceDialog(
        msg: String,
        title: String,
        data: List<T>,
        multiple: Boolean,
        defaultIndex: Int,
        close: Boolean,
        key: BoundsKeyManager.BoundsKey,
        renderer: ListCellRenderer<T>?
    ): List<T> {
        val dialog = Dialog2(title)
        val listview = CList(
            data
        )
        if (renderer != null) {
            listview.jList.setCellRenderer(renderer)
        }
        // The row at defaultIndex is selected before the dialog opens, so confirming straight away
        // returns that item.
        listview.setSelectedIndex(defaultIndex)
        // A double click confirms and disposes the dialog in one step, so it ends as though
        // confirmed. A single click only changes the selection.
        listview.onMouseClicked = {e->
            if (e?.clickCount == 2) {
                dialog.setConfirmed(true)
                dialog.dispose()
            }
        }
        if (multiple) {
            listview.jList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        } else {
            listview.jList.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        }
        // One 14 pt dialog font is shared by the prompt label and the list rows.
        val font = FontFactory.dialogFont(14)

        dialog.setMainWidget(
            CVBox().also { box->
                box.setMarginInt(20)
                box.add(CLabel(msg).also{ it.setFont(font)})
                box.add(CSpacer(0, 10))
                box.add(listview)
                listview.setPrefWidth(400)
                listview.setFont(font)
                box.setVgrow(listview, FillPolicy.ALWAYS)
            }
        )
        dialog.setEnabled(close)
        dialog.show(GuiUtils.getTopFrame(), useDarkRim = true, key = key)
        // isConfirmed is read after show returns, the same way promptMultiInput reads isOk.
        return if(dialog.isConfirmed()){
            listview.selectedItems
        }else{
            emptyList()
        }
    }

    /**
     * #-# メッセージダイアログ（Window指定する場合）
     */
    fun showInformation(msg: String, title: String = Localizer.translate("CORE-0152"), alwaysOnTop: Boolean = false, window: CWindow? = null, owner: CWindow? = null, parent: CWindow? = null) =
        showInformationDialog(msg, title, alwaysOnTop, window ?: owner ?: parent)
    /**
     * Same as the overload above but without owner/parent. In that overload the first non-null of
     * window, owner and parent is used, e.g. window = null, owner = A gives A.
     */
    fun showInformation(msg: String, title: String = Localizer.translate("CORE-0152"), alwaysOnTop: Boolean = false, window: CWindow? = null) =
        showInformationDialog(msg, title, alwaysOnTop, window)

    /**
     * #-# メッセージダイアログ（トップフレームに表示する場合）
     */
    fun showInformationOnFrame(msg: String, title: String = Localizer.translate("CORE-0152"), alwaysOnTop: Boolean = false): Unit =
        showInformationDialog(msg, title, alwaysOnTop, null)

    /**
     * #-# メッセージダイアログ
     */
    fun showComponentInformation(component: JComponent, title: String = Localizer.translate("CORE-0152"), alwaysOnTop: Boolean = false): Unit =
        showInformationDialog(component, title, alwaysOnTop, null)

    /**
     * Shared information box. msg may be a String or a component, since JOptionPane accepts any
     * message object.
     */
    fun showInformationDialog(msg: Any, title: String? = Localizer.translate("CORE-0152"), alwaysOnTop: Boolean = false, window: CWindow? = null) {
        var parent: Window?
        if (alwaysOnTop) {
            // With alwaysOnTop, the always-on-top flag is first turned off on the window
            // DebugLogger reports as topmost, before the box is shown.
            parent = DebugLogger.topmostWindow()
            parent?.setAlwaysOnTop(false)
        }
        // The parent is then chosen anew: an explicit window first, otherwise GuiUtils.getFrame()
        // when alwaysOnTop is set and GuiUtils.getTopFrame() when it is not.
        parent = window?.getJWindow() ?: (if (alwaysOnTop) GuiUtils.getFrame() else GuiUtils.getTopFrame())
        JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.INFORMATION_MESSAGE)
    }

    /**
     * #-# メッセージダイアログ（parent 省略時はトップフレーム）
     */
    fun showMessage(msg: String, title: String = Localizer.translate("CORE-0152"), parent: CWindow? = null) =
        showInformationDialog(msg, title, false, parent)

    /**
     * #-# メッセージを seconds 秒の通知として表示する
     */
    fun showMessage(msg: String, seconds: Int) = showColoredNotice(msg, seconds)

    fun showMessageDialog(msg: String) = showMessage(msg)

    fun showInfo(msg: String) = showInformationOnFrame(msg)

    /**
     * #-# インスペクタで model を編集するダイアログ ([showInspectorDialog])
     */
    fun <T : Any> showInspectableDialog(
        title: String,
        model: T,
        message: String?,
        minWidth: Int?,
        parent: Window?,
        key: BoundsKeyManager.BoundsKey
    ): Boolean = showInspectorDialog(title, model, message, minWidth, parent, key)

    /**
     * Shorthand for showInspectorDialog with no message, no validator and the top frame as parent.
     */
    fun <T : Any> showOptionDialog(title: String, model: T, width: Int? = null, boundsKey: BoundsKeyManager.BoundsKey): Boolean =
        showInspectorDialog(title, model, minWidth = width, key = boundsKey)

    fun showPromptText(message: String, initVal: String = ""): String? = promptText(message, initVal)

    /**
     * #-# 警告ダイアログ（Window指定する場合）
     */
    fun showWarning(msg: String, title: String = Localizer.translate("CUBI-0567"), alwaysOnTop: Boolean = false, window: CWindow? = null) =
        showWarningDialog(msg, title, alwaysOnTop, window)

    /**
     * #-# 警告ダイアログ（トップフレームに表示する場合）
     */
    fun showWarningOnFrame(msg: String, title: String = Localizer.translate("CUBI-0567"), alwaysOnTop: Boolean = false) =
        showWarningDialog(msg, title, alwaysOnTop, null)

    /**
     * Same parent selection and always-on-top handling as showInformationDialog, but with the
     * warning icon and only String messages.
     */
    private fun showWarningDialog(msg: String, title: String, alwaysOnTop: Boolean, window: CWindow?) {
        var parent: Window?
        if (alwaysOnTop) {
            parent = DebugLogger.topmostWindow()
            parent?.setAlwaysOnTop(false)
        }
        parent = window?.getJWindow() ?: (if (alwaysOnTop) GuiUtils.getFrame() else GuiUtils.getTopFrame())
        JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.WARNING_MESSAGE)
    }

    /**
     * Shows a hint once per session key and lets openHintDialog check the persisted skip flag. It
     * returns quietly when neither a top frame nor a top window exists.
     */
    fun showHintOnce(title: String, hintMsg: String, hintKey: String, checkBoxVisible: Boolean){
        val isSelected = Ref.BooleanRef()
        val parent = GuiUtils.getTopFrame() ?: GuiUtils.getTopWindow() ?: return
        if(checkBoxVisible && shownHints.contains(hintKey) && isSelected.element) {
            return
        }
        // The key is recorded before the dialog opens, so the set remembers it even if the dialog
        // is already skipped in the persistent store.
        shownHints.add(hintKey)
        // Argument order matters here: hintKey fills both the hint and title slots, hintMsg
        // becomes the message, and title becomes the last argument. The persisted skip is
        // therefore stored under the caller's hintKey.
        openHintDialog(hintKey, isSelected, parent, hintKey, hintMsg, title)
    }

    /**
     * ヒントを表示し、ユーザによるスキップを設定可能にする。
     */
    fun showHintInWindow(title: String, hintMsg: String, hintKey: String, checkBoxVisible: Boolean, isSelected: Boolean = true, window: Window) {
        // Same as showHint but anchored to the given window instead of the top frame.
        showHintIfNew(title, hintMsg, hintKey, checkBoxVisible, isSelected, window)
    }

    fun showHint(title: String, hintMsg: String, hintKey: String, checkBoxVisible: Boolean, isSelected: Boolean = true) {
        // The !! throws NullPointerException when no top frame exists yet, unlike showHintOnce,
        // which returns quietly.
        val parent = GuiUtils.getTopFrame()!!
        showHintIfNew(title, hintMsg, hintKey, checkBoxVisible, isSelected, parent)
    }

    /**
     * Session gate before the persistent gate. When the checkbox is shown and the key was already
     * shown in this process, nothing happens.
     */
    private fun showHintIfNew(title: String, hintMsg: String, hintKey: String, checkBoxVisible: Boolean, isSelected: Boolean, parent: Window) {
        // With checkBoxVisible false the session set is not consulted, so such a hint can appear
        // repeatedly within one run unless its persisted skip flag is set.
        if(checkBoxVisible && shownHints.contains(hintKey)){
            return
        }
        shownHints.add(hintKey)
        // The parameters are filled crosswise: the slot named hintMsg receives the caller's
        // hintKey and the slot named hintKey receives the message text. The skip flag thus lands
        // under the caller's key.
        openSkippableHintDialog(hintKey, isSelected, parent, hintKey, hintMsg, title)
    }

    /**
     * ▼ ヒントのスキップ設定を保存・取得する
     */
    object HintSkipStore{
        /**
         * Returns the nested singleton itself.
         */
        val instance get() = this
        /**
         * A constant second-level key; every hint's skip flag is stored under (hint key, this
         * constant).
         */
        private val hintKey = "dummySecondKeyForHint_skip"

        /**
         * Returns the stored flag or defValue. The !! and the cast throw if the store yields null
         * or a non-Boolean for that entry.
         */
        fun isHintSkipped(hintKey: String, defValue: Boolean): Boolean {
            return PropertyStore.get(hintKey, HintSkipStore.hintKey, defValue)!! as Boolean
        }

        /**
         * Writes the flag for one hint key. Only true is ever written by the methods in this
         * object.
         */
        fun setHintSkipped(hintKey: String, isHintSkipped: Boolean) {
            PropertyStore.set(hintKey, HintSkipStore.hintKey, isHintSkipped, true)
        }
    }

    /**
     * Builds an HTML body for a hint with an optional checkbox under it. Both JCheckBox parameters
     * are expected to be the same box: one gets the top margin, the other is placed in the panel.
     */
    private fun buildHintPanel(bodyTextHtml: String, dialog: JCheckBox, checkBoxVisible: Boolean, elm2: JCheckBox): JPanel {
        elm2.margin = Insets(20, 0, 0, 0)
        var msg = bodyTextHtml
        // Only newlines are converted to <BR>; the rest of the text is used as HTML as given.
        msg = msg.replace("\n", "<BR>")
        msg = "<html><body>$msg</body></html>"
        val messagePanel = JPanel(BorderLayout())
        val bodyElement = JEditorPane("text/html", msg)
        // This client property makes the HTML pane use the component's own font and colors, so the
        // dialog font set just below actually applies to the text.
        bodyElement.putClientProperty("JEditorPane.honorDisplayProperties", true)
        val font = FontFactory.dialogFont()
        bodyElement.font = font.jFont
        bodyElement.isEditable = false
        bodyElement.isOpaque = false
        // Link activations go to openHyperlink, which opens them in the browser.
        bodyElement.addHyperlinkListener{ openHyperlink(it)}
        messagePanel.add(bodyElement as Component, BorderLayout.CENTER)
        // The checkbox is placed in the SOUTH slot only when requested, so hidden-checkbox hints
        // show the body alone.
        if (checkBoxVisible) {
            messagePanel.add(dialog as Component, BorderLayout.SOUTH)
        }
        messagePanel.border = Borders.emptyBorder(20,20)
        return messagePanel
    }

    /**
     * 一度だけ表示するお知らせ（スキップ設定付き）
     */
    fun showNoticeOnce(message: String, title: String, key: String, checkBoxVisible: Boolean) =
        showHintOnce(title, message, key, checkBoxVisible)

    /**
     * スキップ可能なメッセージ
     */
    fun showSkippableMessage(message: String, title: String, key: String, checkBoxVisible: Boolean) =
        showHint(title, message, key, checkBoxVisible)

    /**
     * Defers showHintOnce through enqueueAction keyed by hintKey. Several calls with the same key
     * before the flush collapse into a single dialog.
     */
    fun showDeferredHint(title: String, hintMsg: String, hintKey: String, checkBoxVisible: Boolean) {
        enqueueAction(hintKey) {
            showHintOnce(title, hintMsg, hintKey, checkBoxVisible)
        }
    }

    /**
     * ▼ エラーを表示する
     */
    fun showError(message: String, title: String = Localizer.translate("CORE-0082")) {
        // Always parented to the top frame and shown with the error icon.
        JOptionPane.showMessageDialog(GuiUtils.getTopFrame(), message, title, JOptionPane.ERROR_MESSAGE)
    }

    // ====================================================================
    // ▼ はい / いいえ&キャンセル のいずれかを選ばせるメソッドの登録
    // ====================================================================

    /**
     * #-# はい or キャンセル を選ばせる（Window指定する場合）
     */
    fun confirmYesCancel(question: String, title: String = Localizer.translate("CORE-0023"), alwaysOnTop: Boolean = false, window: CWindow? = null): Boolean =
        confirmYesCancelDialog(question as Any, title, alwaysOnTop, window)

    /**
     * #-# はい or キャンセル を選ばせる（トップフレームに表示する場合）
     */
    fun confirmYesCancelOnFrame(question: String, title: String = Localizer.translate("CORE-0023"), alwaysOnTop: Boolean = false): Boolean =
        confirmYesCancelDialog(question as Any, title, alwaysOnTop, null)

    /**
     * #-# はい or キャンセル を選ばせる（トップフレームに表示する場合）
     */
    fun confirm(question: String, title: String = Localizer.translate("CORE-0023")): Boolean =
        confirmYesCancelOnFrame(question, title)

    /**
     * Despite the name, this is a plain yes/cancel confirmation on the top frame with the default
     * title.
     */
    fun showInformationOrConfirmWithHint(question: String): Boolean = confirmYesCancelOnFrame(question)

    /**
     * #-# はい or キャンセル を選ばせる
     */
    fun confirmYesCancelComponent(component: JComponent, title: String = Localizer.translate("CORE-0023"), alwaysOnTop: Boolean = false): Boolean =
        confirmYesCancelDialog(component, title, alwaysOnTop, null)

    /**
     * Shows Yes and Cancel as custom buttons and returns true only for Yes. Cancel (index 1) and
     * closing the window (CLOSED_OPTION, -1) both give false.
     */
    fun confirmYesCancelDialog(question: Any, title: String? = Localizer.translate("CORE-0023"), alwaysOnTop: Boolean = false, window: CWindow? = null): Boolean {
        // The label is normalized to exactly one trailing "(Y)": a localized "Yes(Y)" becomes
        // "Yes" and then "Yes(Y)". A plain "Yes" also ends as "Yes(Y)".
        val yesLabel = javax.swing.UIManager.getString("OptionPane.yesButtonText").replace("(Y)", "") + "(Y)"
        val cancelLabel = javax.swing.UIManager.getString("OptionPane.cancelButtonText") + "(C)"
        val yesButton = createDialogButton(yesLabel, KeyEvent.VK_Y)
        val cancelButton = createDialogButton(cancelLabel, KeyEvent.VK_C)
        // Array order fixes the returned index: yes is 0 and cancel is 1. buttons[0] is also
        // passed as the initial value, so Yes starts with focus.
        val buttons = arrayOf<Any>(yesButton, cancelButton)
        var parent: Window? = null
        // Clears always-on-top on the topmost window; the parent variable is then overwritten by
        // the same choice as showInformationDialog.
        if (alwaysOnTop) {
            parent = DebugLogger.topmostWindow()
            parent?.setAlwaysOnTop(false)
        }
        parent = window?.getJWindow() ?: (if (alwaysOnTop) GuiUtils.getFrame() else GuiUtils.getTopFrame())
        // Because an options array is given, it replaces the option type's own buttons.
        // DEFAULT_OPTION is -1, the same value as PLAIN_MESSAGE, so the box shows no icon.
        val result = JOptionPane.showOptionDialog(parent, question, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.DEFAULT_OPTION, null, buttons, buttons[0])
        return 0 == result
    }

    //====================================================================
    // ▼ スキップ付きのメソッドを作る
    //====================================================================

    /**
     *  ヒントメッセージ表示⇒OK/Cancel:実行
     *
     *  @return 実行する場合 true 実行しない場合はfalse
     */
    fun confirmWithHint(
        hintMsg: String,
        title: String = defaultTitle,
        alwaysOnTop: Boolean = false,
        hintKey: String,
        window: CWindow): Boolean {
        // スキップ
        if (HintSkipStore.isHintSkipped(hintKey, false)) {
            if (DebugFlags.isDebug()) println("hint skipped : " + hintKey + "\t\t\t\t\t@@UtDebug")
            return true // 「はい」を選んだ状態にする
        }
        val yesLabel = javax.swing.UIManager.getString("OptionPane.yesButtonText").replace("(Y)", "") + "(Y)"
        val cancelLabel = javax.swing.UIManager.getString("OptionPane.cancelButtonText") + "(C)"
        val yesButton = createDialogButton(yesLabel, KeyEvent.VK_Y)
        val cancelButton = createDialogButton(cancelLabel, KeyEvent.VK_C)
        val buttons = arrayOf<Any>(yesButton, cancelButton)
        var parent: Window? = null
        if (alwaysOnTop) {
            parent = DebugLogger.topmostWindow()
            parent?.setAlwaysOnTop(false)
        }
        // Checkbox offering to skip this hint next time; it is read only after the dialog closes.
        val elm2 = CCheckBox(Localizer.translate("CORE-0349"))
        // hintMsg表示
        val box = hintMsg.split("\n").fold(CVBox()) { box, line ->
            box.unaryPlus(CLabel(line))
            // Each "\n"-separated line of hintMsg becomes its own label in one vertical box. An
            // empty message still yields one empty label.
            box
        }
        box.unaryPlus(CSpacer(0, 8))
        box.unaryPlus(elm2)
        // The Swing component of the box is the message object, so JOptionPane lays the lines and
        // the checkbox out above the buttons.
        val dialogContent = box.jComponent
        // Parented to the given window. The topmost-window lookup above only clears the
        // always-on-top flag and does not pick the parent here.
        val result = JOptionPane.showOptionDialog(window.getJWindow(), dialogContent, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.DEFAULT_OPTION, null, buttons, buttons[0])
        // The skip is saved only when yes was pressed. A later call then auto-returns true.
        if (elm2.isSelected && 0 == result) {
            HintSkipStore.setHintSkipped(hintKey, true)
        }
        // Index 0 is Yes; Cancel and closing the window both return false.
        return 0 == result
    }

    /**
     * #-# はい or いいえ を選ばせる（Window指定する場合）
     */
    fun confirmYesNo(question: String, title: String = Localizer.translate("CORE-0023"), window: CWindow? = null): Boolean =
        confirmYesNoDialog(question, title, window)

    /**
     * #-# はい or いいえ を選ばせる（トップフレームに表示する場合）
     */
    fun confirmYesNoOnFrame(question: String, title: String = Localizer.translate("CORE-0023")): Boolean =
        confirmYesNoDialog(question, title, null)

    /**
     * #-# はい or いいえ を選ばせる（コンポーネントを表示する場合）
     */
    fun confirmYesNoComponent(component: JComponent, title: String = Localizer.translate("CORE-0023")): Boolean =
        confirmYesNoDialog(component, title, null)

    /**
     * #-# はい または いいえ を選択させる
     * @return ウィンドウのバツボタンを押したときはfalseを返す
     */
    @Deprecated("#-#ウィンドウのバツボタンを押したときはfalseを返す")
    private fun confirmYesNoDialog(question: Any, title: String, window: CWindow?): Boolean {
        // No always-on-top handling here: the given window or the top frame is the parent.
        var parent = window?.getJWindow() ?: GuiUtils.getTopFrame()
        val yesLabel = javax.swing.UIManager.getString("OptionPane.yesButtonText").replace("(Y)", "") + "(Y)"
        val noLabel = javax.swing.UIManager.getString("OptionPane.noButtonText").replace("(N)", "") + "(N)"
        val yesButton = createDialogButton(yesLabel, KeyEvent.VK_Y)
        val noButton = createDialogButton(noLabel, KeyEvent.VK_N)
        val buttons = arrayOf<Any>(yesButton, noButton)
        // Returns the index of the pressed custom button. With two buttons that is 0, 1 or
        // CLOSED_OPTION (-1).
        val result = JOptionPane.showOptionDialog(parent, question, title, JOptionPane.YES_NO_OPTION, JOptionPane.DEFAULT_OPTION, null, buttons, buttons[0])
        // The index is compared to JOptionPane constants that share its values: YES_OPTION is 0
        // (yes button) and NO_OPTION is 1 (no button). Closing the window gives false.
        return when (result) {
            JOptionPane.CLOSED_OPTION -> false
            JOptionPane.YES_OPTION    -> true
            JOptionPane.NO_OPTION     -> false
            JOptionPane.CANCEL_OPTION -> false
            else                      -> throw IllegalStateException("illegal_state : $result")
        }
    }

    //====================================================================
    // #-#▼ はい いいえ キャンセル の3択を選ばせる
    //====================================================================

    /**
     * #-# はい いいえ キャンセル の3択を選ばせる（Window指定する場合）
     */
    fun askYesNoCancel(question: String, title: String?, alwaysOnTop: Boolean, window: CWindow): DialogResult =
        askYesNoCancelDialog(question, title ?: defaultTitle, alwaysOnTop, window)

    /**
     * #-# はい いいえ キャンセル の3択を選ばせる（トップフレームに表示する場合）
     */
    fun askYesNoCancelOnFrame(question: String, title: String = Localizer.translate("CORE-0023"), alwaysOnTop: Boolean = false): DialogResult =
        askYesNoCancelDialog(question, title, alwaysOnTop, null)

    /**
     * Three-way question returning YES, NO or CANCEL. Closing the window counts as CANCEL.
     */
    private fun askYesNoCancelDialog(question: String, title: String, alwaysOnTop: Boolean, window: CWindow?): DialogResult {
        val yesLabel = javax.swing.UIManager.getString("OptionPane.yesButtonText").replace("(Y)", "") + "(Y)"
        val noLabel = javax.swing.UIManager.getString("OptionPane.noButtonText").replace("(N)", "") + "(N)"
        val cancelLabel = javax.swing.UIManager.getString("OptionPane.cancelButtonText") + "(C)"
        val yesButton = createDialogButton(yesLabel, KeyEvent.VK_Y)
        val noButton = createDialogButton(noLabel, KeyEvent.VK_N)
        val cancelButton = createDialogButton(cancelLabel, KeyEvent.VK_C)
        val buttons = arrayOf<Any>(yesButton, noButton, cancelButton)
        var parent: Window? = null
        if (alwaysOnTop) {
            parent = DebugLogger.topmostWindow()
            parent?.setAlwaysOnTop(false)
        }
        parent = window?.getJWindow() ?: (if (alwaysOnTop) GuiUtils.getFrame() else GuiUtils.getTopFrame())
        // The options array order gives yes = 0, no = 1 and cancel = 2, matching YES_OPTION,
        // NO_OPTION and CANCEL_OPTION in the when below.
        val result = JOptionPane.showOptionDialog(parent, question, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, buttons, buttons[0])
        // An index outside -1..2 throws IllegalStateException rather than being mapped.
        return when (result) {
            JOptionPane.CANCEL_OPTION -> DialogResult.CANCEL
            JOptionPane.CLOSED_OPTION -> DialogResult.CANCEL
            JOptionPane.NO_OPTION     -> DialogResult.NO
            JOptionPane.YES_OPTION    -> DialogResult.YES
            else                      -> throw IllegalStateException("illegal_state : $result")
        }
    }

    //====================================================================
    //▼ カスタムラベル対応
    //====================================================================

    /**
     * #-# 任意のラベルでのボタン選択ダイアログ（Window指定する場合）
     */
    fun askCustomChoice(
        question: String,
        title: String = Localizer.translate("CORE-0023"),
        custom1Label: String = javax.swing.UIManager.getString("OptionPane.yesButtonText"),
        custom2Label: String = javax.swing.UIManager.getString("OptionPane.noButtonText"),
        custom3Label: String = javax.swing.UIManager.getString("OptionPane.cancelButtonText"),
        window: CWindow
    ): Boolean? = askCustomChoiceDialog(question, title, custom1Label, custom2Label, custom3Label, window)

    /**
     * #-# 任意のラベルでのボタン選択ダイアログ（トップフレームに表示する場合）
     */
    fun askCustomChoiceOnFrame(
        question: String,
        title: String = Localizer.translate("CORE-0023"),
        custom1Label: String = javax.swing.UIManager.getString("OptionPane.yesButtonText"),
        custom2Label: String = javax.swing.UIManager.getString("OptionPane.noButtonText"),
        custom3Label: String = javax.swing.UIManager.getString("OptionPane.cancelButtonText")
    ): Boolean? = askCustomChoiceDialog(question, title, custom1Label, custom2Label, custom3Label, null)

    /**
     * Three custom-labelled buttons: the first returns true, the second false, and the third or
     * closing the window returns null.
     */
    private fun askCustomChoiceDialog(question: String, title: String, custom1Label: String, custom2Label: String, custom3Label: String, window: CWindow?): Boolean? {
        val parent: Window? = window?.getJWindow() ?: GuiUtils.getTopFrame()
        // Each label gets the shortcut suffix appended after any existing copy is removed, e.g.
        // "Save(Y)" stays "Save(Y)" and "Save" becomes "Save(Y)". The third label is not stripped
        // first.
        val yesButton = createDialogButton(custom1Label.replace("(Y)", "") + "(Y)", KeyEvent.VK_Y)
        val noButton = createDialogButton(custom2Label.replace("(N)", "") + "(N)", KeyEvent.VK_N)
        val cancelButton = createDialogButton(custom3Label + "(C)", KeyEvent.VK_C)
        val buttons = arrayOf<Any>(yesButton, noButton, cancelButton)
        val result = JOptionPane.showOptionDialog(parent, question, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, buttons, buttons[0])
        // Index 0 is java.lang.Boolean.TRUE, 1 is FALSE, and 2 or -1 is null.
        return when (result) {
            JOptionPane.NO_OPTION     -> java.lang.Boolean.FALSE
            JOptionPane.YES_OPTION    -> java.lang.Boolean.TRUE
            JOptionPane.CANCEL_OPTION -> null
            JOptionPane.CLOSED_OPTION -> null
            else                      -> throw IllegalStateException("illegal_state : $result")
        }
    }

    //########################################################################
    // ダイアログ内で使うユーティリティ
    //########################################################################

    /**
     * ▼ ハイパーリンクを開く
     */
    private fun openHyperlink(event: HyperlinkEvent) {
        // Only ACTIVATED events (clicks) open a link; hover ENTERED and EXITED events are ignored.
        if (HyperlinkEvent.EventType.ACTIVATED == event.eventType) {
            try {
                // Any failure, including a null URL or a launch error, is printed and swallowed,
                // so the hint dialog stays open.
                val url = event.url
                BrowserLauncher.open(url)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Closes the surrounding option pane with this button as its chosen value. JOptionPane then
     * reports the button's index in its options array.
     */
    private fun handleButtonClick(button: JButton, event: ActionEvent) {
        val component = event.source as JButton
        var parent: Container? = component.parent
        var result: JOptionPane? = null

        // Walks up the container chain to the nearest JOptionPane ancestor. A button outside any
        // option pane finds none and does nothing.
        while (parent != null) {
            if (parent is JOptionPane) {
                result = parent
                break
            }
            parent = parent.parent
        }

        if (result != null) {
            // Setting the pane's value is what closes the dialog created by showOptionDialog;
            // without this, the custom buttons would not end the dialog.
            result.value = button
        }
    }

    /**
     * ▼ 次回以降表示しないメッセージダイアログを開く (既にスキップ済みの場合は表示されない)
     */
    private fun openHintDialog(
        hint: String,
        isSelected: Ref.BooleanRef,
        parent: Window,
        title: String,
        message: String,
        dontShowHintMessage: String
    ){
        // A persisted skip wins over everything: the dialog is not built, and isSelected is left
        // untouched.
        if (HintSkipStore.isHintSkipped(hint, false) ) {
            if (DebugFlags.isDebug()) System.out.printf("hint skipped : %s . %s\t\t\t\t\t@@UtDebug\n", title, hint)
            return
        }
        // Builds the first hint dialog variant with the caller's ref, the parent, the message and
        // the last argument, then shows it.
        UUOption1HintDialog(
            isSelected, parent,
            message, dontShowHintMessage
        ).also { dialog ->
            dialog.defaultButton()?.requestFocus()
            WindowShowHelper.show(dialog.dialogWindow().jDialog)
            // Blocks here until the dialog is closed; only then is the checkbox state read.
            dialog.waitForClose()
            val selected = dialog.checkBox().isSelected
            if (selected) {
                // Only a checked box is persisted, under the title slot, which holds the caller's
                // hint key. The ref is set only in that case, so an unchecked box leaves it at its
                // prior value.
                HintSkipStore.setHintSkipped(title, true)
                isSelected.element = dialog.checkBox().isSelected
            }
        }
    }
    /**
     * ▼ 次回以降表示しないメッセージダイアログを開く (既にスキップ済みの場合は表示されない)
     */
    private fun openSkippableHintDialog(hint: String, isSelected: Boolean, parent: Window, hintMsg: String, hintKey: String, title: String) {
        // Same persisted-skip shortcut as openHintDialog, printing in debug mode before returning.
        if (HintSkipStore.isHintSkipped(hint, false) ) {
            if (DebugFlags.isDebug()) System.out.printf("hint skipped : %s . %s\t\t\t\t\t@@UtDebug\n", hintMsg, hint)
            return
        }
        // The second dialog variant gets the initial checkbox state as a plain Boolean. It is
        // positioned relative to the parent before being shown.
        UUOption2HintDialog(isSelected, parent, hintKey, title).also { dialog ->
            dialog.defaultButton()?.requestFocus()
            GuiUtils.positionDialog(dialog.dialogWindow().jDialog, parent)
            WindowShowHelper.show(dialog.dialogWindow().jDialog)
            dialog.waitForClose()
            if (dialog.checkBox().isSelected) {
                // Persisted under the hintMsg slot, which carries the caller's hint key (see
                // showHintIfNew).
                HintSkipStore.setHintSkipped(hintMsg, true)
            }
        }
    }

    //####################################################################
    // ▼▼▼ アクションを遅延実行する
    //####################################################################

    /**
     * ▼ アクションを遅延して実行する。
     * 同じキーのアクションは一度だけ登録される（空のキーを除く）。
     */
    fun enqueueAction(key: String, action: () -> Unit) {
        // The pending list is changed under its own lock, and whether it is empty is read in the
        // same critical section.
        val empty = synchronized(pendingActions) {
            // A key already waiting is not added again, e.g. enqueueAction("a", f) then
            // enqueueAction("a", g) before the flush runs only f.
            if (pendingActions.none { it.first == key } || key == "") {
                pendingActions.add(Pair(key, action))
            }
            pendingActions.isEmpty()
        }
        // A flush is posted only when work is waiting and none is posted yet, so a burst of calls
        // yields one delayed run.
        if (!empty && !scheduled) {
            scheduled = true
            // Runs on the UI thread about 50 ms later, giving other calls in the same burst time
            // to join the batch.
            UiThreads.invokeLaterAfter(50L) {
                // The list is copied and cleared under the lock, so actions enqueued while this
                // batch runs go into a fresh batch.
                val actions = synchronized(pendingActions) {
                    val copy = pendingActions.toList()
                    pendingActions.clear()
                    copy
                }
                // Cleared before the actions run, so an action that enqueues more work posts a new
                // flush instead of being dropped.
                scheduled = false
                // Actions run outside the lock in enqueue order. An exception in one stops the
                // ones after it in this batch.
                actions.forEach { it.second() }
            }
        }
    }

    /**
     * ▼ ボタンクリック用のボタンを作成する
     */
    private fun createDialogButton(label: String, keyEvent: Int): JButton {
        // Builds a button for the option dialogs: arrow keys move focus, the given key clicks it,
        // and a click closes the surrounding JOptionPane with this button as its value.
        val button = JButton(label)
        // 矢印キーでもフォーカスを移動する
        button.setFocusTraversalKeys(
            KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
            hashSetOf(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0))
        )
        // Left arrow and Shift+Tab replace the default backward traversal keys, mirroring Right
        // and Tab above.
        button.setFocusTraversalKeys(
            KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
            hashSetOf(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK))
        )
        // フォーカス有無によらずコマンドキーでクリック操作
        button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyEvent, 0), "Click")
        // doClick fires the action listeners just like a mouse click, so the key shortcut also
        // goes through handleButtonClick.
        button.getActionMap().put("Click", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                button.doClick()
            }
        })
        // クリック処理
        button.addActionListener { e -> handleButtonClick(button, e) }
        // The caller places the button in an options array; its position there decides the index
        // showOptionDialog returns.
        return button
    }

    /**
     * ▼ ESCキーを処理する
     */
    private fun bindCancelKey(button: CButton, listener: (ActionEvent) -> Unit) {
        // One action serves both the Esc key binding and ordinary clicks, so the listener runs the
        // same way for each.
        val action = object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                listener(e)
            }
        }
        val jButton: UserSizeButton = button.getJButton()
        // Esc (character 0x1B) is bound for the whole focused window, not just when this button
        // has focus.
        jButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke('\u001b'), "cancel")
        jButton.getActionMap().put("cancel", action)
        jButton.actionCommand = "cancel"
        // Also added as an action listener, so a click with the mouse calls listener too, with
        // actionCommand "cancel".
        jButton.addActionListener(action)
    }

    // ########################################################################
    // # リンクをメッセージダイアログに表示する
    // ########################################################################
    fun showMessageWithLink(title: String, dialogTitle: String, msg: String, isAlwaysOnTop: Boolean = false, iconType: Int = JOptionPane.INFORMATION_MESSAGE) {
        // The link-capable message pane is built first and used as the message object of a
        // standard message box.
        val msgPane = UUOption1MessageWithLink(title, msg)
        // With isAlwaysOnTop, always-on-top is cleared on the topmost window and the box is
        // parented to GuiUtils.getFrame(); otherwise it goes to the top frame.
        if (isAlwaysOnTop) {
            val parent = DebugLogger.topmostWindow()
            parent?.setAlwaysOnTop(false)
            JOptionPane.showMessageDialog(GuiUtils.getFrame(), msgPane, dialogTitle, iconType)
        } else {
            JOptionPane.showMessageDialog(GuiUtils.getTopFrame(), msgPane, dialogTitle, iconType)
        }
    }

    /** はい or キャンセル を選ばせる ([title] null: the default title). */
    fun confirmYesCancelDialog(question: String, title: String? = null, alwaysOnTop: Boolean = false, window: CWindow? = null): Boolean =
        confirmYesCancelDialog(question as Any, title ?: defaultTitle, alwaysOnTop, window)

    /**
     * #-# メッセージダイアログ（parent 省略時はトップフレーム）
     */
    fun showInformationDialog(msg: String, parent: CWindow? = null) =
        showInformationDialog(msg, Localizer.translate("CORE-0152"), false, parent)

    /**
     * #-# 警告ダイアログ（トップフレームに表示する場合）
     */
    fun showWarning(msg: String, title: String = Localizer.translate("CUBI-0567"), alwaysOnTop: Boolean = false) =
        showWarningOnFrame(msg, title, alwaysOnTop)

    /**
     * #-# インスペクタで model を編集するダイアログ（幅 width、位置の保存先 boundsKey）
     */
    fun <T : Any> showInspectorDialog(title: String, model: T, width: Int? = null, boundsKey: BoundsKeyManager.BoundsKey): Boolean =
        showInspectorDialog(title, model, minWidth = width, key = boundsKey)

    /**
     * #-# 二つの選択肢と取り消しのダイアログ（parent 省略時はトップフレーム）。option1 で true、option2 で false、取り消しで null
     */
    fun askCustomChoice(
        question: String,
        option1: String,
        option2: String,
        title: String = Localizer.translate("CORE-0023"),
        parent: CWindow? = null
    ): Boolean? = askCustomChoiceDialog(question, title, option1, option2, javax.swing.UIManager.getString("OptionPane.cancelButtonText"), parent)

    /**
     * #-# 通知を既定の秒数だけ表示する
     */
    fun showNotice(msg: String) = showColoredNotice(msg)
    /** Asks [question] on the top frame with [customOption] as the label of the yes button. */
    fun askCustomChoice(question: String, customOption: String): Boolean? =
        askCustomChoiceOnFrame(question, custom1Label = customOption)

    /** Shows [message] in the status bar; [level] 0 is the ordinary level (the only one there is). */
    @Suppress("UNUSED_PARAMETER")
    fun showStatus(message: String, level: Int) = ResourceUtils.showStatus(message)

    /**
     * Shows [msg] as a hint under [title] that the user can turn off; it is kept off under [hintKey]
     * ([showHint]).
     */
    fun showMessageWithHintFlag(msg: String, title: String, hintKey: String, isSelected: Boolean, checkBoxVisible: Boolean) =
        showHint(title, msg, hintKey, checkBoxVisible, isSelected)

    /**
     * はい / いいえ / キャンセル を、指定した文字のボタンで選ばせる（トップフレームに表示する）。
     * @return はい: true、いいえ: false、キャンセルか閉じたとき: null
     */
    fun confirmYesCancel(question: String, yesButtonTitle: String, cancelButtonTitle: String, noButtonTitle: String, title: String = defaultTitle): Boolean? {
        // Plain string options let JOptionPane build its own buttons, so these have no Y/N/C
        // shortcuts. The array is ordered yes, no, cancel even though the parameters list cancel
        // before no.
        val buttons = arrayOf<Any>(yesButtonTitle, noButtonTitle, cancelButtonTitle)
        // showOptionDialog returns the index in this array, or -1 when the window is closed.
        return when (JOptionPane.showOptionDialog(GuiUtils.getTopFrame(), question, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons, buttons[0])) {
            // Index 0 is the yes title and 1 the no title. The cancel title (2) and closing the
            // window (-1) both fall to else and give null.
            0 -> true
            1 -> false
            else -> null
        }
    }
}
