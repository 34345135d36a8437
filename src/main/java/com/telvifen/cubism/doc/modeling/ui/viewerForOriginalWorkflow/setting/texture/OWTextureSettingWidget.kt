/*
 * Shows one texture of a model as a settings pane: its file path in a read-only field, and buttons
 * that open the texture's folder, preview its source image, or rewrite the texture file with its
 * edge colors extended. initGui builds the layout on the event dispatch thread and then fills the
 * path field through update. The auto-reloader can run initGui again, which puts the same field
 * and button objects into a new layout. Each action resolves owTexture.filePath against the base
 * directory of uiModel's model data, and it returns without doing anything when either of those is
 * null.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.texture

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.AOWData_Texture
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.ImageType
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.util.AutoReloader
import com.telvifen.util.DebugLog
import com.telvifen.util.DebugUtil
import com.telvifen.util.FileUtil
import com.telvifen.util.openDirectory
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UiThreads
import com.telvifen.util.UUOption
import com.telvifen.util.image.ImageEdgeExtender
import java.io.ByteArrayOutputStream
import java.io.File

class OWTextureSettingWidget(private val uiModel: UiModel, private val owTexture:AOWData_Texture):CSimplePane() {

    private val filePathTextField = CTextField()

    private val openFileExecuteButton = CButton()

    private val showFilePreviewButton = CButton()

    private val executeExtendEdgeColorButton = CButton()


    init {
        initGui()

        // The reload callback rebuilds the whole layout by calling initGui again.
        AutoReloader.instance.addAutoReloadObject(this){
            initGui()
        }
    }

    private fun initGui() {

        // Widgets are created and changed here, so this must run on the UI thread.
        DebugUtil.assertTrue {  UiThreads.instance.isEventDispatchThread }

        val gridSpaceXY = 5

        val centerVBox = CVBox().apply {
            padding = CInsets(gridSpaceXY, gridSpaceXY, 0, 0)
        }

        // モデルのテクスチャファイルパス
        centerVBox += CHBox().apply {
            margin = CInsets(gridSpaceXY, 0, gridSpaceXY, 0)

            this += CLabel(Messages.instance.translate("CUB3-0324")).apply {
                margin = CInsets(0, 0, 0, gridSpaceXY)
            }

            filePathTextField.apply {
                isEditable = false
            }
            this += filePathTextField

            setHgrow(filePathTextField, FillPolicy.ALWAYS)
        }


        // ボタン Start
        centerVBox += CVBox().apply{
            margin = CInsets(gridSpaceXY, 0, gridSpaceXY, 0)

            openFileExecuteButton.apply{
                text = Messages.instance.translate("CUB3-3681")
                addOnAction { onOpenFileExecuteEvent()}
            }
            this += openFileExecuteButton

            this += CSpacer(gridSpaceXY, gridSpaceXY)

            showFilePreviewButton.apply{
                text = Messages.instance.translate("CUBI-0795")
                addOnAction { onShowFilePreviewEvent()}
            }
            this += showFilePreviewButton

            this += CSpacer(gridSpaceXY, gridSpaceXY)

            executeExtendEdgeColorButton.apply{
                text = Messages.instance.translate("CUB3-3682")
                addOnAction { onExecuteEdgeColorEvent()}
            }
            this += executeExtendEdgeColorButton
        }
        // ボタン End

        this.center = centerVBox


        update()
    }


    private fun update() {
        // A missing path shows as an empty field.
        filePathTextField.text = owTexture.filePath ?:""
    }

    // テクスチャファイルのあるフォルダを開く
    private fun onOpenFileExecuteEvent() {
        val modelData = uiModel.modelData ?:return

        try{
            val texturePath = owTexture.filePath ?:return
            // The path is relative to the model's base directory. For example, base dir "m" and
            // path "tex/a.png" give the folder "m/tex".
            val dir = File(modelData.modelJsonData.baseDir, texturePath).parentFile

            openDirectory(dir)
        }catch(e:Throwable){
            e.printStackTrace()
        }

    }

    private fun onShowFilePreviewEvent() {
        val image = owTexture.texture.srcImageResource?.image ?: return
        // The preview title falls back to an empty string when there is no path.
        val imagePath = owTexture.filePath ?: ""
        DebugLog.instance.showImage( image, imagePath)
    }

    /**
     * 画像の端の色を抽出して上書きします
     */
    private fun onExecuteEdgeColorEvent() {
        val imageResource = owTexture.texture.srcImageResource ?: return
        val modelData = uiModel.modelData ?: return

        // テクスチャ画像のファイル
        val imageFile = File(modelData.modelJsonData.baseDir, owTexture.filePath ?: return)

        // If the user cancels, the file on disk stays as it is.
        if (!UUOption.instance.confirmYesCancel(Messages.instance.translate("CUB3-3683"))) {
            return
        }


        // Both values are set from inside the task lambda. isSuccess becomes true only after the
        // file has been written.
        var outputImage :CWritableImage? = null
        var isSuccess = false
        SwingTaskRunner.runSynchronously {
            // Progress runs on a scale of 0 to 100.
            it.startTask(100, Messages.instance.translate("CUB3-3684"), false)
            it.setValue(0)
            try {
                // 画像を複製
                it.setMessage(Messages.instance.identity("clone image."))
                // The source pixels are converted to the default image type and wrapped as a
                // writable image. That image is then changed in place and saved.
                val outputImage0 = CWritableImage(ImageEdgeExtender.instance.toBufferedImage(imageResource.image.jImage,ImageType.default.bufferedImageType))

                // The callback passes each progress value and message from the edge extender on to
                // the task display.
                ImageEdgeExtender.instance.extendEdgeColor(outputImage0.jBufferedImage, 8) { HP, message ->
                    it.setValue(HP)
                    it.setMessage(message)
                }

                it.setValue(100) // 100%
                it.setMessage(Messages.instance.identity("save to file."))
                // The PNG is encoded into memory first and then written to the file in one call.
                val output = ByteArrayOutputStream()
                outputImage0.writeImageAsPng(output)

                FileUtil.writeBytes(imageFile,output.toByteArray())

                outputImage = outputImage0
                isSuccess = true
            } finally {
                // The progress task is closed whether the work succeeds or throws.
                it.endTask()
            }
        }

        // isSuccess is still false if the work did not reach its end.
        if (!isSuccess) {
            UUOption.instance.showError(Messages.instance.translate("CUB3-3685"))
            return
        }

        // The texture is reloaded from the image in memory, not by reading the file again, so what
        // is shown matches what was saved.
        outputImage?.also {
            owTexture.texture.loadTexture(CImageResource(it))
            owTexture.texture.reinitTexture()
        }
    }


    @Suppress("unused")
    companion object {

        /**
         * This is a static reload hook that asks the auto-reloader to create the instance again.
         */
        @JvmStatic
        fun __rebelReload() {
            AutoReloader.instance.tryReInstance()
        }

    }
}
