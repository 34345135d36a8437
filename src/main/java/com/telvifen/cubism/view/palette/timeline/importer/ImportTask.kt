package com.telvifen.cubism.view.palette.timeline.importer

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.util.async.ActionCallback
import java.io.File

/**
 * `ImportDispatcher` から渡されたアニメーション群を取り込む処理をまとめる。
 * 取り込み対象のファイル・コンテンツとコールバックを保持し、[invoke] で [TimelineSceneActions.importAnimationFiles] に委譲する。
 *
 * @param files インポートを予定しているファイル群。
 * @param animations ファイルから復元したアニメーションコンテンツ。
 * @param callback インポート処理へ渡すコールバック。
 */
internal class ImportTask(
    // 取り込み対象ファイル。
    private val files: List<File>,
    // 取り込むアニメーションコンテンツ。
    private val animations: List<CAnimationFileContent>,
    // インポート処理へ渡すコールバック。
    private val callback: ActionCallback
) : () -> Unit {
    /**
     * Only hands the stored lists and callback on; the work happens in
     * TimelineSceneActions.importAnimationFiles.
     */
    override fun invoke() {
        TimelineSceneActions.importAnimationFiles(files, animations, callback)
    }
}
