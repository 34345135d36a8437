/*
 * Shows a single error dialog listing missing file names, one per line, up to `MAX_LISTED`,
 * followed by a translated count of the remaining names; an empty list shows nothing.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure

import app.text.Messages
import com.telvifen.util.UUOption

/**
 * モデルを読み込むときの問題を利用者に知らせる。
 */
object UserNotifier {
    /** 一度に並べるファイルの数 */
    private const val MAX_LISTED = 10

    /** 見つからなかったファイルを並べて知らせる (多いときは残りの数だけ) */
    fun showMissingFiles(files: List<String>) {
        if (files.isEmpty()) return
        val listed = files.take(MAX_LISTED).joinToString("\n")
        // With 13 files, the first 10 are listed and the format string receives 3.
        val rest = if (files.size > MAX_LISTED) "\n" + String.format(Messages.translate("CUB3-2796"), files.size - MAX_LISTED) else ""
        UUOption.showError(Messages.translate("CUB3-2799") + "\n" + listed + rest, Messages.translate("CUB3-2800"))
    }

}
