/*
 * Turns a ModelData description into a Cubism model source and a parameter set, then uses that
 * model to inspect motion files. On first use, the model source is saved once to a temporary file
 * and wrapped as a linked model resource, and both public operations share that resource.
 * applyKeyParameters copies the first-frame values of a motion's parameter keys into an expression
 * entry. showPreviewWindow loads the motion into a fresh animation track, draws one 600×300 graph
 * per keyed float attribute and shows the graphs in an image viewer frame. The lazy file reads
 * source, so it is only touched after construction.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.io.ModelTrackReader
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.ACValueSequence
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CCurveType
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.res.CResourceData
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Model
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.expression.OWExpressionMotionEditableEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.blend.PopupMode
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.motion.AnimationOptions
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.ModelData
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2.Live2DModelTrack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.input.ImageViewerFrame
import com.telvifen.type.CColor
import com.telvifen.util.FileUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger
import com.telvifen.graphics3d.type.BezierEvaluator

import java.io.File

class ModelPreviewer(private val model: ModelData) {

    /**
     * Created on first access: it prepares a fixed path under the temp directory, marks the file
     * temporary and deletes it on exit, then writes source into it with a developer setting passed
     * to saveModel. Later previews from the same instance reuse this file, so changes made to
     * source afterwards are not written again.
     */
    private val modelFile by lazy {
        ResourceUtils.tempDir.path.let { tmpdir ->
            FileUtil.prepare(File(tmpdir, "/viewer/dummyModel.cmo3")).apply {
                FileUtil.markTemporary(this)
                deleteOnExit()
            }
        }.apply {
            source.saveModel(this, AppSetting.developer.useObfusctate)
        }
    }

    /**
     * Reading this forces modelFile, and so the model save, to happen first.
     */
    private val linkedResource by lazy {
        modelFile.run {
            CResource_Linked_Model(this)
        }
    }

    /**
     * Each part becomes a child of the root part and is hidden when its opacity is exactly 0. Each
     * parameter is added to the root parameter group with its min, max and default.
     */
    val source: CModelSource = CModelSource("sdk", false).apply {
        setup()
        model.parts.forEach { part ->
            val partSource = CPartSource.create(part.id, this, CPartId(part.id))
            partSource.setVisible(part.opacity != 0.0f)
            rootPart.handler.addPartChild(partSource)
        }
        model.params.forEach {
            handler.addParameterToGroup(rootParameterGroup,
                    CParameterSource(
                            CParameterId(it.id),
                            it.name,
                            it.min,
                            it.max,
                            it.default,
                            ""))
        }
    }

    /**
     * Holds its own CParameter objects built from new CParameterSource instances, separate from
     * those registered in source, in the same order as model.params.
     */
    val paramSet: CParameterSet = CParameterSet().apply {
        model.params.forEach {
            this.add(CParameter(CParameterSource(
                    CParameterId(it.id),
                    it.name,
                    it.min,
                    it.max,
                    it.default,
                    "")))
        }
    }

    /**
     * Builds a preview track for the motion. For each Live2D parameter attribute that is a float
     * attribute with at least one key frame, it includes that parameter in pm, sets its target to
     * the value at frame 0 and marks it additive. Attributes without the prefix, non-float
     * attributes and empty sequences are skipped, and nothing happens when the track has no key
     * parameter effect.
     */
    fun applyKeyParameters(pm: OWExpressionMotionEditableEntry, motionFile: File, modelFileName: String) {
        Live2DModelTrack.createForPreview(linkedResource, motionFile, modelFileName).trackSource.keyParamEffect?.attrList?.forEach { attr ->
            if (attr.id.idString.startsWith(CMvEffect_Live2DParameter.idPrefix)) {
                (attr as? CMvAttrF)?.valueData?.takeIf {
                    it.keyFrames.isNotEmpty()
                }?.let {
                    // The parameter id is the attribute id with the prefix text removed, so an id
                    // made of the prefix followed by X yields X.
                    val pid = attr.id.idString.replace(CMvEffect_Live2DParameter.idPrefix, "")
                    val pvalue = it.getDoubleValue(0).toFloat()
                    pm.includeParameter(pid)
                    pm.changeTargetValue(pid, pvalue)
                    pm.changeBlendType(pid, PopupMode.ADD)
                }
            }
        }
    }

    /**
     * The frame title is the motion file name; contextFile supplies the fps and the curve drawing
     * option.
     */
    fun showPreviewWindow(contextFile: AnimationOptions, motionFile: File) {
        buildPreviewImages(linkedResource, contextFile, motionFile).let {
            showPreviewFrame(it, motionFile.name)
        }
    }

    companion object {

        /**
         * One rendered graph and the label shown for it in the viewer.
         */
        private class PreviewImage(val image: CWritableImage, val name: String)

        /**
         * Loads the motion into a new track, then draws one image for each float attribute that
         * has key frames, across all effects. Errors while drawing are printed and the images
         * finished so far are returned. Errors from createTrackSource happen before the try and
         * reach the caller.
         */
        private fun buildPreviewImages(model: CResource_Linked_Model, options: AnimationOptions, file: File): ArrayList<PreviewImage> {
            val trackSource = createTrackSource(file, model, options)
            val images = ArrayList<PreviewImage>()
            try {
                AppLogger.info("delete")
                // The duration in frames sets the horizontal scale. A zero duration makes toGraphX
                // divide by zero, and the catch then returns a shorter list.
                val FRAME_LEN = trackSource.sceneSource.movieInfo.duration

                val HISTO_MARGIN = 20
                val MARGIN = HISTO_MARGIN
                // Passed to toGraphY as the vertical center row, which is half of the 300-pixel
                // image height.
                val LABEL_WIDTH = 150
                val lineWidth = 1

                val textColor = CColor.textColor
                val curveColor = CColor.curveColor

                val effectList = trackSource.effectManager.effectList

                for (ef in effectList) {
                    val attrList = ef!!.attrList
                    for (at in attrList) {
                        if (!at.keyFrames.isEmpty() && at is CMvAttrF) {
                            val valueId = at.id
                            val valueName = at.name

                            val W = 600
                            val H = 300

                            val img = CWritableImage(W, H)
                            img.graphics.apply {
                                HiDPIUtils.applyRenderingHints(graphics)
                                val range = at.rangeMax - at.rangeMin
                                // This value is mapped to the vertical middle of the graph; for
                                // example, a range of -1..1 gives a range of 2 and a center of 0.
                                val centerY = at.rangeMin + range * 0.5

                                // When curve drawing is off, the stored sequence is sampled per
                                // frame with its own Bezier evaluation and drawn first, so the
                                // transformed line below is drawn over it. If valueData is not a
                                // CMutableSequence, the cast throws and the catch ends drawing.
                                if (!options.isDrawCurve) {
                                    val seq = at.valueData!! as CMutableSequence

                                    color = curveColor
                                    var preX = toGraphX(MARGIN, HISTO_MARGIN, FRAME_LEN, 0)
                                    var preY = toGraphY(LABEL_WIDTH, HISTO_MARGIN, centerY, range, sampleValue(seq, 0))
                                    // Covers frames 0 to FRAME_LEN inclusive, each joined to the
                                    // previous point by a straight segment.
                                    for (i in 1..FRAME_LEN) {
                                        val x = toGraphX(MARGIN, HISTO_MARGIN, FRAME_LEN, i)
                                        val y = toGraphY(LABEL_WIDTH, HISTO_MARGIN, centerY, range, sampleValue(seq, i))

                                        drawLine(x - lineWidth / 2, y - lineWidth / 2, preX, preY)

                                        preX = x
                                        preY = y
                                    }
                                }

                                color = textColor
                                drawString("$valueName   $valueId", 10f, 13f)

                                // Each label is shifted down by half the font size so the text
                                // sits centered on the row for the min or max value.
                                val textOffY = font.size
                                drawString("" + at.rangeMin, 10f, (toGraphY(LABEL_WIDTH, HISTO_MARGIN, centerY, range, at.rangeMin) + textOffY / 2).toFloat())
                                drawString("" + at.rangeMax, 10f, (toGraphY(LABEL_WIDTH, HISTO_MARGIN, centerY, range, at.rangeMax) + textOffY / 2).toFloat())

                                // transformed value
                                run {
                                    // This line plots the attribute's own per-frame value from
                                    // getDoubleValue, drawn in the text color set above.
                                    var preX = toGraphX(MARGIN, HISTO_MARGIN, FRAME_LEN, 0)
                                    var preY = toGraphY(LABEL_WIDTH, HISTO_MARGIN, centerY, range, at.getDoubleValue(0))
                                    for (i in 1..FRAME_LEN) {
                                        val x = toGraphX(MARGIN, HISTO_MARGIN, FRAME_LEN, i)
                                        val y = toGraphY(LABEL_WIDTH, HISTO_MARGIN, centerY, range, at.getDoubleValue(i))

                                        drawLine(x - lineWidth / 2, y - lineWidth / 2, preX, preY)

                                        preX = x
                                        preY = y
                                    }
                                }
                            }
                            // The tab label joins the attribute name and its id.
                            images.add(PreviewImage(img, "$valueName / $valueId"))
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return images
        }

        /**
         * The first image goes through setImage and the rest through setImageActual. The frame is
         * then enlarged to 700×450, with its canvas at the 600×300 image size, before it is made
         * visible. Failures are printed, and a failure before the last step leaves the frame
         * hidden.
         */
        private fun showPreviewFrame(images: List<PreviewImage>, title: String) {
            try {
                val frame = ImageViewerFrame()
                frame.title = title
                frame.setSize(600, 300)

                for (i in images.indices) {
                    if (i == 0) frame.setImage(images[i].image.jBufferedImage, images[i].name)
                    else frame.setImageActual(images[i].image.jBufferedImage, images[i].name)
                }

                frame.setSize(700, 450)
                frame.canvas.resize(600, 300)
                frame.isVisible = true
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        /**
         * Maps a value to a pixel row, scaling the full range to 260 pixels: y = W - 260 × (at -
         * centerY) / range. With W at 150, a margin of 20 and a range of -1..1, the value 1 maps
         * to row 20 and -1 maps to row 280.
         */
        private fun toGraphY(W: Int, MARGIN: Int, centerY: Double, range: Double, at: Double): Int {
            return (W - (300 - MARGIN * 2) * (at - centerY) / range).toInt()
        }

        /**
         * Maps frame i to a column across 560 pixels after xPos, using integer division. With xPos
         * 20, a margin of 20 and 30 frames, frame 15 gives 20 + 8400 / 30 = 300 and frame 30 gives
         * 580.
         */
        private fun toGraphX(xPos: Int, MARGIN: Int, FRAME_LEN: Int, i: Int): Int {
            return xPos + (i * (600 - MARGIN * 2) / FRAME_LEN)
        }

        /**
         * Frames with a Bezier curve type use evalBezier over the anchor points; other curve types
         * take the sequence's own value.
         */
        private fun sampleValue(seq: CMutableSequence, i: Int): Double {
            return if (seq.getCurveType(i) === CCurveType.BEZIER) {
                evalBezier(i, seq).toDouble()
            } else {
                seq.getDoubleValue(i)
            }
        }

        /**
         * Finds the first anchor at or after time and evaluates the cubic between that anchor and
         * the previous one. Times before the first anchor or after the last take that anchor's
         * value, an empty sequence gives baseValue, and a single point gives its anchor value.
         */
        @Suppress("SameParameterValue")
        private fun evalBezier(time: Int, seq: CMutableSequence): Float {
            val len = seq.points.size

            when (len) {
                0 -> return seq.baseValue.toFloat()
                1 -> return seq.points[0].anchor.doubleValue.toFloat()
            }

            var prev = seq.points[0]
            if (time <= prev.anchor.pos) {
                return prev.anchor.doubleValue.toFloat()
            }

            var i = 1
            while (i < len) {
                val next = seq.points[i]
                if (time <= next.anchor.pos) {
                    val x1 = prev.anchor.pos
                    val x2 = next.anchor.pos

                    // The control x positions sit at one and two thirds of the way between the
                    // anchors; anchors at 0 and 30 give 10 and 20. The control values come from
                    // the previous point's next handle and this point's prev handle.
                    return BezierEvaluator.evaluate(time,
                            ACValueSequence.epsilon,
                            prev.anchor.pos,
                            prev.anchor.doubleValue,
                            (x2 - x1) * (1.0 / 3.0) + x1,
                            prev.next!!.doubleValue,
                            (x2 - x1) * (2.0 / 3.0) + x1,
                            next.prev!!.doubleValue,
                            next.anchor.pos,
                            next.anchor.doubleValue
                    ).toFloat()
                }
                prev = next
                ++i
            }

            return prev.anchor.doubleValue.toFloat()
        }


        /**
         * Builds a standalone animation named after the motion file and registers the model as a
         * resource in its root group. It sets the scene fps from options before creating the track
         * for the model's source file, then fills the track from the motion file.
         */
        private fun createTrackSource(motionFile: File, model: CResource_Linked_Model, options: AnimationOptions): CMvTrack_Live2DModel_Source {
            val animation = CAnimation(motionFile.name)
            CResourceData(animation.resourceManager, model).run {
                animation.resourceManager.rootGroup.add(this)
            }

            val scene = CSceneSource(animation, motionFile.name).apply {
                movieInfo.fps = options.fps
            }

            val trackSource = CMvTrack_Live2DModel_Source.create(scene, model.srcFile!!)
            ModelTrackReader.load(trackSource, motionFile, false)
            return trackSource
        }
    }
}
