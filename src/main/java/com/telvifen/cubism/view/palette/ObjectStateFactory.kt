/*
 * Records, at the moment of a click in a tree view, an object's visible and locked flags together
 * with the clicked row, the clicked column and whether Ctrl was held. createClickInfo reads the
 * flags from the source and the key state from the mouse event, then builds an immutable
 * ObjectStateWithClickInfo. Each read of columnType turns the stored column index into a
 * TreeColumnType through a lookup table, and any unknown index becomes OTHER. isDirty uses that to
 * tell whether the click hit the visible or lock column. Equality and hashing cover all five
 * stored values.
 */
package com.telvifen.cubism.view.palette

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.ui.event.ButtonStateUtil
import java.awt.event.MouseEvent

/**
 * ObjectStateWithClickInfoを生成するユーティリティ。
 */
object ObjectStateFactory {
	/**
	 * ObjectStateWithClickInfoを生成。
	 */
	fun createClickInfo(
		clickedRow : Int,
		clickedColumn : Int,
		event : MouseEvent,
		source : ACParameterControllableSource
	) : ObjectStateWithClickInfo {
		// The flags are read once here and stored as plain Boolean values, so later changes on the
		// source do not update the returned object.
		val visible = source.isVisible
		val locked = source.isLocked
		val wasCtrlPressed = ButtonStateUtil.isCtrlDownEx(event)
		
		// Argument order must match the constructor: visible, locked, row, column, then Ctrl.
		return ObjectStateWithClickInfo(visible, locked, clickedRow, clickedColumn, wasCtrlPressed)
	}
	
	//- ObjectStateWithClickInfo ----------------------------------------------------------------------------
	/**
	 * ツリーコンポーネント上の各オブジェクトの可視・固定状態に加えて
	 * クリック動作に関する情報をまとめたもの。
	 *
	 * @property isVisible 可視状態
	 * @property isLocked  固定状態
	 * @property clickedRow クリックされたアイテムの行インデックス
	 * @property clickedColumn クリックされたアイテムの列インデックス
	 * @property wasCtrlPressed クリック時にCtrlキーが押下されていたかどうか
	 */
	class ObjectStateWithClickInfo(
		val isVisible : Boolean,
		val isLocked : Boolean,
		val clickedRow : Int,
		private val clickedColumn : Int,
		val wasCtrlPressed : Boolean
	) {
		//----------------------------------------------------------------------------------------------
		//		columnType
		//----------------------------------------------------------------------------------------------
		val columnType : TreeColumnType
			get() = TreeColumnType.fromCode(clickedColumn)
		
		/** Whether the click was on a visible or lock cell, so that a change of that state is pending. */
		fun isDirty() : Boolean = columnType == TreeColumnType.VISIBLE || columnType == TreeColumnType.LOCK
		
		//==============================================================================================
		//					function
		//==============================================================================================
		//----------------------------------------------------------------------------------------------
		//		toString
		//----------------------------------------------------------------------------------------------
		/**
		 * 文字列表現を返す。
		 */
		override fun toString() : String {
			// Prints the raw clickedColumn index, not its TreeColumnType.
			return "ObjectStateWithClickInfo(isVisible=$isVisible, isLocked=$isLocked, clickedRow=$clickedRow, clickedColumn=$clickedColumn, wasCtrlPressed=$wasCtrlPressed)"
		}
		
		//----------------------------------------------------------------------------------------------
		//		hashCode
		//----------------------------------------------------------------------------------------------
		/**
		 * ハッシュコードを返す。
		 */
		override fun hashCode() : Int {
			// Each Boolean counts as 1 or 0, and each field is folded in with a factor of 31. For
			// visible=true, locked=false, row=2, column=0 and Ctrl=false, the steps are 1, 31,
			// 963, 29853 and 925443. Int overflow just wraps, and the result stays consistent with
			// equals.
			var result = if (isVisible) 1 else 0
			result = 31 * result + (if (isLocked) 1 else 0)
			result = 31 * result + clickedRow.hashCode()
			result = 31 * result + clickedColumn.hashCode()
			result = 31 * result + (if (wasCtrlPressed) 1 else 0)
			return result
		}
		
		//----------------------------------------------------------------------------------------------
		//		equals
		//----------------------------------------------------------------------------------------------
		/**
		 * 等価判定を行う。
		 */
		override fun equals(other : Any?) : Boolean {
			if (this === other) {
				return true
			}
			// The class is final, so only another ObjectStateWithClickInfo can be equal.
			if (other !is ObjectStateWithClickInfo) {
				return false
			}
			
			if (isVisible != other.isVisible) {
				return false
			}
			if (isLocked != other.isLocked) {
				return false
			}
			if (clickedRow != other.clickedRow) {
				return false
			}
			// The raw index is compared, so columns 5 and 7 differ even though both map to OTHER.
			if (clickedColumn != other.clickedColumn) {
				return false
			}
			if (wasCtrlPressed != other.wasCtrlPressed) {
				return false
			}
			
			return true
		}
	}
	
	/**
	 * ツリーコンポーネント上の各カラムタイプ。
	 *
	 * @property code 列のインデックス
	 */
	enum class TreeColumnType(private val code : Int) {
		// - values --------------------------------------------------------------------------------------------
		VISIBLE(0), // 可視状態
		LOCK(1), // 固定状態
		NAME(2), // 名前
		/**
		 * OTHER carries -1, so fromCode(-1) finds it in the map; every other unknown code reaches
		 * it through the fallback.
		 */
		OTHER(-1) // それ以外
		;
		
		//==============================================================================================
		//					companion object
		//==============================================================================================
		companion object ColumnTypeLookup {
			//==============================================================================================
			//					field
			//==============================================================================================
			private val codeMap = mutableMapOf<Int, TreeColumnType>().apply {
				// Keys each entry by its code; the codes are distinct, so no entry overwrites
				// another.
				values().forEach {
					this[it.code] = it
				}
			}
			
			//==============================================================================================
			//					function
			//==============================================================================================
			//----------------------------------------------------------------------------------------------
			//		fromCode
			//----------------------------------------------------------------------------------------------
			/**
			 * コードに対応した列オブジェクトを取得する。
			 */
			fun fromCode(code : Int) : TreeColumnType = codeMap[code] ?: OTHER
		}
	}
}
