/*
 * Backs the art path brush settings dialog by keeping a Swing list of the model's brushes and
 * applying add, copy, delete, reset, texture load, curve type, import and export actions to them.
 * Construction throws IllegalStateException unless both the view context's edit mode and the
 * pack's edit mode are CModelingEditMode_Main and a current model exists. Most changes sit between
 * editMode.beginEdit and editMode.endEdit so they form one undo group, and the endEdit callback
 * rebuilds or refreshes the list. Actions on the selected brush find it through getSelectedBrush,
 * which maps the list selection back to the model's brush by guid.
 */
package com.telvifen.cubism.doc.modeling.ui.artPath

import com.telvifen.core.id.IdValidator
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.files.SaveRetryHelper
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathDrawingCurveType
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.dialog.ParameterIdSpecDialog
import com.telvifen.graphics.CWritableImage
import com.telvifen.serialize.DontObfuscate
import com.telvifen.serialize.UUSerialize
import com.telvifen.ui.control.CList
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.UUOption
import app.text.Messages
import java.awt.Component
import java.io.File
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import com.telvifen.cubism.doc.modeling.util.AtlasBuilder
import unnamed.ArtPathActiveBrush
import unnamed.ArtPathBrushManager
import unnamed.Editor_ArtPathBrush

/**
 * The dialog passed in is called back through updateControls whenever updateAllGui runs.
 */
@DontObfuscate
class BrushDialogModel(
	val pack: CECompletePack,
	val dialog: ArtPathBrushSettingDialog) {

    // ******************************************************************************
    // メンバ
    private val mode: CModelingEditMode_Main?
    private  val model:CModel
    /**
     * Every brush read in this class comes from modelSource.artPathBrushesSetting.brushes, so the
     * list mirrors that setting of the model captured at construction.
     */
    private val modelSource:CModelSource
    /**
     * Taken from pack.currentEditMode rather than the view context, so it may be a different
     * instance from mode; all undo groups are opened and closed on this one.
     */
    private val editMode : CModelingEditMode_Main

    // ダイアログ情報
    var dialogProperty: ArtPathBrushSettingDialog.DialogProperty
    /**
     * reconstructListBrush swaps in a new DefaultListModel, so any reference kept to an earlier
     * list model stops reflecting what the list shows.
     */
    val listBrush : CList<CArtPathBrush>

    init {
        //ViewContext
        val viewContext = pack.currentViewContext
        // The safe cast yields null for any other edit mode, which makes the next line throw.
        mode = viewContext?.currentEditMode as? CModelingEditMode_Main
        model = mode?.currentModel?:throw IllegalStateException("illegal_state : ")
        modelSource = model.source

        editMode = (pack.currentEditMode as? CModelingEditMode_Main)?: throw IllegalStateException("illegal_state : ")

        //ダイアログ情報
        dialogProperty = ArtPathBrushSettingDialog.DialogProperty()

        // リストコントロール
        val list = CList<CArtPathBrush>()
        // Brushes are added in setting order, so list index i is brush i; selectLastBrush relies
        // on this when it selects count - 1.
        val brushes = modelSource.artPathBrushesSetting.brushes
        list.jList.model = DefaultListModel<CArtPathBrush>()
        brushes.forEach {brush->
            (list.jList.model as? DefaultListModel)?.addElement(brush)
            list.revalidate()
        }
        list.jList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // One JLabel is reused for every cell; it shows the brush name, or an empty string when
        // the value is null.
        list.jList.cellRenderer = object : ListCellRenderer<CArtPathBrush> {
            private val label = JLabel().apply { isOpaque = true }

            fun renderCell(list: JList<out CArtPathBrush>?, brush: CArtPathBrush?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {

                label.text = brush?.name ?: ""
                // Only the background follows the JList's selection colours; the foreground is
                // left unchanged.
                label.background = if (isSelected) list?.selectionBackground else list?.background

                return label
            }

            override fun getListCellRendererComponent(list: JList<out CArtPathBrush>?, value: CArtPathBrush?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component =
                    renderCell(list, value, index, isSelected, cellHasFocus)
        }

        listBrush = list
    }

    /**
     * 新規ブラシ追加
     */
    fun createNewBrush() {
        // The brush is created outside the setting and only joins it through addBrush inside the
        // undo group, so undo removes it again.
        val newBrush = ArtPathBrushManager.createBrush(pack)
        //unddoに登録
        editMode.beginEdit("add new brush").apply {
            plusAssign(Editor_ArtPathBrush.addBrush(newBrush, modelSource.artPathBrushesSetting))
            // The list is rebuilt in the endEdit callback so the new brush is already in it when
            // selectLastBrush picks the last index.
            this@BrushDialogModel.editMode.endEdit {
                reconstructListBrush()
            }
        }
        //ブラシリストのGUI更新
        selectLastBrush()
        //キャンバス描画更新
        pack.repaintCanvas()
        //アートパススロット選択肢の更新
        pack.updateProject()
        //ブラシも一応更新
        pack.updateToolPalette()
    }

    /**
     * ブラシ選択肢に従う
     */
    private fun registerToSelection(newBrush: CArtPathBrush) {
        (listBrush.jList.model as? DefaultListModel)?.addElement(newBrush)
        listBrush.jList.selectedIndex = modelSource.artPathBrushesSetting.brushes.count() - 1
    }

    /**
     * リストの最後を選択
     */
    private fun selectLastBrush() {
        listBrush.jList.selectedIndex = modelSource.artPathBrushesSetting.brushes.count() - 1

    }

    /**
     * 選択したブラシをコピーする
     */
    fun copySelectedBrush() {
        val brush = getSelectedBrush()

        // 選択しているブラシがあった場合のみコピーが成功する
        if (brush != null) {
            // copyBrush builds a separate brush from the selected one, and it is added under the
            // same undo label as a new brush.
            val newBrush = ArtPathBrushManager.copyBrush(brush, pack)

            editMode.beginEdit("add new brush").apply {
                plusAssign(Editor_ArtPathBrush.addBrush(newBrush, modelSource.artPathBrushesSetting))
                this@BrushDialogModel.editMode.endEdit {
                    reconstructListBrush()
                }
            }
        } else //選択したブラシが存在しない場合はエラーメッセージを出して終了
            UUOption.showMessage(Messages.translate("CUB3-2313"))

        //アートパススロット選択肢の更新
        pack.updateToolPalette()
    }

    /**
     * 選択したブラシを削除する
     */
    fun deleteSelectedBrush() {
        val brush = getSelectedBrush()
        val selectedBrushGuid = brush?.guid
        // The active brush guid is read before the removal so it can still be compared after the
        // brush has left the setting.
        val activeBrushGuid = ArtPathActiveBrush.getActiveBrush(modelSource.artPathBrushesSetting)?.guid

        // 選択しているブラシがあった場合のみ削除が成功する
        if (brush != null) {
            editMode.beginEdit("remove brush").apply {
                plusAssign(Editor_ArtPathBrush.removeBrush(brush, modelSource.artPathBrushesSetting))
                this@BrushDialogModel.editMode.endEdit {
                    reconstructListBrush()
                }
            }
        } else //選択したブラシが存在しない場合はエラーメッセージを出して終了
            UUOption.showMessage(Messages.translate("CUB3-2313"))

        //現在使用中のブラシを削除した場合はリセット
        if (selectedBrushGuid == activeBrushGuid)
            // Resets the active brush so it no longer refers to the removed brush.
            ArtPathActiveBrush.resetActiveBrush()

        //アートパススロット選択肢の更新
        pack.updateToolPalette()
    }

    /**
     * 選択したブラシをデフォルト設定に戻す
     */
    fun toDefaultSelectedBrush() {
        val brush = getSelectedBrush() ?: return

        // The undo snapshot must be taken before setDefault; swapping the steps would make undo
        // restore the defaults instead of the old values.
        val group = editMode.beginEdit(Messages.translate("CUB3-2493"))
        group += SimpleUndo(Messages.translate("CUB3-2493"), CArtPathBrush.ArtPathBrush_forUndo(brush))
        brush.setDefault()
        editMode.endEdit { updateAllGui() }
    }

    /**
     * すべてのGUIを更新する
     */
    fun updateAllGui() {
        listBrush.revalidate()
        pack.repaintCanvas()
        dialog.updateControls()
    }

    /**
     * リストブラシをdialobgのモデルと一致させる
     */
    fun reconstructListBrush() {
        val list = listBrush
        val brushes = modelSource.artPathBrushesSetting.brushes
        // A fresh list model also drops the current selection, so callers that need a selection
        // set it again afterwards.
        list.jList.model = DefaultListModel<CArtPathBrush>()

        brushes.forEach { brush ->
            (list.jList.model as? DefaultListModel)?.addElement(brush)
            list.revalidate()
        }
        list.jList.selectionMode = ListSelectionModel.SINGLE_SELECTION

        list.jList.cellRenderer = object : ListCellRenderer<CArtPathBrush> {
            private val label = JLabel().apply { isOpaque = true }

            fun renderCell(list: JList<out CArtPathBrush>?, brush: CArtPathBrush?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                label.text = brush?.name ?: ""
                label.background = if (isSelected) list?.selectionBackground else list?.background

                return label
            }

            override fun getListCellRendererComponent(list: JList<out CArtPathBrush>?, value: CArtPathBrush?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                return renderCell(list, value, index, isSelected, cellHasFocus)
            }
        }

        this.listBrush.revalidate()
    }

    /**
     * Idを検証する
     */
    fun checkIdStringAndAlert(newId: String): Boolean {
        // ModelSourceを使用してIdを検証する
        val selectedBrush = getSelectedBrush() ?: return false
        // The current id is passed as the old id so that renaming a brush to its own id is not
        // counted as a clash.
        val id = selectedBrush.id.idString

        //一旦、コレクションを作成
        val idManager = this.modelSource.handler.createIdManager()
        // Every brush id, the selected one included, goes into the id manager, so canRename checks
        // newId against all existing brush ids.
        this.modelSource.artPathBrushesSetting.brushes.forEach { idManager.addId(it.id) }

        //ID検証
        val isValid = IdValidator.canRename(newId, id, idManager, false)

        if (!isValid) {
            // IDが正しくないため、IDに関するヘルプを表示する
            ParameterIdSpecDialog.showHelp()
        }

        return isValid
    }

    /**
     * ID文字列が更新されたときのIdの更新
     */
    fun onIdUpdated() {
        // モデルインスタンスの更新と検証
        model.source.updateModelInstances()
        // Runs after updateModelInstances so verification sees instances built from the updated
        // ids.
        model.source.verify(true)

    }



    // *****************************************************************************
    // 画像読み込み

    /**
     * 選択したブラシに画像を読み込み
     */
    fun loadTextureToSelectedBrush(files: Array<File>) {
        //pngを選択しているはず
        assert(isAllPng(files))

        val brush = getSelectedBrush() ?: return

        // undoに登録
        val group = editMode.beginEdit(Messages.translate("CUB3-2493"))
        // The snapshot is taken before any texture is applied, so undoing the group brings back
        // the brush as it was before loading.
        group += SimpleUndo(Messages.translate("CUB3-2493"), CArtPathBrush.ArtPathBrush_forUndo(brush))

        //ブラシに適用
        val file = files.first()
        // Several files are read into an atlas, while one file becomes the tip texture; for
        // example, three PNGs go through AtlasBuilder.readImages and applyAtlas. In both cases the
        // first file is the one passed on to importTexture.
        val texture =
                if(files.size > 1){
                    val pngList = AtlasBuilder.readImages(files)
                    ArtPathBrushManager.applyAtlas(brush, pngList)
                } else {
                    val png = CWritableImage.load(file)
                    ArtPathBrushManager.applyTipTexture(brush, png)
                }

        //モデルのテクスチャとして登録・描画処理
        editMode.currentModel?.let { model ->
            ArtPathBrushManager.importTexture(brush, texture, model, group, file)
        }

        // The index is saved before endEdit and applied again after its callbacks have run, so the
        // list keeps the brush the user had selected.
        val selectedBrushIndex = listBrush.selectedIndex
        editMode.endEdit {
            // ブラシリストのGUI更新
            updateAllGui()
            //キャンバス描画更新
            pack.repaintCanvas()
            //アートパススロット選択肢の更新
            pack.updateProject()
        }

        // リストボックスの選択を元に戻す
        listBrush.setSelectedIndex(selectedBrushIndex)
    }

    /**
     * すべてファイルがpngか
     */
    private fun isAllPng(files: Array<File>): Boolean {
        // An empty array counts as not all PNG.
        if (files.isEmpty()) {
            return false
        }

        // The extension is lowercased before the comparison, so "a.PNG" gives "png"; return inside
        // forEach leaves isAllPng at the first file that does not match.
        files.forEach { file ->
            val ext = file.extension.lowercase()
            if (ext != AppContext.pngExtension()) {
                return false
            }
        }

        return true
    }

    // *****************************************************************************
    // ブラシの設定

    /**
     * 描画曲線の種類を設定する
     */
    fun setDrawingCurveTypeToSelected(type: CArtPathDrawingCurveType) {
        val brush = getSelectedBrush() ?: return

        // undoに登録
        val group = editMode.beginEdit(Messages.translate("CUB3-2494"))
        // The snapshot precedes setDrawingCurveType so undo restores the earlier curve type.
        group += SimpleUndo(Messages.translate("CUB3-2494"), CArtPathBrush.ArtPathBrush_forUndo(brush))

        brush.setDrawingCurveType(type)

        editMode.endEdit { updateAllGui() }
    }

    // *****************************************************************************
    // 入出力

    /**
     * Brushのidが重複してないかチェックする
     */
    fun hasDuplicateId(): Boolean {

        // Ids are compared as exact strings, so "Brush" and "brush" count as different.
        var ids = modelSource.artPathBrushesSetting.brushes.map { brush ->
            brush.id.idString
        }

        val list1Size = ids.size
        val list1DistinctSize = ids.distinct().size

        // Returns true when any brush id string repeats and false when every one is distinct. For
        // example, ids [a, b, a] give size 3 against distinct size 2, so the result is true. An
        // empty list gives false.
        return list1Size != list1DistinctSize
    }

    /**
     * ブラシをファイルとしてエクスポートする
     */
    fun exportSelectedBrush(saveFile: File) {
        val brush = getSelectedBrush() ?: return
        val exportData = brush.createExportData()

        // The lambda writes the export data to saveFile; when saveWithRetry reports false, the
        // file path is shown to the user.
        if (!SaveRetryHelper.saveWithRetry(saveFile, false, { _, _ -> UUSerialize.serializeToFile(saveFile, exportData) })) {
            SaveRetryHelper.showFilePath()
        }
    }

    /**
     * ファイルからの読み込み
     */
    fun importBrush(loadFile: File) {

        // The file is deserialized before any brush is created, so a read that throws here leaves
        // the brush setting unchanged.
        val file = UUSerialize.deserializeFromFile(loadFile)

        //ブラシを生成
        val newBrush = ArtPathBrushManager.createBrush(pack)

        // The !! cast throws NullPointerException for a null result and ClassCastException for any
        // other type, but only after the new brush has been created.
        val exportData = file!! as CArtPathBrush.BrushExportData

        //unddoに登録
        editMode.beginEdit("add new brush").apply {
            plusAssign(Editor_ArtPathBrush.addBrush(newBrush, modelSource.artPathBrushesSetting))
            this@BrushDialogModel.editMode.endEdit {
                reconstructListBrush()
            }
        }

        //ブラシに設定
        val group = GroupUndo("dummy")
        // The loaded file is passed along with the export data, and the model is the one captured
        // at construction.
        ArtPathBrushManager.applyExportData(newBrush, exportData, model, group, loadFile)

        // 最後尾のブラシを選択
        selectLastBrush()

        //アートパススロット選択肢の更新
        pack.updateToolPalette()
    }

    // *****************************************************************************
    //その他


    fun getSelectedBrush(): CArtPathBrush? {
        // 選択されているブラシを取得する
        val selectedBrush = listBrush.selectedItem ?: return null
        // A selected brush without a guid is treated as no selection.
        val selectedBrushGuid = selectedBrush.guid ?: return null

        // Matching by guid returns the brush instance held in the setting, or null when that brush
        // is no longer in it.
        return modelSource.artPathBrushesSetting.brushes.firstOrNull { brush -> brush.guid == selectedBrushGuid }
    }
}
