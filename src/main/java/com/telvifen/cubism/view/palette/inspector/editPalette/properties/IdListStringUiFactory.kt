/*
 * Builds the inspector row that edits an ID list on one or more selected targets: a bordered text
 * field with an add-object button inside it, and a pickup button beside it. updateWidget fills the
 * field with the shared list joined by " , ", or with "--" when targets differ, and enables or
 * greys out the controls from the inspector state. Edits go through notifyChangeEvent, which fires
 * begin-edit and change events on the inspector and writes the parsed IDs into every target. The
 * add button opens a ParameterListSyncDialog preselected with the objects named in the field and
 * hands its apply step to ParameterListSyncAction.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.InspectorFactory
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CollectionUtil
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.AdjustmentPhase
import com.telvifen.ui.event.CKeyCode
import com.telvifen.ui.window.CWindow
import com.telvifen.util.GuiUtils
import com.telvifen.util.iterablesEqual
import javax.swing.plaf.InsetsUIResource

/**
 * ID List
 */
@InspectableClass
class IdListStringUiFactory :
        AInspectableUiFactory<IdListEditable>() {
    /**
     * Sits outside the text area and sends the pickup command, but only in the main modeling edit
     * mode.
     */
    private val pickupBtn: CIconButton
    /** ID文字列フィールド  */
    internal val textField: CTextField
    /**
     * Embedded at the right end of the text area; opens the object list dialog.
     */
    private val addObjBtn: CIconButton
    /** メインパネル  */
    internal val textArea: CHBox
    /**
     * Root widget of the factory. It is the same object as mainArea, and updateWidget
     * recolors it.
     */
    override val widget: CWidget
    /**
     * Always true; it is set once in init.
     */
    override val isFormAnimationLockSupported: Boolean

    init {
        // クリックボタン(選択)
        pickupBtn = CIconButton(icon_pickup)
        pickupBtn.toolTipText = Messages.instance.translate("CUB3-3389")
        pickupBtn.border = null
        pickupBtn.jButton.isFocusable = false
        pickupBtn.jButton.isRequestFocusEnabled = false
        pickupBtn.addOnAction {
            // Both buttons do nothing while the inspector is read-only; values.first() needs at
            // least one target.
            if (!inspector.isEditable) return@addOnAction

            // Only the first target's document decides the edit mode, even when several targets
            // are selected.
            val obj = values.first()
            val editMode = obj.doc.currentEditMode

            // モデリングモード以外なにもしない
            if (editMode !is CModelingEditMode_Main) {
                return@addOnAction
            }

            obj.pack.actionPerformed(ActionIds.CommandIds.pickupAction())
        }

        // テキストフィールド
        textField = CTextField()
        textField.border = null

        // クリックボタン(選択)
        addObjBtn = CIconButton(icon_add_object)
        addObjBtn.border = null   // TextAreaに組み込むので枠線を消す
        addObjBtn.jButton.isFocusable = false
        addObjBtn.jButton.isRequestFocusEnabled = false

        // メインテキストエリア
        textArea = CHBox()
        textArea.border = CLineBorder(color_border, 1)
        // Takes the look-and-feel TextArea.margin when it is an InsetsUIResource and falls back to
        // a left inset of 6 otherwise; only the left inset becomes padding.
        val insets_margin = text_area_margin as? InsetsUIResource ?: text_area_margin_default
        textArea.padding = CInsets(0, insets_margin.left, 0, 0)
        textArea.backgroundColor = color_text_area_background
        textArea.unaryPlus(textField)
        textArea.unaryPlus(addObjBtn)
        // The field takes all extra width, so the add button keeps its own size at the right edge.
        textArea.setHgrow(textField, FillPolicy.ALWAYS)

        // メインエリア
        val mainArea = CHBox()
        mainArea.unaryPlus(textArea)
        mainArea.unaryPlus(CSpacer(1))
        mainArea.unaryPlus(run {
            val box = CHBox(pickupBtn)
            box.jComponent.isOpaque = false
            box
        })
        mainArea.jComponent.isOpaque = false
        mainArea.setHgrow(textArea, FillPolicy.ALWAYS)

        // コンポーネント設定...
        textField.setOnAction {
            // The field's action commits the text at once as UPDATED_DIRECTLY.
            notifyChangeEvent(AdjustmentPhase.UPDATED_DIRECTLY)
        }

        textField.setOnFocusGained {
            // Only fires the begin-edit event; notifyChangeEvent writes nothing for
            // START_ADJUSTING.
            notifyChangeEvent(AdjustmentPhase.START_ADJUSTING)
        }

        // On focus loss the text is committed unless the loss is temporary, such as a window
        // switch, Escape is held down, or the "--" placeholder for differing targets is untouched.
        textField.setOnFocusLost {
            // 変更値を登録...

            // ESCキーが通知されたら、変更を破棄する
            val pushedESC = GuiUtils.isKeyDown(CKeyCode.VK_ESCAPE.vkCode, 1000)
            // ESCキーが押された場合は、変更の登録を行わない
            val keepsPlaceholder = textField.text == "--" &&
                    !values.all { values.first().getContent().iterablesEqual(it.getContent()) }
            // Example: if two targets hold [a] and [b], the field shows "--", and leaving it
            // untouched skips the commit. If all targets share a list and the user types "--", the
            // text is committed as the single ID "--".
            if (!it.event.isTemporary && !pushedESC && !keepsPlaceholder) {
                // 変更値の登録...
                notifyChangeEvent(AdjustmentPhase.UPDATED_DIRECTLY)
            }
        }

        textField.setActionForKey(CKeyCode.VK_ENTER) { }

        // フォームアニメーションロックのサポート
        isFormAnimationLockSupported = true

        // コンポーネント反映...
        widget = mainArea

        // アクションのバインド...
        addObjBtn.addOnAction {
            if (!inspector.isEditable) return@addOnAction

            // The dialog lists the objects of the first target's model source.
            val modelOrigin = values.first().doc.modelSource

            // オブジェクトの一覧を開く...
            val dialog = ParameterListSyncDialog(modelOrigin, GuiUtils.getActiveCFrame() as CWindow)
            val panel = dialog.parameters

            // 共通するオブジェクトを選択更新...
            val objSet = ArrayList<ACParameterControllableSource>()
            val selectedObjIdSet = splitIdListText()
            // IDs that the model source does not resolve are dropped, so they are not preselected.
            for (objId in selectedObjIdSet) {
                val obj = modelOrigin.getObject(objId)
                if (obj != null) {
                    objSet.add(obj)
                }
            }
            CollectionUtil.addAll(panel, objSet)

            // コンポーネント反映...
            dialog.setOnApply(ParameterListSyncAction(this@IdListStringUiFactory, dialog, modelOrigin))

            // ダイアログを開く...
            dialog.show(textArea)
        }
    }

    override fun updateWidget() {
        // 把握中の値を取得...
        val primaryObj = values.first()

        // ID文字列の生成...
        val isSame = values.all { primaryObj.getContent().iterablesEqual(it.getContent()) }
        if (isSame) {
            textField.text = primaryObj.getContent().joinToString(" , ")
        } else {
            textField.text = "--"
        }
        // The caret is reset to the start, so a long list shows its first IDs.
        textField.caretPos = 0

        // フォームアニメーションのロック状態の確認...
        val inspector = inspector
        // Controls lock only while the form animation lock is on and InspectorFactory is
        // validating at the same time.
        val locked = inspector.formAnimationLock && InspectorFactory.isValidating

        // コンポーネント状態の更新...
        if (inspector.isEnabled && inspector.isEditable && !locked) {
            widget.setBackgroundColor(color_text_area_background)
            textArea.setBackgroundColor(color_text_area_background)
            pickupBtn.isEnabled = true
            textField.isEditable = true
            addObjBtn.isEnabled = true
        } else {
            // widget is the same object as mainArea, so the row and the text area share the
            // disabled color.
            widget.setBackgroundColor(color_background)
            textArea.setBackgroundColor(color_background)
            pickupBtn.isEnabled = false
            textField.isEditable = false
            addObjBtn.isEnabled = false
        }
    }

    internal fun splitIdListText(): List<String> {
        // Blank text gives an empty list; otherwise the text is split on commas and each part
        // trimmed, e.g. "p1 , p2" gives [p1, p2], matching the join used in updateWidget.
        return if (textField.text.isNotBlank()) {
            val idListArray = textField.text.split(",")
            idListArray.map { it.trim() }
        } else {
            emptyList()
        }
    }

    internal fun notifyChangeEvent(phase: AdjustmentPhase) {
        // ADJUSTING and END_ADJUSTING skip the begin-edit event; START_ADJUSTING, UPDATED_DIRECTLY
        // and any other phase fire it.
        when (phase) {
            AdjustmentPhase.ADJUSTING, AdjustmentPhase.END_ADJUSTING -> { }
            else -> inspector.fireBeginEditEventOfInspectableObject(phase)
        }
        // START_ADJUSTING stops after begin-edit and END_ADJUSTING only fires the change event;
        // every other phase first writes the same parsed list into all targets and then notifies.
        if (phase != AdjustmentPhase.START_ADJUSTING) {
            // 変更値の登録...
            if (phase != AdjustmentPhase.END_ADJUSTING) {
                val contentIdList = splitIdListText()
                for (target in values) {
                    target.setContent(contentIdList)
                }
            }

            // 通知する...
            inspector.fireChangeEventOfInspectableObject(phase)
        }
    }

    companion object {
        /** ピックアップアイコン  */
        private val icon_pickup = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Target_20x20_Default.png"))
        /** オブジェクト追加アイコン  */
        private val icon_add_object = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/ListDropdown_28x20_Default.png"))

        /** 背景色(テキストエリア)...  */
        private val color_text_area_background = CColor(FlatLaFCommon.theme.textAreaBackgroundColor())
        /** Border(テキストエリア用)  */
        private val color_border = CColor(FlatLaFCommon.theme.borderColor())
        /** 背景色(テキストエリア)...Panelなどの背景色を設定 */
        private val color_background = CColor(FlatLaFCommon.theme.backgroundColor())
        // テキストフィールドのマージン調整
        private val text_area_margin_default = InsetsUIResource(0, 6, 0, 0)
        /**
         * If this lookup returns anything other than an InsetsUIResource, init uses
         * text_area_margin_default.
         */
        private val text_area_margin = ColorUtils.getUiDefault("TextArea.margin")
    }
}
