/*
 * Builds and shows a modal dialog listing every parameter group except the root, with row number,
 * name and ID columns held row by row in one flat list. The same list goes to ValidateInputAction,
 * which calls validateNames to decide whether OK is enabled, and to ApplyParamGroupEditsAction,
 * which writes the values back on OK. show must run before validateNames, because it stores the
 * model source and the existing object and parameter IDs that validation checks against. Key,
 * click and mouse-move listeners on the table and dialog trigger the recheck while the user edits.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import app.text.Messages
import com.telvifen.core.id.DefaultIdRegistry
import com.telvifen.core.id.Id
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.ModelHandler
import com.telvifen.cubism.doc.model.id.CParameterGroupId
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.param.group.CParameterGroupSet
import com.telvifen.cubism.view.palette.parameter.ParameterPalette
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CollectionUtil
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CDlgButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CTable
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.textinput.TextInputFilters
import com.telvifen.util.UUConfig
import java.util.Collections
import java.util.Enumeration
import javax.swing.table.TableColumn

object ParameterGroupListDialog {
    /**
     * Its size is also the row stride of the flat table data used by validateNames.
     */
    private val columnNames: ArrayList<String> = arrayListOf(
        "No",
        Messages.translate("CUBI-0753"),
        "ID",
    )
    private val columnClasses: ArrayList<Class<*>> = arrayListOf(
        Int::class.javaPrimitiveType!!,  // No
        String::class.java,           // Name
        String::class.java,           // ID
    )

    /**
     * Set by each call to show and read later by validateNames; while both are null, every row
     * passes validation.
     */
    private var modelSource: CModelSource? = null
    private var parameterIds: List<Id>? = null

    /**
     * One label shared by all dialogs; validateNames writes the error text or clears it.
     */
    private val statusLabel: CLabel = CLabel()

    init {
        // Runs once, on first use of the object, and drops saved column settings under this key
        // before show saves new ones.
        UUConfig.remove("ParamGroupListDialog.tableColumns")
    }

    /**
     * show Dialog
     *
     * @param palette         パラメータパレット
     */
    fun show(palette: ParameterPalette) {
        val pack = palette.pack

        val model = palette.modelDocument.source
        modelSource = model
        val idList = mutableListOf<Id>()
        // Existing IDs of all model objects and all parameter sources, used as the taken set
        // during validation.
        idList += model.allObjects.map { it.id }
        idList += model.parameterSourceSet.sources.map { it.id }
        parameterIds = idList

        // Groups are ordered by hierarchy, and the root group is left out, so it can never be
        // renamed here.
        val groups: List<CParameterGroup> = CParameterGroupSet.sortByHierarchy(model)
            .filter { it.id != CParameterGroupId.rootGroupId() }

        // Dialog作成
        val dlg = OkCancelDialog(
            Messages.translate("CUB3-2058"),
            owner = pack.mainFrameCtrl.mainFrame.jWindow
        )

        val closeBtn = CDlgButton(Messages.translate("CUB3-1280"))
        closeBtn.setOnMouseClicked(CloseButtonAction(dlg))

        val dialog = dlg.dialog
        dialog.isModal = true
        dialog.setSize(450, 550)

        // テーブルデータ
        val tableData: ArrayList<Any> = ArrayList<Any>()
        val content = CVBox()
        // Three entries per group, in groups order: the second group gives 2, its name and its ID
        // string at indexes 3, 4 and 5.
        for ((idx, v) in groups.withIndex()) {
            tableData.add(idx + 1)          // No
            tableData.add(v.name.toString()) // Name
            tableData.add(v.id.idString)    // ID
        }

        // テーブルモデル
        val tableModel = CSimpleTableModel(tableData, columnNames, columnClasses)
        // No列を編集不可にする
        tableModel.setUnEditabledColumns(arrayOf(0))

        // テーブルパネル作成
        val table = CTable()
        table.setDataModel(tableModel)
        table.jTable.tableHeader.reorderingAllowed = false
        table.jTable.columnModel.getColumn(0).preferredWidth = 30
        table.jTable.columnModel.getColumn(1).preferredWidth = 200
        table.jTable.columnModel.getColumn(2).preferredWidth = 200
        table.setRectangularSelectable(true)
        table.jTable.columnModel.columnMargin = 5
        table.setAutoResizeMode(CTable.TableResizeMode.ResizeModeConstants.AUTO_RESIZE_LAST_COLUMN)
        // カラム幅のデータを保持
        val columnArray: Enumeration<TableColumn?> = table.jTable.columnModel.columns
        val columnList = Collections.list(columnArray)
        val preferredWidths = columnList.stream().mapToInt { obj: TableColumn? -> obj!!.preferredWidth }.toArray()
        // Saves the preferred widths set above under the key the init block cleared.
        UUConfig.saveTableColumns("ParamGroupListDialog.tableColumns", table, preferredWidths)
        // ID列のTextFieldに入力制限をかける
        TextInputFilters.TableFilter.applyColumnFilter(table.jTable, 2)

        // コンテンツを作成
        content.unaryPlus(CSpacer())
        val scrollPane = CScrollPane(table)
        scrollPane.margin = CInsets(5, 10, 5, 10)
        content.setVgrow(scrollPane, FillPolicy.ALWAYS)
        content.unaryPlus(scrollPane)
        content.unaryPlus(CSpacer())

        val buttonBox = CHBox()
        buttonBox.unaryPlus(CSpacer())
        buttonBox.unaryPlus(closeBtn)
        buttonBox.unaryPlus(CSpacer())
        buttonBox.setHgrow(closeBtn, FillPolicy.ALWAYS)
        content.unaryPlus(buttonBox)

        // ステータスラベル
        val statusBox = CHBox()
        statusBox.unaryPlus(CSpacer())
        statusLabel.prefHeight = 24
        statusLabel.setTextColor(CColor(FlatLaFCommon.theme.errorColor()))
        statusBox.unaryPlus(statusLabel)
        content.unaryPlus(statusBox)

        // テーブルのマウスリスナー
        dialog.addMouseMotionListener(TableMouseMotionAdapter(table, dlg))
        table.jTable.addMouseListener(DialogMouseClickAdapter(dlg))
        table.jTable.addKeyListener(DialogKeyAdapter(dlg))

        // カスタムショートカットキー設定
        pack.getShortcutStrings(ActionIds.copyCommandId())?.let {
            CollectionUtil.addAll(table.jTable.copyShortcuts(), it)
        }
        pack.getShortcutStrings(ActionIds.pasteCommandId())?.let {
            CollectionUtil.addAll(table.jTable.pasteShortcuts(), it)
        }

        dlg.setContent(content)
        // コンファーム設定
        dlg.setOnConfirm(ApplyParamGroupEditsAction(palette, dlg, groups, tableData))
        // バリデーションチェックを行うメソッドを指定
        dlg.setEnabledCheck(ValidateInputAction(tableData))

        // 表示（Dialogの大きさ・位置を復元）
        WindowShowHelper.showAtBounds(dlg, BoundsKeyManager.BoundsKey.ParamGroupListDialog)
    }

    /**
     * テーブルの値を検証する
     *
     * @param data テーブルの値
     * @return true:正常な値の場合
     */
    fun validateNames(data: ArrayList<Any>): Boolean {
        // 既存のID一覧を作成（編集前の値）
        val idRegistry = DefaultIdRegistry()
        // A new registry is built on every call, so IDs accepted in an earlier check do not carry
        // over.
        parameterIds?.forEach { idRegistry.addExistingId(it) }

        val n = data.size
        val columnCount = columnNames.size
        // i walks the ID column: with two rows n is 6 and i takes 2 and 5; since n is a multiple
        // of 3, i never reaches n.
        for (i in 2..n step columnCount) { // 2 is for ID column
            val value = data[i].toString()
            val handler = modelSource?.handler
            // A null modelSource or handler gives a null result, which the null branch accepts.
            val checkResult = handler?.checkIdValidity(value, true, idRegistry)
            when (checkResult) {
                ModelHandler.NameCheckResult.ERROR_INVALID -> {
                    statusLabel.text =
                        String.format(Messages.translate("CUB3-1112"), data[i - 2], data[i])
                    return false
                }

                ModelHandler.NameCheckResult.ERROR_DUPLICATE -> {
                    statusLabel.text =
                        String.format(Messages.translate("CUB3-1113"), value)
                    return false
                }

                ModelHandler.NameCheckResult.OK -> {
                    // An accepted ID is registered so that later rows are checked against it as
                    // well.
                    idRegistry.addId(CParameterGroupId(value))
                }

                null -> {}

                else -> throw IllegalStateException("illegal state : ")
            }
        }
        // Cleared only when every row passes; the first failing row returns early and leaves its
        // message.
        statusLabel.text = ""

        return true
    }
}
