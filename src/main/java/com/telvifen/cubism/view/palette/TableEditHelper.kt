/*
 * Compares a JTable cell with the text of an EditableValue, and asks the user to confirm a
 * feature. While a cell is being edited, commitTableEdit copies the selected cell's value into the
 * editable text and returns false. Otherwise it looks at the editing cell and reports whether its
 * value differs from that text.
 */
package com.telvifen.cubism.view.palette

import app.text.Messages
import com.telvifen.util.UUOption
import javax.swing.JTable

/**
 * テーブル編集に関する共通ヘルパー。
 */
object TableEditHelper {
    /**
     * Returns the object itself.
     */
    val instance get() = this
	//==============================================================================================
	//					function
	//==============================================================================================
	//----------------------------------------------------------------------------------------------
	//		commitTableEdit
	//----------------------------------------------------------------------------------------------
	/**
	 * テーブル編集をコミットする。
	 *
	 * 編集が必要かどうかを戻り値として返す。
	 */
	fun commitTableEdit(tbl : JTable, editable : EditableValue) : Boolean {
		if (tbl.isEditing) {
			// テーブルセルの編集中の時
			
			// 直接値を適用する
			
			// 選択行が無ければ調べない
			val selectedRowIndex = tbl.selectedRow
			// With no selected row or column, the text is left unchanged.
			if (selectedRowIndex < 0) {
				return false
			}
			
			// 選択列が無ければ調べない
			val selectedColumnIndex = tbl.selectedColumn
			if (selectedColumnIndex < 0) {
				return false
			}
			
			// 選択セルの値をテキストに設定する
			editable.text = tbl.getValueAt(selectedRowIndex, selectedColumnIndex).toString()
			
			// This branch returns false in every case.
			return false
		} else {
			// テーブルセルの編集中でないとき

			// 編集行が無ければ調べない
			val editingRowIndex = tbl.editingRow
			if (editingRowIndex < 0) {
				return false
			}
			
			// 編集列が無ければ調べない
			val editingColumnIndex = tbl.editingColumn
			if (editingColumnIndex < 0) {
				return false
			}
			
			// 編集行の各要素の値で比較
			val editingRowValue = tbl.getValueAt(editingRowIndex, editingColumnIndex)
			// For a non-Boolean cell, the result is true only when the text is non-null and
			// differs from the cell's string. A cell holding 10 against the text 12 gives true,
			// and a null text gives false.
			return if (editingRowValue is Boolean) {
				// booleanのとき
				
				val value = if (editable.text == null) {
					!editingRowValue
				} else {
					!editingRowValue
				}
				value != editingRowValue
			} else {
				// booleanのとき以外
				
				editable.text != null && editable.text != editingRowValue.toString()
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	//		isFeatureEnabled
	//----------------------------------------------------------------------------------------------
	/**
	 * 確認ダイアログを表示し、その結果を返す。
	 */
	fun isFeatureEnabled() : Boolean {
		val warning = Messages.translate("CUB3-4362")
		// True when the user answers Yes, false when the dialog is cancelled.
		return UUOption.confirmYesCancelOnFrame(warning)
	}
}
