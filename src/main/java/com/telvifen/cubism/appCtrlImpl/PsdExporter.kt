/*
 * Renders the current modeling view's model to a PSD of the given canvas size and writes it to a
 * file, then reveals the file when the app setting asks for it. Progress goes to the callback
 * given at construction, not the one passed to invoke: rendering runs inside runTaskQuietly(90)
 * and setTotal(10) follows the write.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.graphics.psd.CPsdDocument
import com.telvifen.type.CColor
import com.telvifen.util.ResourceUtils
import com.telvifen.util.async.ActionCallback
import java.io.File

/**
 * PSD保存を行うクロージャー
 *
 * @param cb アクションコールバック
 * @param file ファイル
 * @param view ビューコンテキスト
 * @param canvasWidth キャンバス幅
 * @param canvasHeight キャンバス高さ
 */
internal class PsdExporter(
    private val cb: ActionCallback,
    private val file: File,
    private val view: CEViewContext_ModelingView,
    private val canvasWidth: Int,
    private val canvasHeight: Int
) : (ActionCallback) -> Unit {

    /**
     * PSD保存
     */
    override fun invoke(cb: ActionCallback) {
        export(cb)
    }

    /**
     * PSD保存（進捗は生成時に渡されたコールバックへ通知する）
     */
    fun export(cb: ActionCallback) {
        // PSDを生成
        var psd: CPsdDocument? = null
        // psd is assigned inside the task block; the render uses white with zero alpha as the
        // colour, the model's current parameter set and DisableArtPathsAction as the model hook.
        this.cb.runTaskQuietly(90) {
            psd = view.getModel().source.getRenderedPsd(
                canvasWidth,
                canvasHeight,
                view.getModel().parameterSet,
                CColor(1f, 1f, 1f, 0f),
                DisableArtPathsAction,
                this.cb
            )
        }

        // PSD保存
        this.cb.setMessage("Writing")
        // psd!! throws if the task block left psd unassigned.
        psd!!.save(file)
        this.cb.setTotal(10)

        // フォルダを表示
        if (AppSetting.file.shouldReveal) {
            ResourceUtils.revealInFileManager(file, true)
        }
    }
}
