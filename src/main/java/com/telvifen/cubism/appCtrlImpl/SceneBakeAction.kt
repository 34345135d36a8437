/*
 * Bakes the track settings of the scene shown in the current scene view. It stops silently unless
 * the current view is a scene view and the current document a scene document, shows a message and
 * stops when the scene source is not bakeable, then asks where to keep the result and aborts if
 * the dialog yields null. A true answer first adds a duplicate of the scene with a _COPY suffix,
 * and the bake then runs in either case.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.paramCtrl.ParamCtrlBakeUtils
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.util.UUOption

/**
 * トラックの設定をベイクする
 *
 * @param appCtrl アプリケーションコントローラー
 */
internal class SceneBakeAction(
    private val appCtrl: CEAppCtrl
) : () -> Unit {

    /**
     * ベイク処理
     */
    override fun invoke() {
        bake()
    }

    /**
     * ベイク処理
     *
     */
    fun bake() {
        // Each let keeps the value only if it has the expected type; a mismatch returns without
        // showing anything.
        val viewContext = appCtrl.completePack.currentViewContext
            .let { if (it is CEViewContext_SceneView) it else null }
            ?: return
        val doc = appCtrl.completePack.currentDoc
            .let { if (it is CSceneDocument) it else null }
            ?: return

        //ベイクできるかチェック
        if (!ParamCtrlBakeUtils.isBakeable(doc.sceneSource)) {

            UUOption.showInformation(
                Messages.translate("CUB3-4135"),
                parent = appCtrl.mainFrameCtrl.mainFrame
            )
            // Nothing is changed when the scene cannot be baked.
            return
        }

        //ベイクした結果をどこに残すかを聞く
        val result = UUOption.askCustomChoice(
            Messages.translate("CUB3-4136") + "\n"
                    + Messages.translate("CUB3-4137"),
            option1 = Messages.translate("CUB3-4138"),
            option2 = Messages.translate("CUB3-4139"),
            parent = appCtrl.mainFrameCtrl.mainFrame
        ) ?: return

        if (result) {
            //複製シーンを追加
            val copyParam = CopyParam(CopyParam.CopyType.DUPLICATE, false)
            // execute may yield null, in which case no scene is added but the bake below still
            // runs.
            val source = copyParam.execute { doc.sceneSource.copy(copyParam) }
            if (source != null) {
                // For example, a scene named "Idle" is added as "Idle_COPY".
                source.sceneName = source.sceneName + "_COPY"
                // The copy is made before the bake, which targets viewContext.sceneSource rather
                // than the copy.
                doc.animationContent.addScene(source, false)
            }
        }
        //ベイク処理
        AppCtrlCommands.applyTrackSources(viewContext.sceneSource)

    }
}
