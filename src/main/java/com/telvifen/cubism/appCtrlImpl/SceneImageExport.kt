package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.multiGifAnime.MultiGifAnimeSetting
import com.telvifen.cubism.appCtrlImpl.ui.multiGifAnime.MultiGifAnimeSettingDialog
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.setting.LicenseManager
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import jp.lanlanex.graphics.gif.GifWriter
import jp.lanlanex.graphics.image.convert.FrameEncoder
import java.awt.image.BufferedImage
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * File > Export > Scene as PNG images / as animated GIF: the scene of the current view drawn frame
 * by frame, into the file the user picks.
 */
object SceneImageExport {

    /**
     * The work area of the scene of [doc] as numbered PNG images, beside the file the user picks
     * and named after it.
     */
    fun exportPng(ctrl: CEAppCtrl, doc: CSceneDocument) {
        val chooser = FileChooser.saveFileChooser()
        chooser.setSelectedFile(File(doc.sceneSource.sceneName + ".png"))
        // A cancelled file dialog gives null and ends the export with nothing written.
        val file = chooser.showSaveDialog(ctrl.mainFrameCtrl.mainFrame.jFrame) ?: return
        val info = doc.movieInfo
        // The range is the work area. The task gets both the plain values and the Refs that hold
        // them.
        val start = Ref.IntRef().also { it.element = info.workspaceStart }
        val end = Ref.IntRef().also { it.element = info.getWorkspaceEnd(true) }
        // Stays false unless the task sets it. The error below is shown whenever it is still false
        // once runWithProgress returns.
        val done = Ref.BooleanRef()
        SwingTaskRunner.runWithProgress { cb ->
            ProjectUpdateTask(cb, ctrl, doc, file, file.nameWithoutExtension, start.element, end.element, start, end,
                false, false, false, 0, false, false, done).invoke(cb)
        }
        if (!done.element) UUOption.showError(Messages.identity("The images could not be written."))
    }

    /**
     * The scene of [doc] as an animated GIF, with the size and options the settings dialog gives,
     * to the file the user picks. Each frame holds while the picture stays the same.
     */
    fun exportGif(ctrl: CEAppCtrl, doc: CSceneDocument) {
        val canvas = doc.sceneSource.canvas
        val setting = MultiGifAnimeSetting(canvas.pixelWidth, canvas.pixelHeight)
        // When the settings dialog is not accepted, this returns before any file is asked for.
        if (!MultiGifAnimeSettingDialog.show(ctrl.mainFrameCtrl.mainFrame.jFrame, setting)) return
        val chooser = FileChooser.saveFileChooser()
        chooser.setSelectedFile(File(doc.sceneSource.sceneName + ".gif"))
        val file = chooser.showSaveDialog(ctrl.mainFrameCtrl.mainFrame.jFrame) ?: return

        val info = doc.movieInfo
        // Both ends are inclusive. The whole-movie range runs from 0 to duration - 1, so a
        // duration of 60 gives frames 0..59.
        val start = if (setting.range == MultiGifAnimeSetting.ExportRange.WORKSPACE) info.workspaceStart else 0
        val end = if (setting.range == MultiGifAnimeSetting.ExportRange.WORKSPACE) info.getWorkspaceEnd(true) else info.duration - 1
        val width = setting.width
        val height = setting.height
        SwingTaskRunner.runWithProgress { cb ->
            // high quality draws the scene at the size of its canvas and scales it down
            val source = UiThreads.invokeAndReturn {
                // UiThreads.invokeAndReturn makes the source on the UI thread and hands it back to
                // the task.
                if (setting.isHighQuality) FrameStrip.FrameSource(doc, canvas.pixelWidth, canvas.pixelHeight, false, false, false)
                else FrameStrip.FrameSource(doc, width, height, false, false, false)
            }
            // The builder fills this list. Nothing is written until every frame is built.
            val frames = ArrayList<FrameStrip.Frame2>()
            try {
                // The span passed is end - start, so frames 0..59 give 59.0. Both scratch images
                // are ARGB at the output size.
                FrameStripBuilder(LicenseManager.isFreeLicense, Ref.ObjectRef<BufferedImage>().also { it.element = image(width, height) },
                    width, height, frames, cb, Ref.ObjectRef<BufferedImage>().also { it.element = image(width, height) }, Ref.ObjectRef(),
                    end, start, (end - start).toDouble(), (end - start).toDouble(), 1, setting.isUseAlpha, setting.isHighQuality, source).callback(cb)
            } finally {
                // The source is disposed even when building the frames throws.
                source.dispose()
            }
            // use closes the writer even when encoding fails.
            GifWriter(file, setting.isLoop).use { writer ->
                GifExportAction(frames.map { it.image }.toTypedArray(), frames.mapTo(ArrayList()) { FrameStrip.Frame(it.duration, it.position) },
                    FrameEncoder(), setting.isErrorDiffusion, info.fps, setting.isUseAlpha, writer, cb).invoke(cb)
            }
        }
    }

    /**
     * ARGB so that transparency can be kept when isUseAlpha is set.
     */
    private fun image(width: Int, height: Int) = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
}
