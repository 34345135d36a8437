package com.telvifen.cubism.view.palette.timeline.importer

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.util.UiThreads
import com.telvifen.util.async.ActionCallback
import java.io.File

/**
 * インポート起動用のラッパー。[ImportTask] を生成して [UiThreads] に実行を依頼する。
 *
 * @param files インポートを予定しているファイル群。
 * @param animations ファイルから復元したアニメーションコンテンツ。
 * @param callback インポート処理へ渡すコールバック。
 */
internal class ImportDispatcher(
    private val files: List<File>,
    private val animations: List<CAnimationFileContent>,
    private val callback: ActionCallback,
) : (ActionCallback) -> Unit {
    /**
     * [ImportTask] を生成し、[UiThreads] に実行を依頼する。
     *
     * @param actions 呼び出し元から渡されるコールバック（使用しない）。
     */
    fun dispatchImport(actions: ActionCallback) {
        // The actions argument is ignored; the task always uses the callback given at
        // construction, and UiThreads runs it now or later on the UI thread.
        UiThreads.invokeNowOrLater(
            ImportTask(files, animations, callback)
        )
    }

    /**
     * Lets this object be passed where an (ActionCallback) -> Unit is expected.
     */
    override fun invoke(action: ActionCallback) {
        dispatchImport(action)
    }
}
