/*
 * Gathers stateless UI helpers shared by the motion sync screens. Borders, number formats and
 * theme colors are built once when the object loads. Name checks keep preset and setting names
 * unique, and id allocation runs through a DefaultIdRegistry seeded with the existing names. Other
 * routines push an enabled state through containers, menus and table cells. validateNameInput
 * writes its verdict into a label the caller passes in, and the combo item type pairs a fixed id
 * with an editable display name.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.core.id.DefaultIdRegistry
import com.telvifen.core.id.Id
import com.telvifen.cubism.doc.model.id.CMotionSyncSettingId
import com.telvifen.cubism.doc.model.id.MotionSyncPresetId
import com.telvifen.cubism.doc.model.motionSync.SyncType
import com.telvifen.cubism.setting.LicenseManager
import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.control.CSlidableInt
import java.awt.Component
import java.text.DecimalFormat
import javax.swing.BorderFactory
import javax.swing.JMenu
import javax.swing.JTable
import javax.swing.border.Border
import javax.swing.table.DefaultTableCellRenderer

/**
 * モーションシンク関連のUI共通ロジックを提供するヘルパークラス
 */
object MotionSyncUIHelper {
    /**
     * Empty borders take top, left, bottom, right, so this one pads 10 above and 10 on the right
     * only.
     */
    val defaultBorder: Border   = BorderFactory.createEmptyBorder(10, 0, 0, 10)

    val indentedBorder: Border  = BorderFactory.createEmptyBorder(0, 30, 10, 10)

    val paddedBorder: Border    = BorderFactory.createEmptyBorder(10, 10, 0, 10)

    // 通常のテキスト色
    private val normalTextColor : CColor = CColor(FlatLaFCommon.theme.textColor())

    // エラーのテキスト色
    private val errorTextColor : CColor = CColor(FlatLaFCommon.theme.errorColor())

    // 小数点第1位まで表示するフォーマット
    val oneDecimalFormat: DecimalFormat = DecimalFormat().apply {
        // Grouping is off, so 12345.67 prints as 12345.7 rather than 12,345.7; the decimal
        // separator still follows the default locale.
        isGroupingUsed = false
        maximumFractionDigits = 1
    }

    // 小数点第2位まで表示するフォーマット
    val twoDecimalFormat: DecimalFormat = DecimalFormat().apply {
        isGroupingUsed = false
        maximumFractionDigits = 2
    }

    /**
     * Returns newName unchanged when it is free, otherwise appends the lowest (n), starting at 1,
     * that no listed name uses. A trailing (digits) on the input is stripped first, so with the
     * list A, A(1) both A and A(1) come back as A(2): A clashes, A(1) clashes, A(2) is free.
     */
    fun makeUniqueName(currentNameList: List<String>, newName : String): String {
        val preOpenBracket = "("
        val postCloseBracket = ")"

        val trimmedName = newName.trim()

        // 最後が (数字) のときは数字抜きで処理する
        val nameWithoutNumberByParentheses =
            if (trimmedName.matches(Regex(".*" + Regex.escape(preOpenBracket) + "\\d{1,}" + Regex.escape(postCloseBracket)))
            ) {
                // matches needs the whole string to fit, so only a suffix at the very end counts;
                // everything from the last ( onward is cut, which leaves "A (3)" with the base "A
                // " and its space.
                trimmedName.substringBeforeLast(preOpenBracket)
            } else {
                // With no numeric suffix, the base is the input as given, not the trimmed text.
                newName
            }

        // リネーム対象か? これにあたったら次の数字のかっこが付いた名前へリネーム
        val filteredNameList =
            currentNameList.filter { name -> name.startsWith(nameWithoutNumberByParentheses) }

        var uniqueName = newName

        // リネーム候補が現在のリスト内に無くなるまで繰り返す
        var counter = 1
        // Every candidate begins with the base, so checking the filtered list gives the same
        // answer as checking the full list.
        while (filteredNameList.contains(uniqueName)) {
            uniqueName = nameWithoutNumberByParentheses + preOpenBracket + counter + postCloseBracket
            counter++
        }
        return uniqueName
    }

    /**
     * 名前の入力を検証する
     * @param name 入力された名前
     * @param targetLabel エラーメッセージを表示するラベル
     * @param currentNameList 現在の名前リスト
     * @param originalNameOrNull 名前変更時の元の名前
     * @param isRenaming 名前変更モードかどうか
     * @return 入力が有効な場合はtrue
     */
    fun validateNameInput(
        name: String,
        targetLabel: CLabel,
        currentNameList: List<String>,
        originalNameOrNull: String? = null,
        isRenaming: Boolean = false,
    ): Boolean {
        // 空白のみの名前は無効
        if (name.isBlank()) {
            // Returns before the label is touched, so any earlier message on it stays as it was.
            return false
        }

        // 検証（リネーム時は元の名前と同一ならOK）
        var isValid = false
        // While renaming, keeping the original name is valid even though that name is already in
        // the list, and any other listed name is rejected. The comparison is exact and
        // case-sensitive.
        if (isRenaming) {
            if (name != originalNameOrNull) {
                // 変更先の文字列が現在のリスト内に存在するなら*NG*
                if (currentNameList.contains(name)) {
                    isValid = false
                } else {
                    isValid = true
                }
            } else {
                isValid = true
            }
        } else {
            // 変更先の文字列が現在のリスト内に存在するなら*NG*
            if (currentNameList.contains(name)) {
                isValid = false
            } else {
                isValid = true
            }
        }

        // The label is cleared on success, so an earlier duplicate warning disappears once the
        // input becomes unique.
        if (isValid) {
            targetLabel.text = ""
            targetLabel.setTextColor(normalTextColor)
        } else {
            // 名前の重複を表示
            targetLabel.text = Messages.instance.translate("CUB3-3521")
            targetLabel.setTextColor(errorTextColor)
        }
        return isValid
    }

    /**
     * 未使用のモーションシンクプリセットIDを取得する
     * @param settingSources 既存のプリセット名リスト
     * @param syncType 同期タイプ
     * @return 未使用のプリセットID文字列
     */
    fun resolvePresetId(settingSources: List<String>, syncType: SyncType): String {
        // Seeding the registry with every existing name is what lets getOrAddId hand back an id
        // that avoids them; the cast relies on it returning a MotionSyncPresetId.
        val oIdRegistry = DefaultIdRegistry()
        for (setting in settingSources) {
            oIdRegistry.addExistingId(MotionSyncPresetId(setting))
        }
        when (syncType) {
            SyncType.CRI -> {
                // The base comes from the message catalogue's identity entry, not from any
                // existing preset name.
                val sIdString = Messages.instance.identity("CRILipSync")
                val oId = oIdRegistry.getOrAddId<Id>(MotionSyncPresetId(sIdString))
                return (oId as MotionSyncPresetId).idString
            }
        }
    }

    /**
     * 未使用のモーションシンクプリセットIDを直接名前から取得する
     * @param settingName 既存のプリセット名リスト
     * @param presetName 基になるプリセット名
     * @return 未使用のプリセットID文字列
     */
    fun resolveMotionSyncPresetId(settingName: List<String>, presetName : String): String {
        val oIdRegistry = DefaultIdRegistry()
        for (setting in settingName) {
            oIdRegistry.addExistingId(MotionSyncPresetId(setting))
        }
        // Same allocation as resolvePresetId, but from a base name the caller supplies.
        val oId = oIdRegistry.getOrAddId<Id>(MotionSyncPresetId(presetName))
        return (oId as MotionSyncPresetId).idString
    }

    /**
     * 未使用のモーションシンク設定IDを取得する
     * @param settingSources 既存の設定名リスト
     * @return 未使用の設定ID文字列
     */
    fun resolveSettingId(settingSources: List<String>): String {
        val oIdRegistry = DefaultIdRegistry()
        for( setting in settingSources) {
            oIdRegistry.addExistingId(CMotionSyncSettingId(setting))
        }
        // Settings always start from this fixed base, so the result depends only on which names
        // already exist.
        val sIdName = "MotionSyncSetting"
        return (oIdRegistry.getOrAddId<Id>(CMotionSyncSettingId(sIdName)) as CMotionSyncSettingId).idString
    }

    /**
     * コンボボックスの選択を行う
     * @param targetCombo 対象のコンボボックス
     * @param targetId 選択するターゲットID
     * @return 選択した項目のID、または選択できなかった場合はnull
     */
    fun selectComboItemById(
        targetCombo: CComboBox<MotionSyncComboItem>,
        targetId: String?
    ): String? {
        // ターゲットIDがnullの場合は選択を解除してnullを返す
        if (targetId == null) {
            // A null id clears the selection and skips the lookup.
            targetCombo.selectedIndex = -1
            return null
        }
        // リストが空ならnullを返す
        if( targetCombo.model.elements().isEmpty() )
        {
            // An empty model returns null without changing the current selection.
            return null
        }

        // 該当するインデックスを探す
        var targetIndex = -1
        // Linear scan; if ids repeat, the first match wins.
        for ((index, item) in targetCombo.items.withIndex()) {
            if (item.id == targetId) {
                targetIndex = index
                break
            }
        }

        // インデックスを設定（該当がなければ-1になる）
        targetCombo.selectedIndex = targetIndex

        // 表示を更新
        targetCombo.repaint()

        // 選択された項目のIDを返す
        val selectedItem = targetCombo.selectedItem
        // Null when nothing matched, because index -1 leaves no item selected.
        return selectedItem?.id
    }

    /**
     * コンテナと全ての子コンポーネントの有効状態を設定する
     * @param container 対象のコンテナ
     * @param isEnabled 有効にするかどうか
     */
    fun setEnabledRecursive(container: CContainer, isEnabled: Boolean) {
        // コンテナ自身の有効状態を設定
        container.isEnabled = isEnabled

        // Child containers are recursed into and then set themselves, so the whole tree ends in
        // one state; sliders also get setEditable with the same flag.
        for (child in container.children) {
            // 子コンテナは再帰的に設定
            if (child is CContainer) {
                setEnabledRecursive(child, isEnabled)
            }

            // 子コンポーネントの有効状態を設定
            child.isEnabled = isEnabled

            // スライダーの編集可否を設定
            when (child) {
                is CSlidableFloat -> child.setEditable(isEnabled)
                is CSlidableInt -> child.setEditable(isEnabled)
            }
        }
    }

    /**
     * Sets each direct item of the menu from isEnabled, with exceptions found by matching
     * translated label text. Separators, which getItem reports as null, are skipped, and so are
     * submenus, so items inside a submenu stay as they are. Items containing any of the first
     * three strings are always enabled. The CUB3-3495 item needs isEnabled, requireFullFeature and
     * full-feature licensing all to be true. The first branch that matches wins.
     */
    fun updateMenuItemsEnabled(
        targetMenu: JMenu,
        isEnabled: Boolean,
        requireFullFeature: Boolean
    ) {
        val stateCount = targetMenu.itemCount
        for ( i in 0 until stateCount ) {
            val menuItemWk = targetMenu.getItem(i) ?: continue
            if (menuItemWk is JMenu) continue
            // 一部の項目は常に有効、CUB3-3495 の項目は利用可否にも依存する
            if (menuItemWk.text.contains(Messages.instance.translate("CUB3-3496"))
                || menuItemWk.text.contains(Messages.instance.translate("CUB3-3498"))
                || menuItemWk.text.contains(Messages.instance.translate("CUB3-3499"))) {
                menuItemWk.setEnabled(true)
            } else if (menuItemWk.text.contains(Messages.instance.translate("CUB3-3495"))) {
                val isActuallyEnabled =
                    isEnabled && LicenseManager.isFullFeatureAvailable && requireFullFeature
                menuItemWk.setEnabled(isActuallyEnabled)
            } else {
                menuItemWk.setEnabled(isEnabled)
            }
        }

    }

    /**
     * 「テキスト : 」形式のラベルを作成する
     * @param text ラベルテキスト
     * @return 作成したラベル
     */
    fun createLabel(text: String): CLabel {
        // "Name" becomes "Name : ".
        return CLabel("$text : ")
    }

    /**
     * コンボボックスに表示するデータクラス
     */
    data class MotionSyncComboItem(
        val id: String,
        var name: String
    ) : ICopyable {
        /**
         * Only name is copied and id stays as constructed, so reinit never changes which entry an
         * item stands for.
         */
        override fun reinit(copyable: ICopyable, param: CopyParam) {
            // 入力が本クラスでなければエラー
            if (copyable !is MotionSyncComboItem) {
                throw IllegalStateException("reinit type mismatch : $copyable")
            }
            name = copyable.name
        }

        override fun deepCopy(param: CopyParam): MotionSyncComboItem {
            val newComboItem = MotionSyncComboItem(id, name)
            newComboItem.reflectCopy(this)
            return newComboItem
        }

        /**
         * Returning name makes the item show its name wherever it is rendered through toString.
         */
        override fun toString(): String {
            return name
        }
    }

    /**
     * テーブルセルのレンダラー
     */
    internal class TableCellEnabledRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            // DefaultTableCellRenderer returns the same component for every cell, so the enabled
            // flag is reset on each call to match the table.
            val renderer = super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column
            )
            // テーブル全体の有効状態に基づいて描画
            renderer.isEnabled = table.isEnabled

            return renderer
        }
    }

    internal class TableCellStateRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            val renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
            // Behaves like TableCellEnabledRenderer: cells grey out whenever the table is
            // disabled.
            renderer.isEnabled = table.isEnabled
            return renderer
        }
    }
}
