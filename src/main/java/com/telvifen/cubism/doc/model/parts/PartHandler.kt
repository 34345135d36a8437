/*
 * Handles editing of one CPartSource. It keeps a single PartSelection, takes no part in
 * position-based picking, and builds undo objects for edits. Child changes go through Editor_Part,
 * and each add, move or removal comes back wrapped in one GroupUndo. The source should be set up
 * with its model source first. In developer mode a missing one is only logged, and the call goes
 * on.
 */
package com.telvifen.cubism.doc.model.parts

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.ControllableHit
import com.telvifen.cubism.doc.modeling.editor.Editor_Part
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger

class PartHandler(private val source: CPartSource) : ACParameterControllableHandler() {

    private val partSelection = PartSelection(this)

    override fun getSource(): CPartSource = source

    override fun getSelection(): PartSelection = partSelection

    override fun hitTest(
        currentLookup: ActionFormLookup,
        projectionPos: GVector2,
        elementThreshold: Float
    ): ControllableHit? {
        // Always returns null, so a part is never picked by position, and getBounds below likewise
        // does nothing.
        return null
    }

    override fun getBounds() {
        return
    }

    /**
     * Groups the basic settings, keyform grid source and keyform undos, so a single undo covers
     * every kind of edit on the part.
     */
    override fun createUndo_forAllEdit(name: String): ACUndoable {
        return GroupUndo(name).apply {
            this += createUndo_forBasicSetting(Messages["CUB3-0102"])
            this += createUndo_forKeyformGridSourceEdit(Messages["CUB3-0103"])
            this += createUndo_forKeyformEdit(Messages.identity("キーフォームの変更"))
        }
    }

    override fun createUndo_forBasicSetting(name: String): ACUndoable {
        return source.createUndoable_forBasicSettings(name)
    }

    override fun createUndo_forKeyformEdit(name: String): ACUndoable {
        // Adds one SimpleUndo per keyform. With no keyforms, the group stays empty.
        return GroupUndo(name).apply {
            source.keyforms.forEach {
                this += SimpleUndo(Messages.identity("Keyformの更新"), it)
            }

        }
    }

    /**
     * Moves the child when it already sits in a parent of the same model that lists it, and
     * otherwise only inserts it. insertIndex is passed on as given, including the default -1.
     */
    fun addPartChild(child : ACParameterControllableSource, insertIndex: Int = -1 ): ACUndoable {
        // チェック処理
        // modelSource がsetupされたInstanceを使うこと！！
        // --------------------
        if (source.modelSource == null && DebugUtil.developerMode) {
            AppLogger.error(
                Messages.identity(
                    "CPartSourceに CModelSourceがsetupされていない状態で " +
                            "addPartChild が呼び出されました。事前に CPartSource#setup(modelSource)を呼び出して下さい"
                )
            )
        }
        // 挿入するオブジェクトのmodelSourceが挿入先と異なる場合はログ
        // --------------------
        if (child.modelSource != null && source.modelSource != child.modelSource && DebugUtil.developerMode) {
            DebugUtil.logMessage(Messages.identity("Debug用ダンプ : 挿入するオブジェクトの指している modelSource が、挿入先と異なります。事前に挿入する先のも modelSource を設定しておくことを推奨します。"))
        }
        // 先にセットアップすべし
        // --------------------
        source._modelSource?.let {
            // This runs before the move check below, which compares the child's _modelSource with
            // this part's.
            child.setup(it)
        }

        val undo = GroupUndo("Add Part")

        // 自身が他への所属をもった子供だった場合!
        if(child.parent != null &&
            child._modelSource ==  source._modelSource) {

            // 同じモデル内の子のとき挿入先(自身)へ挿入しなきゃ
            // --------------------
            var refParent :CPartSource? = source.modelSource.partSourceSet.get(child.parentGuid)

            if(refParent?.childGuids?.contains(child.guid) == true){
                // 並び替え陽の処理
                val index = if( source == child.parent && source.indexOf(child.guid) < insertIndex){
                    insertIndex - 1
                }else {
                    insertIndex
                }

                // 挿入先と関係するふたつを処理を通す
                undo += Editor_Part.removeChild(child.parent!!, child)
                undo += Editor_Part.insertChild(source, child, index)

                return undo
            }
        }

        // 親に変化があるぜ！
        undo += Editor_Part.insertChild(source, child, insertIndex)
        return undo
    }

    fun removePartChild(child: ACParameterControllableSource?): ACUndoable {
        // Remove実施
        // --------------------
        if (source.modelSource == null &&  DebugUtil.developerMode) {
            AppLogger.error(
                Messages.identity(
                    "CPartSourceに CModelSourceがsetupされていない状態で " +
                            "addPartChild が呼び出されました。事前に CPartSource#setup(modelSource)を呼び出して下さい"
                )
            )
        }

        val undo = GroupUndo("Remove Part")

        // The child may be null. It is passed on to Editor_Part.removeChild unchanged.
        undo += Editor_Part.removeChild(source, child)

        return undo
    }


    fun removeAllPartChildren(): ACUndoable {
        // Remove実施
        // --------------------
        if (source.modelSource == null &&  DebugUtil.developerMode) {
            AppLogger.error(
                Messages.identity(
                    "CPartSourceに CModelSourceがsetupされていない状態で " +
                            "addPartChild が呼び出されました。事前に CPartSource#setup(modelSource)を呼び出して下さい"
                )
            )
        }

        val undo = GroupUndo("RemoveAll")

        // The loop walks a copy, so it sees a fixed list even if each removal changes
        // source.children. Each removal becomes its own entry in the group.
        source.children.toList().forEach {
            undo += Editor_Part.removeChild(source, it)
        }

        return undo
    }
}
