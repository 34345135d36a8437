/*
 * Dispatches debug, outliner and test commands against the current document, returning true when
 * the id matches a branch and false otherwise. Each call first reads the current document, its
 * model source when it is a modeling document, and the current view context from
 * ctrl.completePack, and the matching branch then works on these. The search branch prompts for
 * text, selects the matching model objects and refreshes the inspector, parameters and canvas. If
 * the search fails, execute reports the command as unhandled.
 */
package com.telvifen.cubism.appCtrlImpl.commands

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.doc.selection.ISelection
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.graphics3d.type.transform
import com.telvifen.util.Profiler
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import java.util.Locale

/**
 * 編集モード（モデリングドキュメント）関連の分岐
 */
object ModelingCommands {

    /**
     * 処理した場合は true を返す。
     */
    fun execute(ctrl: CEAppCtrl, commandId: String, args: Map<Any, Any>): Boolean {
        val currentDoc = ctrl.completePack.currentDoc
        val modelingDoc = ctrl.completePack.currentDoc as? CModelingDocument
        val model = modelingDoc?.modelSource
        val viewCtx = ctrl.completePack.currentViewContext

        when {
            commandId == ActionIds.Debug.searchObject() -> {
                // searchAndSelect returns true on failure, meaning no modeling document or a
                // cancelled prompt. This branch turns that into false, so the caller sees the
                // command as not handled.
                if (searchAndSelect(currentDoc, ctrl)) return false
            }

            commandId == ActionIds.Debug.dumpModel() -> {
                // With no modeling document, model is null, so the ?. chain skips the dump while
                // the command still returns true.
                model?.handler?.dumpModel("dump model / ${currentDoc?.fileContent?.file}", printToConsole = true)
            }

            commandId == ActionIds.Debug.dumpModelDetail() -> {
                model?.handler?.dumpModel("dump model / ${currentDoc?.fileContent?.file}", "", true, true)
            }

            commandId == ActionIds.Debug.verifyModel() -> {
                // A non-modeling document makes this command unhandled rather than silently
                // consumed.
                val doc = currentDoc as? CModelingDocument ?: return false
                // If verify throws, Profiler.end is skipped, because control jumps straight to the
                // catch that prints the exception.
                try { run {
                    Profiler.begin("verify")
                    doc.modelSource.verify(true)
                    Profiler.end("verify", 0L)
                }
                } catch (e: Throwable) { e.printStackTrace() }
            }

            commandId == ActionIds.CommandIds.selectInOutliner() -> {
                // フォーカスを選択されているアイテムに変える
                AppLogger.info("select")

                // This branch requires the current document to be a modeling document; a null
                // document or another type throws here.
                val modelingDoc = (currentDoc!! as CModelingDocument)
                val editMode = modelingDoc.currentEditMode
                val selected2 = editMode.selector.getSelected()

                // リストに選択オブジェクトを集める
                val selObj = ArrayList<Any>().apply {
                    for (sel in selected2) {
                        // 選択されたオブジェクトを求める
                        val selection = sel as ISelection
                        val selectedObject = when (selection) {
                            is ACParameterControllableSelection -> {
                                // For parameter-controllable selections, the object is looked up
                                // by guid in the model shown by the modeling view first. It falls
                                // back to the document's model source when there is no such view
                                // or no match there.
                                val currentModel: CModel? = (viewCtx as? CEViewContext_ModelingView)?.model
                                currentModel?.getObject(selection.guid) ?: modelingDoc.modelSource
                                    .getObject(selection.guid)
                            }

                            else -> selection
                        }

                        if (selectedObject != null) {
                            add(selectedObject)
                        }
                    }
                }

                AppLogger.info("search")
                ctrl.mainFrameCtrl.paletteCtrl_outliner.select(selObj)
            }

            commandId == "CMD_TEST_TARO_1" -> {
                // Deep-copies the current model in DUPLICATE mode with post-processing, verifies
                // the copy and opens it as a new model document. It needs a modeling document,
                // since model!! throws otherwise.
                val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE)
                val copiedModel: CModelSource = copyParam.runWithPostProcess { model!!.deepCopy(copyParam) }!!
                copiedModel.verify(true)
                ctrl.openModelDocument(
                    "New Model",
                    copiedModel,
                    null,
                    true,
                    null
                )
            }

            commandId == "CMD_TEST_SET_VIEW_CENTER_TO_SELECTED_OBJECT" -> {
                // Without a modeling view context or a main edit mode, the command is still
                // consumed and returns true without changing anything.
                val ctx: CEViewContext_ModelingView = ctrl.completePack.currentViewContext
                    .let { it as? CEViewContext_ModelingView } ?: return true
                val mode: CModelingEditMode_Main = currentDoc?.currentEditMode
                    .let { it as? CModelingEditMode_Main }  ?: return true

                AppLogger.info("focus!!")

                val list2 = mode.selector.selectedArtMeshes

                // フォーカスオブジェクトをセット
                val selectedMeshes = ArrayList<CArtMesh>().apply {
                    // Each selected mesh source id is resolved to a drawable in the view's model,
                    // and only art meshes are kept.
                    for (artMeshSource in list2) {
                        val obj = ctx.model.getDrawable(artMeshSource.id)
                        if (obj is CArtMesh) {
                            val artMesh = obj
                            add(artMesh)
                        }
                    }
                }
                // Only the first resolved mesh is focused; when none resolve, the camera does not
                // move.
                val mesh = selectedMeshes.firstOrNull()

                if (mesh != null) {
                    // The centre of the mesh's calculated bounds, at depth 0, is mapped from local
                    // to world space before the camera looks at it.
                    val meshCenter =
                        mesh.calculatedForm.boundsRect.center
                            .toVector3(0.0f)
                    val vCur: GVector3 = mesh.transform.localToWorldMatrix.transform(meshCenter)

                    ctx.cameraManager.setCameraLookAt(vCur)
                    // The camera is updated right after its look-at point is set, and the canvas
                    // is repainted so the new view shows.
                    ctx.cameraManager.updateCamera(false);

                    ctrl.completePack.repaintCanvas()
                }
            }

            else -> return false
        }
        return true;
    }

    /**
     * 入力された文字列を名前または ID に含むオブジェクトを全て選択する。
     * 検索対象はモデルに含まれる全てのオブジェクト。<br>
     * 失敗となるのは以下のケース。
     *
     * - 無効なドキュメント
     * - キャンセルされた
     *
     * @return 失敗の場合はtrue
     */
    private fun searchAndSelect(document: IDocument?, ctrl: CEAppCtrl): Boolean {
        // Returns true only for a non-modeling document or a cancelled prompt. A search with no
        // matches, or one that throws, still returns false.
        val doc: CModelingDocument = (document as? CModelingDocument) ?: return true

        try { run {
            // The return inside run leaves searchAndSelect itself, because run is inline.
            val query = UUOption
                .promptText(
                    Messages.identity("検索文字列(名前, ID)")
                ) ?: return true

           // An object matches when the query appears, ignoring case, in its local name or its id
           // string. An empty query matches any object whose name or id string is not null.
           val results: List<ACParameterControllableSource> =
               doc.modelSource.allObjects
                    .filter { obj ->
                        containsIgnoreCase(obj.localName, query)
                                || containsIgnoreCase(obj.id.idString, query)
                    }

            if (results.isEmpty()) {
                UUOption
                    .showInformationOnFrame(
                        Messages.identity("見つかりませんでした")
                    )
            } else {
                // The selector is cleared first, so the matches replace the previous selection
                // rather than extending it.
                doc.selector.clearSelection()
                doc.selector.addAllSelected(results.map { it.selection })

                //結果と編集中の対象物と合わせる。
                ctrl.completePack.selectionForInspector.setSelections(results)
                ctrl.completePack.updateManager
                    .updateSelectionBySelectorSelected(this, false, true)
                ctrl.updateManager.updateInspector()
                ctrl.updateManager.updateParameter()
                ctrl.updateManager.repaintCanvas()
            }
        } }catch (e: Throwable) { e.printStackTrace()
        }

        return false
    }

    private fun containsIgnoreCase(original: String?, query: String): Boolean {
        // Null text never matches. Both sides are lowercased with the default locale, so "Arm_L"
        // contains "arm".
        if (original == null) return false
        return original.lowercase(Locale.getDefault()).indexOf(query.lowercase(Locale.getDefault())) >= 0
    }
}
