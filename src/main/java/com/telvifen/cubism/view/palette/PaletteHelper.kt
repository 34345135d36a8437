/*
 * Helpers for a tree-table palette: reading a node's name, moving a set of parameters to a row,
 * and deleting empty parts or deformers. ParameterMover keeps the parameter guids and the file
 * they belong to across calls; setParameters sets them. moveParameters later checks that set
 * against the document and the tree, reports failures in a dialog, and hands the found nodes to
 * the caller, which performs the actual move. EmptyItemDeleter first asks for confirmation or for
 * exactly one selected item. It then clears selections, wraps the deletion in a beginEdit/endEdit
 * pair, and refreshes the model and palettes inside the endEdit block.
 */
package com.telvifen.cubism.view.palette

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.extension.rotate3d.EditorHost
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CParameterControllableGuid
import com.telvifen.type.FileContentInstanceGuid
import com.telvifen.ui.treeTable.TreeTableNode
import com.telvifen.util.UUOption
import javax.swing.JTree
import javax.swing.tree.TreePath

/**
 * パレット関連のユーティリティ集
 */
object PaletteHelper {
	//==============================================================================================
	//					function
	//==============================================================================================
	//----------------------------------------------------------------------------------------------
	//		getPathName
	//----------------------------------------------------------------------------------------------
	/**
	 * テーブル上のパーツ名を取得する.
	 */
	fun getPathName(path : TreePath) : String {
		// The path's last component must be a TreeTableNode; any other type fails the cast with an
		// exception.
		return (path.lastPathComponent as TreeTableNode).nodeName()
	}
	
	//==============================================================================================
	//					object
	//==============================================================================================
	//----------------------------------------------------------------------------------------------
	//		ParameterMover
	//----------------------------------------------------------------------------------------------
	/**
	 * パラメータ移動処理を担当する。
	 */
	object ParameterMover {
		//==============================================================================================
		//					field
		//==============================================================================================
		private val parameterGuids = ArrayList<CParameterControllableGuid>()
		/**
		 * Null until setParameters runs; moveParameters rejects the move when the document's file
		 * guid differs from it.
		 */
		private var fileGuid : FileContentInstanceGuid? = null
		
		//==============================================================================================
		//					i18n
		//==============================================================================================
		private val moveInfoTitle = Messages.translate("CUB3-3700")
		/**
		 * These texts are translated once, when ParameterMover is first used, and are reused for
		 * every dialog.
		 */
		private val moveInfoHeader = Messages.translate("CUB3-3707")
		private val moveFailedMessage = Messages.translate("CUB3-3708")
		private val moveFailedDetail = Messages.translate("CUB3-3709")
		private val moveBlockedMessage = Messages.translate("CUB3-3710")
		
		//==============================================================================================
		//					function
		//==============================================================================================
		//----------------------------------------------------------------------------------------------
		//		setParameters
		//----------------------------------------------------------------------------------------------
		/**
		 * 移動対象のパラメータを設定する。
		 */
		fun setParameters(list : List<CParameterControllableGuid>, guid : FileContentInstanceGuid) {
			// Drops the previous set, then copies the elements into the object's own list, so
			// later changes to the caller's list have no effect here.
			parameterGuids.run {
				clear()
				addAll(list)
			}
			fileGuid = guid
		}
		
		//----------------------------------------------------------------------------------------------
		//		moveParameters
		//----------------------------------------------------------------------------------------------
		/**
		 * パラメータ移動を実行する。
		 */
		fun moveParameters(
			document : CModelingDocument,
			tree : JTree,
			row : Int,
			toSource : (TreeTableNode) -> ACParameterControllableSource,
			onMoved : (List<TreeTableNode>) -> Unit
		) {
			// If the root or the clicked row is not a TreeTableNode, or the row has no path, the
			// call ends without any message.
			val rootNode = tree.model.root as? TreeTableNode ?: return
			val targetNode = tree.getPathForRow(row)?.lastPathComponent as? TreeTableNode ?: return
			
			// パラメータ処理
			if (parameterGuids.isEmpty()) {
				// Also covers a call made before setParameters, since the list starts empty.
				showMoveFailed()
				return
			}
			
			// 別モデルへの移動は禁止
			if (document.fileContentInstanceGuid != fileGuid) {
				showMoveFailed()
				return
			}
			
			// Each stored guid is looked up from the root. Guids with no matching node are
			// skipped, and the size check below detects this.
			val targetNodes = ArrayList<TreeTableNode>().apply {
				parameterGuids.forEach { guid ->
					findNodeByGuidFrom(rootNode, toSource, guid)?.let { this.add(it) }
				}
			}
			
			// Example: three stored guids with only two found gives 3 != 2, so the whole move
			// fails instead of moving only part of the set.
			if (parameterGuids.size != targetNodes.size) {
				showMoveFailed()
				return
			}
			
			// 選択パラメータ以外と移動対象の関係破壊するような移動は禁止。
			if (!canMoveTo(rootNode, targetNodes, targetNode)) {
				// Blocked when the target row is one of the moved nodes or lies inside one of
				// their subtrees.
				showMoveBlocked()
				return
			}
			
			showMoveInfo(targetNodes.map {
				toSource(it).nameOrIdString
			})
			
			// Nodes arrive in the order of the stored guids. The stored set is not cleared, so
			// another call repeats the same move set.
			onMoved(targetNodes)
		}
		
		//----------------------------------------------------------------------------------------------
		//		showMoveInfo
		//----------------------------------------------------------------------------------------------
		/**
		 * 移動情報を表示する。
		 *
		 * 移動したパラメータの名前を最大5件表示する。
		 */
		private fun showMoveInfo(names : List<String>) {
			if (names.isEmpty()) {
				return
			}
			
			val nl = "\n"
			val numNamesToShow = 5
			var detail = ""
			
			// Only the first five names are joined, one per line. With seven names, the detail has
			// five lines plus a translated ellipsis line.
			names.forEachIndexed { index, name ->
				if (index < numNamesToShow) {
					// The first name gets no leading line break.
					detail += if (detail.isEmpty()) {
						name
					} else {
						nl + name
					}
				}
			}
			
			if (names.size > numNamesToShow) {
				detail += nl + Messages.translateText("...")
			}
			
			// The text is the header, a blank line, then the names; the string key identifies this
			// hint to showHintOnce.
			UUOption.showHintOnce(
				moveInfoHeader + nl + nl + detail,
				moveInfoTitle,
				"TreeTable_MoveHere_Info",
				false
			)
		}
		
		//----------------------------------------------------------------------------------------------
		//		showMoveFailed
		//----------------------------------------------------------------------------------------------
		/**
		 * エラー情報を表示する。
		 */
		private fun showMoveFailed() {
			// Joins the two failure texts with a blank line between them.
			UUOption.showInformationOnFrame("$moveFailedMessage\n\n$moveFailedDetail")
		}
		
		//----------------------------------------------------------------------------------------------
		//		showMoveBlocked
		//----------------------------------------------------------------------------------------------
		/**
		 * 移動が規制された場合の情報を表示する。
		 */
		private fun showMoveBlocked() {
			UUOption.showInformationOnFrame(moveBlockedMessage)
		}
		
		//----------------------------------------------------------------------------------------------
		//		canMoveTo
		//----------------------------------------------------------------------------------------------
		/**
		 * ツリー上の特定のノードに再帰的に移動可能かどうかを判定する。
		 */
		private fun canMoveTo(root : TreeTableNode, nodes : List<TreeTableNode>, target : TreeTableNode) : Boolean {
			// Starts the check at the root, with no ancestor marked as moved.
			return isValidMove(nodes, target, root, false)
		}
		
		//----------------------------------------------------------------------------------------------
		//		findNodeByGuid
		//----------------------------------------------------------------------------------------------
		private fun findNodeByGuid(
			toSource : (TreeTableNode) -> ACParameterControllableSource,
			guid : CParameterControllableGuid,
			node : TreeTableNode
		) : TreeTableNode? {
			// A node without children ends this branch with no match.
			val children = node.childNodes() ?: return null
			for (child in children) {
				// Each child is tested before its own subtree in a depth-first search, so the
				// first match in tree order wins. The starting node itself is never compared.
				if (toSource(child).guid == guid) {
					return child
				}
				
				findNodeByGuid(toSource, guid, child)?.let { return it }
			}
			
			return null
		}
		
		//----------------------------------------------------------------------------------------------
		//		findNodeByGuidFrom
		//----------------------------------------------------------------------------------------------
		private fun findNodeByGuidFrom(
			node : TreeTableNode,
			toSource : (TreeTableNode) -> ACParameterControllableSource,
			guid : CParameterControllableGuid
		) : TreeTableNode? {
			// Only reorders the arguments for findNodeByGuid.
			return findNodeByGuid(toSource, guid, node)
		}
		
		//----------------------------------------------------------------------------------------------
		//		isValidMove
		//----------------------------------------------------------------------------------------------
		/**
		 * 有効な移動かどうかを判定する。
		 */
		private fun isValidMove(
			nodes : List<TreeTableNode>,
			target : TreeTableNode,
			node : TreeTableNode,
			isChild : Boolean
		) : Boolean {
			// Once a node is one of the moved nodes, it and every node below it count as inside
			// the moved set, because the flag is passed down the recursion.
			val isCurrentChild = nodes.contains(node) || isChild
			
			// 子の位置にいるときに対象のノードがある場合は移動できない
			if (node == target && isCurrentChild) {
				return false
			}
			
			val children = node.childNodes() ?: return true
			
			// The return inside the inline forEach leaves isValidMove at the first invalid branch.
			children.forEach { child ->
				if (!isValidMove(nodes, target, child, isCurrentChild)) {
					return false
				}
			}
			
			return true
		}
	}
	
	//==============================================================================================
	//					object
	//==============================================================================================
	/**
	 * パーツ等の空アイテムを削除するためのヘルパー
	 */
	object EmptyItemDeleter {
		/**
		 * Returns the object itself.
		 */
		val instance get() = this
		//==============================================================================================
		//					function
		//==============================================================================================
		//----------------------------------------------------------------------------------------------
		//		deleteEmptyParts
		//----------------------------------------------------------------------------------------------
		/**
		 * ルートパーツ以下の空のパーツを削除する。
		 */
		fun deleteEmptyParts(main : CModelingEditMode_Main) {
			// Cancelling the dialog leaves the model untouched.
			val confirm = UUOption.confirmYesCancelOnFrame(Messages.translate("CUB3-3942"))
			if (!confirm) {
				return
			}
			
			// Without a current model nothing happens, even after the user confirms.
			val modelSource = main.currentModel?.source ?: return
			deletePart(main, modelSource.rootPart)
		}
		
		//----------------------------------------------------------------------------------------------
		//		deleteSelectedParts
		//----------------------------------------------------------------------------------------------
		/**
		 * 選択中のパーツを対象に削除する。
		 */
		fun deleteSelectedParts(main : CModelingEditMode_Main) {
			// Only selected parts count. Anything other than exactly one part shows a warning and
			// deletes nothing.
			val parts = main.selector.selectedObjects.filterIsInstance<CPartSource>()
			if (parts.size != 1) {
				UUOption.showWarningOnFrame(Messages.translate("CUB3-3943"))
				return
			}
			deletePart(main, parts.first())
		}
		
		//----------------------------------------------------------------------------------------------
		//		deletePart
		//----------------------------------------------------------------------------------------------
		private fun deletePart(main : CModelingEditMode_Main, source : CPartSource) {
			val modelSource = main.currentModel?.source ?: return
			// The edit collects undo data: the handler's result is added to it below, and endEdit
			// completes the edit.
			val iUndo = main.beginEdit("InternalCtrl_PartsPalette.deleteAllEmptyParts")
			// Selections are cleared before the deletion, so neither the selector nor the
			// inspector still refers to parts that may be removed.
			main.selector.clearSelection()
			main.completePack.selectionForInspector.clear()
			iUndo += modelSource.handler.deleteEmptyParts(source)
			
			// The refresh runs inside the endEdit block, after the handler has made its changes.
			main.endEdit {
				main.completePack.updateManager.clearSelection(this)
				refreshAfterDelete(main)
			}
		}
		
		//----------------------------------------------------------------------------------------------
		//		deleteRootDeformer
		//----------------------------------------------------------------------------------------------
		/**
		 * ルートデフォーマー以下の空のデフォーマーを削除する。
		 */
		fun deleteRootDeformer(main : CModelingEditMode_Main) {
			val confirm = UUOption.confirmYesCancelOnFrame(Messages.translate("CUB3-3944"))
			if (!confirm) {
				return
			}
			// Uses the root deformer guid as the starting point.
			deleteDeformer(main, CDeformerGuid.root())
		}
		
		//----------------------------------------------------------------------------------------------
		//		deleteSelectedDeformer
		//----------------------------------------------------------------------------------------------
		/**
		 * 選択中のデフォーマーを対象に削除する。
		 */
		fun deleteSelectedDeformer(main : CModelingEditMode_Main) {
			val selectedDeformerSources = main.selector.selectedDeformers
			// Anything other than exactly one selected deformer shows a warning and deletes
			// nothing.
			if (selectedDeformerSources.size != 1) {
				UUOption.showWarningOnFrame(Messages.translate("CUB3-3945"))
				return
			}
			// The selected object must be an ACDeformerSource; any other type fails the cast with
			// an exception.
			deleteDeformer(main, (selectedDeformerSources.first() as ACDeformerSource).guid)
		}
		
		//----------------------------------------------------------------------------------------------
		//		deleteDeformer
		//----------------------------------------------------------------------------------------------
		/**
		 * デフォーマーを削除する。
		 */
		private fun deleteDeformer(main : CModelingEditMode_Main, guid : CDeformerGuid) {
			val model = main.currentModel ?: return
			val iUndo = main.beginEdit("deleteEmptyDeformers")
			main.selector.clearSelection()
			main.completePack.selectionForInspector.clear()
			// Unlike deletePart, this passes the whole model to the handler along with the guid.
			iUndo += model.source.handler.deleteEmptyDeformers(guid, model)
			
			main.endEdit {
				main.completePack.updateManager.clearSelection(this)
				refreshAfterDelete(main)
			}
		}
		
		//----------------------------------------------------------------------------------------------
		//		refreshAfterDelete
		//----------------------------------------------------------------------------------------------
		private fun refreshAfterDelete(main : CModelingEditMode_Main) {
			// When the model source is null, the instance update is skipped, but the part,
			// deformer, parameter and inspector views are still refreshed.
			val source = main.currentModel?.source
			val updateManager = main.completePack.updateManager
			
			// Model instances are updated before the part, deformer, parameter and inspector
			// views, and EditorHost is refreshed last.
			source?.updateModelInstances()
			updateManager.updatePart()
			updateManager.updateDeformer()
			updateManager.updateParameter(false)
			updateManager.updateInspector()
			
			EditorHost.refresh()
		}
	}
}
