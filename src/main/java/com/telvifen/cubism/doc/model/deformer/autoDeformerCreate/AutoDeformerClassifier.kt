/*
 * Classifies drawables of a model by image: the constructor resolves the classifier path and opens
 * an ONNX session, which relies on modelPath being declared and set before session.
 * classifyDrawables renders the whole model on black and each drawable on a transparent background
 * at the current frame. For each drawable, cropMeshRegion darkens the black-backed render, draws
 * the drawable on top, crops around the mesh and resizes to inputSize. toTensor then normalises
 * the crop and predictClass takes the highest-scoring class. Timing for each stage is printed to
 * the console at the end.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.ModelImageRenderer
import com.telvifen.cubism.doc.model.deformer.autoface.OnnxModelRunner
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CColor
import com.telvifen.type.CDrawableGuid
import com.telvifen.type.CRect
import com.telvifen.type.CSize
import com.telvifen.util.DebugUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Paths
import kotlin.math.roundToInt

/**
 * パーツ分類器
 *
 * @property model 分類対象の [CModel]
 */
class AutoDeformerClassifier(
    private val model: CModel,
) {
    /** 分類器のパス */
    private val modelPath = "data/AI/classifier_for_auto_deformer.onnx"

    /** モデルセッション */
    private val session = OnnxModelRunner<Array<Array<Array<FloatArray>>>, Array<FloatArray>>(
        modelPath = resolveModelPath(modelPath),
    )

    /** Image を Model の入力 Size にリサイズする際の Size */
    private val inputSize = CSize(224, 224)

    /**
     * [base] に不透明度 [alpha] の黒を重ね、その上に [overlay] を描画した画像を生成します。
     *   [alpha] は、 0.0 (完全に透過) ~ 1.0 (完全に非透過) の値で指定します。
     */
    private fun blendImage(
        overlay: CWritableImage,
        base: CWritableImage,
        alpha: Float,
    ): CWritableImage {
        // アルファチャンネルを追加
        val alphaImage = BufferedImage(base.width, base.height,  BufferedImage.TYPE_INT_ARGB)
        // Fills a separate ARGB layer with black at the given opacity; composited over the base,
        // this leaves the base at (1 - alpha) of its brightness, e.g. 15/255 for alpha 240/255.
        alphaImage.createGraphics().apply {
            composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha) // 指定されたalpha値を適用
            color = Color.BLACK
            fillRect(0, 0, base.width, base.height)
        }

        // All drawing goes to the image returned by copyAs with alpha, not to base itself; the
        // dark layer is drawn first, then the overlay, so the drawable keeps full brightness over
        // a dimmed scene.
        val composedImage = base.copyAs(hasAlpha = true)
        val g2d = composedImage.jBufferedImage.createGraphics().apply {
            composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER)
        }

        // 結果画像を作成
        g2d.drawImage(alphaImage, 0, 0, null)
        // Drawn at the origin, so the overlay is expected to match the base in size;
        // classifyDrawables renders both at the same width and height.
        g2d.drawImage(overlay.jBufferedImage, 0, 0, null)
        g2d.dispose()

        return composedImage
    }

    /**
     * [CDrawableGuid] 毎に分類を実施し、結果を返します。
     */
    fun classifyDrawables(
        drawableGuids: List<CDrawableGuid>,
    ): Map<CDrawableGuid, PredictionClass> {
        // The long side of the canvas is scaled to this many pixels and the short side keeps the
        // aspect ratio.
        val modelCanvasMaxWidthOfPixel: Float = 1280f  // レンダリング画像の長辺のピクセル数
        // Example: a 2560 x 1440 canvas gives scale 0.5, so the renders are 1280 x 720.
        val scale = modelCanvasMaxWidthOfPixel / maxOf(model.source.canvas.pixelWidth, model.source.canvas.pixelHeight)

        val renderedWidth = (model.source.canvas.pixelWidth * scale).roundToInt()
        val renderedHeight = (model.source.canvas.pixelHeight * scale).roundToInt()


        // 計測用のタイマー
        val wholeTimer = StopWatch("Whole Timer")
        val renderTimer = StopWatch("- Rendering Timer")
            val makeImageTimer = StopWatch("- MakeImage Timer")
                val filterSoloTimer = StopWatch("-- FilterSolo Timer")
            val inferenceTimer = StopWatch("- Inference Timer")
                val makeDataTimer = StopWatch("-- MakeData Timer")
                val sessionRunTimer = StopWatch("-- sessionRun Timer")

        wholeTimer.start()
        renderTimer.start()

        // モデル全体を黒背景で描画した画像 (合成用の背景)
        val wholeSolidImage = ModelImageRenderer.renderSolidImageOnCurrentFrameBackground(
            documentSource = model.source,
            widthOfPixel = renderedWidth,
            heightOfPixel = renderedHeight,
            parameterSet = model.parameterSet,
            backgroundColor = CColor(0, 0, 0, 255),
        )

        // DrawableGuid 毎に透明背景の画像を生成
        val drawableImages = ModelImageRenderer.renderDrawablesOnCurrentFrameBackground(
            documentSource = model.source,
            widthOfPixel = renderedWidth,
            heightOfPixel = renderedHeight,
            drawableGuids = drawableGuids,
            parameterSet = model.parameterSet,
            backgroundColor = CColor(0, 0, 0, 0),
        )

        renderTimer.stop()

        // Drawable毎にCropした画像から分類結果を取得
        val classes = mutableMapOf<CDrawableGuid, PredictionClass>()
        // A guid that is not an art mesh or has no rendered image throws at the !! checks; a guid
        // whose crop fails is skipped and has no entry in the result.
        drawableGuids.forEach { drawableGuid ->
            makeImageTimer.start()

            // DrawableGuid ≒ ArtMeshGuid とする
            val drawableImage = drawableImages[drawableGuid]
            val artMesh = model.getArtMesh(drawableGuid)!!

            // Drawable 領域の Crop + 透過
            val image = cropMeshRegion(
                drawableImage!!,
                wholeSolidImage!!,
                artMesh,
            ) ?: return@forEach

            makeImageTimer.stop()
            inferenceTimer.start()

            // - - - - - 以下、モデル実行の処理 - - - - -

            // 画像をモデルの入力テンソルに変換
            makeDataTimer.start()
            // The tensor is built from the 224 x 224 crop, so its shape is always 1 x 3 x 224 x
            // 224.
            val tensorArray = image.toTensor()
            makeDataTimer.stop()

            sessionRunTimer.start()
            val predClass = predictClass(tensorArray)
            classes[drawableGuid] = predClass
            sessionRunTimer.stop()

            inferenceTimer.stop()
        }

        wholeTimer.stop()

        // Each timer prints its own total; the child timers sum time over all drawables.
        wholeTimer.report()
        renderTimer.report()
        makeImageTimer.report()
        filterSoloTimer.report()
        inferenceTimer.report()
        makeDataTimer.report()
        sessionRunTimer.report()

        return classes
    }

    /**
     * [mesh] (=Drawable) のメッシュ領域をもとに [drawable] 画像と [background] (部分カット) 画像 を
     *   [drawable] の領域の余白を加えたサイズで作成します。
     */
    private fun cropMeshRegion(
        drawable: CWritableImage,
        background: CWritableImage,
        mesh: CArtMesh,
    ): CWritableImage? {
        // Opacity of the black layer laid over the background around each drawable.
        val alpha = 240f / 255f  // 0.9411764705882353f
        val blendedImage = blendImage(
            overlay = drawable,
            base = background,
            alpha = alpha,
        )

        // Pixel単位のメッシュ領域
        val positions = mesh.meshContainer.mesh?.positions
        // A mesh without positions gives no crop, so its drawable is left out of the result.
        if (positions == null || positions.isEmpty()) {
            AppLogger.warn("mesh positions is empty. (artmesh: ${mesh.source.nameOrIdString})")
            return null
        }
        val meshRect = GRectF(positions)

        // The ratio is taken from heights only; the render keeps the canvas aspect ratio, so it
        // also fits widths up to rounding, e.g. 720 / 1440 = 0.5.
        val imageToWholeRatio = background.height / model.source.canvas.pixelHeight.toFloat()
        val scaledMeshRect = GRectF(
            x = meshRect.x * imageToWholeRatio,
            y = meshRect.y * imageToWholeRatio,
            width = meshRect.width * imageToWholeRatio,
            height = meshRect.height * imageToWholeRatio,
        )

        // 部分画像のクロップ範囲を指定
        val expandedRect = scaledMeshRect.expand_new(background.height * 0.03f)

        // The crop is clamped to the image; toInt truncates, so a rectangle wholly outside the
        // image gives zero or negative width or height.
        val minX = maxOf(expandedRect.x.toInt(), 0)
        val minY = maxOf(expandedRect.y.toInt(), 0)
        val maxX = minOf(expandedRect.maxX.toInt(), background.width)
        val maxY = minOf(expandedRect.maxY.toInt(), background.height)

        // 部分画像を取得
        val rect = CRect(
            left = minX,
            top = minY,
            width = maxX - minX,
            height = maxY - minY
        )

        // A crop narrower or shorter than one pixel returns null and the drawable is skipped.
        val backgroundSubimage =
            (if (rect.width < 1 || rect.height < 1) null
            else blendedImage.createSubImage(rect))
                ?: return null

        // サイズを揃える
        return AutoDeformerUtil.resizeImage(
            backgroundSubimage,
            inputSize.width,
            inputSize.height,
        )
    }

    /**
     * [tensor] を [session] に入力し、推論結果を返します。
     */
    private fun predictClass(tensor: Array<Array<Array<FloatArray>>>): PredictionClass {
        // When the session returns no output, the drawable is classed as BACKGROUND.
        var predictedClass = PredictionClass.BACKGROUND
        val predictions = session.run(tensor) ?: return predictedClass

        // 最もスコアが高いクラスを取得
        var maxValue = -Float.MAX_VALUE
        // Scans the first output row for its largest score; the row must hold one score per enum
        // value, and on a tie the lower index wins.
        for (i in 0 until PredictionClass.values().size) {
            val value = predictions[0][i]
            if (value > maxValue) {
                maxValue = value
                predictedClass = PredictionClass.fromIndex(i)
            }
        }
        return predictedClass
    }

    /**
     * [CWritableImage] を [session] の入力形式に変換します。
     */
    private fun CWritableImage.toTensor(): Array<Array<Array<FloatArray>>> {
        // モデルに渡す 1 x 3 x 高さ x 幅 の配列を準備
        val tensorArray = Array(1) { Array(3) { Array(height) { FloatArray(width) } } }

        // The layout is [batch][channel][y][x], with channels in red, green, blue order.
        for (y in 0 until height) {
            for (x in 0 until width) {
                val color = getColor(x, y)

                val means = floatArrayOf(0.485f, 0.456f, 0.406f) // RGB 各チャンネルの平均
                val stds = floatArrayOf(0.229f, 0.224f, 0.225f) // RGB 各チャンネルの標準偏差

                // Each channel is shifted by its mean and divided by its deviation, e.g. a red
                // value of 0.485 becomes 0.
                tensorArray[0][0][y][x] = (color.red - means[0]) / stds[0]
                tensorArray[0][1][y][x] = (color.green - means[1]) / stds[1]
                tensorArray[0][2][y][x] = (color.blue - means[2]) / stds[2]
            }
        }

        return tensorArray
    }

    /**
     * [relativePath] に対応するパスを返します。
     * 開発環境であれば、作業ディレクトリで解決されます。
     */
    private fun resolveModelPath(
        relativePath: String,
    ): String {
        // In development the path is taken from the working directory; otherwise it is taken from
        // the code source location, two levels up when ResourceUtils.isMacFlagM is set and three
        // levels up otherwise.
        val dir =
            if (DebugUtil.cubismDevelopment) System.getProperty("user.dir")
            else {
                val jar = Paths.get(javaClass.protectionDomain.codeSource.location.toURI())

                if (ResourceUtils.isMacFlagM) {
                    jar.parent.parent.toString()
                } else {
                    jar.parent.parent.parent.toString()
                }
            }

        // Joins the base directory and the relative path with the platform separator.
        return File(File(dir), relativePath).path
    }
}
