/*
 * Keeps the deformer palette's tree and row views in step with the document's current selection.
 * ViewCtrlDeformer loads the CX layout, wraps the DeformerSession content in a blockable pane, and
 * its update runs refresh only when the current view holds a CModelingDocument. Between
 * setUpdating(true) and finishUpdate, refresh can expand the ancestors of each selected object,
 * push the selection to the inspector, select the matching rows, and scroll to the last one. The
 * companion helpers walk upward through getTargetDeformerGuid, both to collect ancestors for
 * expansion and to find the nearest ancestor that has a row.
 */
package com.telvifen.cubism.view.palette.deformer

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.Guid
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CBlocker
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.util.DebugUtil
import com.telvifen.util.debug.ClassFileLocator
import com.telvifen.util.log.LogHelper

/** Deformerのパレット */
class CEPaletteCtrl_Deformer(internal val mainFrameCtrl: CEMainFrameCtrl) : PaletteTab {

    /**
     * A property named viewCtrl gets a JVM getter called getViewCtrl, which would clash with the
     * explicit getViewCtrl() below, so the getter is renamed.
     */
    @get:JvmName("viewCtrlValue")
    val viewCtrl = ViewCtrlDeformer()

    fun viewCtrl(): ViewCtrlDeformer = viewCtrl

    fun getViewCtrl(): ViewCtrlDeformer = viewCtrl

    /** The palette's contents. */
    fun getPalette(): DeformerSession = viewCtrl.session

    /** Opens the tree to show the objects [guids]. */
    fun expandByObjectGuid(guids: List<Guid>) = expandToSelection(guids)

    override val paletteId = CEDockWrapper.deformerPaletteId()
    override val name: String = Messages.instance.translate("CUB3-0300")


    override val tooltip: String? = ActionIds.commandIds.deformerTooltip()
    /**
     * The cast throws if cxRoot is not a CWidget.
     */
    override val widget: CWidget get() = viewCtrl.cxRoot as CWidget

    /** 選択Guidから祖先を辿ってTreeを展開する */
    fun expandToSelection(guiGuidList: List<Guid>){
        // A guid maps to null when the current document is not a CModelingDocument or has no such
        // object; those nulls are dropped by filterNotNull below.
        val objectList: MutableList<ACParameterControllableSource?> = guiGuidList.mapTo(mutableListOf()) {
            ((mainFrameCtrl.getCompletePack().getCurrentDoc() as? CModelingDocument)?.getModelSource())?.getObject(it)
        }

        // どこ選択しても、PartGroupは展開されなくていい
        val targetList: MutableList<ACParameterControllableSource?> = objectList.filterTo(mutableListOf()) { it !is CPartSource }

        // 要素毎に展開処理をする
        targetList.filterNotNull().forEach {
            // The list holds the object first, then its ancestors from nearest to farthest.
            // Reversing it expands the outermost node first, so each inner node is looked up only
            // after its parent is open.
            val expandTargetGuidList: MutableList<Guid> = mutableListOf(it.guid)
            // 自身の祖先を収集する
            collectAncestors(expandTargetGuidList, this, it)
            // 祖先から順次展開
            expandTargetGuidList.reversed().forEach {
                //　対象TreeNodeの行を取得
                val targetRow: Int = viewCtrl.session.findRow(it)
                // A row of -1 means the node has no row in the tree, so it is skipped.
                if(targetRow != -1){
                    // 展開
                    viewCtrl.session.treeView().getJTree().expandRow(targetRow)
                }
            }
        }
    }

    private fun applySelectionToInspector(guiGuidList: List<Guid>){
        // Unknown guids are dropped here, so the inspector only receives objects that exist.
        val objectList = guiGuidList.mapNotNull { viewCtrl.session.modelSource()?.getObject(it) }
        viewCtrl.session.completePack().getSelectionForInspector().setSelections(objectList)
        viewCtrl.session.completePack().updateInspector()
    }

    /** 選択状態をツリーに反映する */
    private fun refresh(forceInspectorUpdate: Boolean, ignoreExpand: Boolean) {



        val s = viewCtrl.session
        // This one flag controls both the ancestor expansion and the final scroll.
        val autoScrollToNextDocumentSelection = s.isAutoScroll()

        val guiGuidList = viewCtrl.session.completePack().getUpdateManager().selectionGuidList

        // Expansion runs before rows are collected, so nodes under collapsed parents can be found
        // by findRow.
        if(autoScrollToNextDocumentSelection && !ignoreExpand) expandToSelection(guiGuidList)

        // Inspectorを更新するか引数で判定
        if(forceInspectorUpdate) applySelectionToInspector(guiGuidList)

        // The list may repeat a row when several guids fall back to the same ancestor; adding the
        // same interval again leaves the selection unchanged.
        val rowList = mutableListOf<Int>()
        guiGuidList.forEach {
            collectRows(this, rowList, it)
        }
        // 収集した行を選択に追加
        rowList.forEach {
            viewCtrl.session.rowView().table().addRowSelectionInterval(it, it)
        }

        // The scroll target is the row of the last guid that resolved to a row.
        val target = rowList.lastOrNull()
        if(autoScrollToNextDocumentSelection && target != null){
            s.treeView().scrollToTargetRow(target,s.scrollPane())
        }

        // 描画更新
        s.rowView().updateView()
        s.treeView().repaint()


    }

    /** 表示用 Treeのツリー選択部メインコントローラー*/
    inner class ViewCtrlDeformer : CXLoadable("CEPaletteCtrl_Deformer.cx"){

        val session = DeformerSession(this@CEPaletteCtrl_Deformer.mainFrameCtrl.getCompletePack())

        @CX lateinit var mainContainer: CSimplePane

        override fun loadCX(): Any? = createWidget()

        private val blocker = CBlocker()

        /** パレットの内容表示処理 */
        fun createWidget(): CWidget {
            val component = super.loadCX() as CWidget
            DebugUtil.assertTrue { mainContainer is CSimplePane }
            // 中身をblockingPaneで包む
            mainContainer.setCenter(blocker.createBlockableWrapperPane(session.contentView()) as CWidget)
            return component
        }


        /** Treeの表示を更新 */
        @CX fun update(updateInspector: Boolean = false, ignoreExpand: Boolean = false){


            // When the forced debug flag is set, the whole update is skipped and only logged.
            if (DebugUtil.getForcedFlag()) {
                LogHelper.logError("#### SKIP Deformer Palette Update for Test ( UUDebug.skipGuiUpdate == true ) ####")
                return
            }
            val c = session.completePack().getCurrentViewContext()
            // A null view context or a non-modeling document skips the refresh entirely.
            if (c?.doc is CModelingDocument) {
                session.setUpdating(true)

                refresh(updateInspector,ignoreExpand)
                session.finishUpdate()
            }

        }

        @CX fun openSourceByIDE(){
            ClassFileLocator.openInIde(session)
        }

        fun refreshGui() {
            session.reload()
        }

        /** Shows the selection of the modeling view (see [update]). */
        fun refresh(ignoreExpand: Boolean = false) = update(false, ignoreExpand)

        /** Builds the tree again from the model. */
        fun rebuild() = refreshGui()

        fun getView(): DeformerSession = session

        /**
         * The content is blocked before the session state is refreshed; unblockAndRefresh reverses
         * this.
         */
        fun blockAndRefresh(){
            blocker.block()
            session.refreshState()
        }

        fun unblockAndRefresh(){
            blocker.unBlock()
            session.refreshState()
        }

    }


    // ---------- static

    companion object{

        /** 再帰的に祖先を登録する */
        private fun collectAncestors(ancestorList: MutableList<Guid>, viewCtrl: CEPaletteCtrl_Deformer, source:ACParameterControllableSource?){
            // Recursion stops at a null source or a source on the root. The parent guid is added
            // before it is looked up, so it is kept even if the lookup fails. Example: part P
            // under D1 under D2, with D2 on root, gives [P, D1, D2].
            if(source != null && !(source.isOnRoot())){
                ancestorList.add(source.getTargetDeformerGuid())
                val target = (viewCtrl.mainFrameCtrl.getCompletePack().getCurrentDoc() as? CModelingDocument)?.getModelSource()?.getObject( source.getTargetDeformerGuid())
                // 新しいTarget Deformerに対して再帰
                collectAncestors(ancestorList, viewCtrl, target)
            }
        }



        /** Guidの行番号、行がなければ親Deformerの行番号をListに詰める */
        private fun collectRows(viewCtrl: CEPaletteCtrl_Deformer, rowList: MutableList<Int>, targetDeformerGuid: Guid) {
            // targetDeformerGuidの行番号を取得
            val targetRow = viewCtrl.viewCtrl.session.findRow(targetDeformerGuid)
            // 行番号を持っていない場合のみ、親に対して再帰
            if (targetRow == -1) {
                // 行数を持っていないTargetDeformerGuidの親を取得
                val parentDeformerGuid = (viewCtrl.viewCtrl.session.completePack().getCurrentDoc() as? CModelingDocument)?.getModelSource()?.getObject(targetDeformerGuid)?.getTargetDeformerGuid()
                // The walk stops at the root guid or an unknown parent, so a guid with no row
                // anywhere above it adds nothing.
                if (parentDeformerGuid != null && parentDeformerGuid != CDeformerGuid.rootGuid()) {
                    collectRows(viewCtrl, rowList, parentDeformerGuid)
                }
            } else {
                val rowView = viewCtrl.viewCtrl.session.rowView()
                // 行番号を使用してあとで選択Rowを列挙
                rowList.add(targetRow)
                // changeSelection without toggle or extend replaces the selection with this single
                // row. For guids on rows 3 and 7, only row 7 stays selected here; refresh then
                // adds both rows back with addRowSelectionInterval.
                rowView.table().changeSelection(targetRow, 2, false, false)
            }
        }


    }
}
