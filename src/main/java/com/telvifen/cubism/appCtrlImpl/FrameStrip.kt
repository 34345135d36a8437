package com.telvifen.cubism.appCtrlImpl

import com.jogamp.opengl.GL3
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Scene_Source
import com.telvifen.cubism.doc.animation.movie.track.TrackReference
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutPanel
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.cubism.view.gl.render.CanvasView
import com.telvifen.graphics.BufferedImageConverter
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.GCamera
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.rendering.RenderSystem
import com.telvifen.graphics3d.sceneGraph.GSceneGraph
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.view.glWrapper.GLOffscreenBuffer
import com.telvifen.graphics3d.view.glWrapper.GLRenderCallback
import com.telvifen.type.CRect
import com.telvifen.util.UiThreads
import com.telvifen.util.async.ActionCallback
import jp.telvifen.type_editor.IntPoint
import org.jcodec.api.awt.AWTSequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.Rational
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.io.File
import javax.imageio.ImageIO

/**
 * シーンのフレームを画像にする: renders the frames of a scene offscreen ([FrameSource]) and writes
 * them out as an image sequence or a movie; refreshes the views of scenes and adds a view of a scene.
 */
object FrameStrip {
    /**
     * Renders the scene of [doc] at [width] x [height] pixels (the whole scene canvas scaled to it),
     * on a transparent background, through an instance of the scene of its own. The meaning of
     * [showTargetTracking] and the two flags after it is not shown by the callers; they are kept.
     */
    class FrameSource(
        val doc: CSceneDocument,
        val width: Int,
        val height: Int,
        val showTargetTracking: Boolean,
        val flagA: Boolean,
        val flagB: Boolean,
    ) {
        private val sceneGraph = GSceneGraph()
        private val renderSystem = RenderSystem(sceneGraph)
        private val camera = GCamera("Frame Strip Camera")
        private val viewRect = CRect(0, 0, width, height)
        private val instance = CSceneInstance(doc.sceneSource)
        /**
         * A width or height of 0 still makes a 1 x 1 buffer.
         */
        private val buffer = GLOffscreenBuffer(maxOf(1, width), maxOf(1, height), BufferHelper.createDefault())
        /**
         * This is set by capture and read by render3d when the buffer is drawn.
         */
        private var frame = 0

        init {
            buffer.addGLCallback(object : GLRenderCallback {
                override fun init3d(renderContext: RenderContext) {}

                override fun resize3d(renderContext: RenderContext, clientRect: CRect) {
                    viewRect.setRect(clientRect)
                }

                override fun dispose3d(renderContext: RenderContext) {}

                override fun render3d(renderContext: RenderContext) {
                    val canvas = doc.sceneSource.canvas
                    val canvasRect = GRectF(0f, 0f, canvas.pixelWidth.toFloat(), canvas.pixelHeight.toFloat())
                    sceneGraph.getCanvasEntity().getCanvasItems().setEnabled(false)
                    // Each render empties the canvas entity and puts back only this instance, so
                    // nothing from another scene is drawn.
                    sceneGraph.getCanvasEntity().getChildren().removeAll()
                    sceneGraph.getCanvasEntity().getChildren().add(instance)
                    sceneGraph.getCanvasEntity().setupCanvas(canvasRect, true)
                    instance.update(null, frame, TrackReference.direct)

                    // The clip planes are at ±5 times the longer side, and the camera stands one
                    // longer side away. For 1920 x 1080: near -9600, far 9600, camera z 1920.
                    camera.nearClip = canvasRect.longer * -5
                    camera.farClip = canvasRect.longer * 5
                    // The scene's canvas is in document coordinates (Y down): the camera faces its
                    // centre and the first row of the image is the top of the canvas.
                    camera.projectionMatrix.setOrtho(
                        -canvasRect.width * 0.5f, canvasRect.width * 0.5f,
                        canvasRect.height * 0.5f, -canvasRect.height * 0.5f,
                        camera.nearClip, camera.farClip
                    )
                    camera.getTransform().getPosition().set(canvasRect.width * 0.5f, canvasRect.height * 0.5f, canvasRect.longer)
                    renderContext.camera = camera

                    val gl = renderContext.gl
                    // Alpha 0 gives the transparent background.
                    gl.glClearColor(0f, 0f, 0f, 0f)
                    gl.glClear(GL3.GL_COLOR_BUFFER_BIT or GL3.GL_DEPTH_BUFFER_BIT)
                    renderSystem.render(renderContext, viewRect, false)
                }
            })
        }

        /** The scene at [time], its colours premultiplied by alpha as the buffer holds them. */
        fun capture(time: FramePos): CWritableImage {
            // This must be set before the buffer is drawn, which happens inside the block below.
            frame = time.framePos
            var image: CWritableImage? = null
            // The image!! below relies on this block having run before invokeAndReturn returns.
            UiThreads.invokeAndReturn {
                buffer.updateTexture()
                // The pixels are copied as they are (premultiplied) into a plain ARGB image, for
                // the callers to unpremultiply.
                val src = buffer.image.jImage as BufferedImage
                val out = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_ARGB)
                val pixels = (src.raster.dataBuffer as DataBufferInt).data
                // This is a copy of the pixel array, so the result stays as it is when the buffer
                // is drawn again.
                System.arraycopy(pixels, 0, (out.raster.dataBuffer as DataBufferInt).data, 0, pixels.size)
                image = CWritableImage(out)
            }
            return image!!
        }

        /** The scene at [time] with straight alpha, ready to be shown or saved. */
        fun renderFrame(time: FramePos): CWritableImage {
            val image = capture(time)
            // This converts the image in place.
            BufferedImageConverter.unpremultiply(image.jBufferedImage)
            return image
        }

        fun dispose() {
            // The instance is detached from the scene graph before the buffer is freed on the UI
            // thread.
            sceneGraph.getCanvasEntity().getChildren().removeAll()
            UiThreads.invokeAndReturn { buffer.dispose() }
        }
    }

    /** A frame of an exported animation: shown for [getDuration] frames, drawn at [getPosition]. */
    class Frame(private val duration: Int, private val position: IntPoint) {
        fun getDuration(): Int = duration
        fun getPosition(): IntPoint = position
    }

    /**
     * A captured frame being built: [image] drawn at [position]. [duration] starts as the frame's
     * number and becomes its length once the next change is found.
     */
    class Frame2(frameNo: Int, val image: BufferedImage, val position: IntPoint) {
        var duration: Int = frameNo
    }

    /** What an export did: [isDone] when every frame was written. */
    class ExportResult(private val done: Boolean, val files: List<File>) {
        fun isDone(): Boolean = done
    }

    /**
     * The text put before the titles of the export's progress. The callers show none of its
     * content, so there is none.
     */
    fun titlePrefix(): String = ""

    /**
     * Writes the frames [start]..the end of the work area of the scene of [source] into [file] as an
     * H.264 MP4 movie, at the size of [source] and the frame rate of the scene. Progress and
     * cancelling go through [callback]; a cancelled export leaves no file. The movie has no alpha:
     * transparent parts come out black. [flagA] and [flagB] (the alpha and colour range of the
     * settings) take no part in it.
     */
    fun exportMovie(source: FrameSource, start: FramePos, file: File, callback: ActionCallback, flagA: Boolean, flagB: Boolean) {
        val info = source.doc.movieInfo
        // The range is inclusive: start 10 and end 19 give 10 frames, with messages 1/10 to 10/10.
        val end = info.getWorkspaceEnd(true)
        var cancelled = false
        NIOUtils.writableChannel(file).use { channel ->
            val encoder = AWTSequenceEncoder(channel, Rational.R(info.fpsInt, 1))
            callback.setTotal(0)
            for (frame in start.framePos..end) {
                if (callback.isCancelled()) {
                    cancelled = true
                    break
                }
                encoder.encodeImage(source.renderFrame(FramePos(frame)).jBufferedImage)
                callback.setTotal(1)
                callback.setMessage("${frame - start.framePos + 1}/${end - start.framePos + 1}")
            }
            // A cancelled export is not finished, since its file is deleted anyway.
            if (!cancelled) encoder.finish()
        }
        // The file is deleted only after use has closed the channel.
        if (cancelled) file.delete()
    }

    /**
     * Writes the frames [start]..[end] of the scene of [document] as PNG images, one a frame, at
     * the size of the scene canvas: into [file] when it is a folder, else beside it, named
     * "<title>_<frame>.png" ([title] empty: the scene name). Progress and cancelling go through
     * [task], whose messages begin with [prefix]. [startIndex], [endIndex], [mode] and the flags
     * are passed by a caller that shows nothing of their meaning; they take no part.
     */
    fun runExport(
        ctrl: CEAppCtrl,
        document: CSceneDocument,
        file: File,
        extension: String,
        title: String,
        startIndex: Int,
        endIndex: Int,
        start: Int,
        end: Int,
        flagA: Boolean,
        flagB: Boolean,
        flagC: Boolean,
        task: ActionCallback,
        flag: Boolean,
        prefix: String = "",
        mode: Int = 0,
        flagD: Boolean = false,
        flagE: Boolean = false,
    ): ExportResult {
        // A path that is not an existing folder counts as a file name: images go to its parent, or
        // to the working folder when it has none.
        val dir = if (file.isDirectory) file else (file.parentFile ?: File("."))
        dir.mkdirs()
        val name = title.ifEmpty { document.sceneSource.sceneName }
        val canvas = document.sceneSource.canvas
        val written = ArrayList<File>()
        var source: FrameSource? = null
        // The source is made on the UI thread, like every other call on its GL buffer.
        UiThreads.invokeAndReturn {
            source = FrameSource(document, canvas.pixelWidth, canvas.pixelHeight, false, false, false)
        }
        try {
            task.setTotal(0)
            for (frame in start..end) {
                // A cancel returns the files written so far with done false; the finally block
                // still frees the source.
                if (task.isCancelled()) return ExportResult(false, written)
                val image = source!!.renderFrame(FramePos(frame))
                // The frame number is padded to five digits, e.g. "walk_00012.png". The extension
                // changes only the file name; the data is always PNG.
                val out = File(dir, String.format("%s_%05d.%s", name, frame, extension.ifEmpty { "png" }))
                // ImageIO returns false when it has no writer for the format; the export then
                // stops with the files written so far.
                if (!ImageIO.write(image.jBufferedImage, "png", out)) return ExportResult(false, written)
                written.add(out)
                task.setTotal(1)
                task.setMessage("$prefix${frame - start + 1}/${end - start + 1}")
            }
        } finally {
            source?.dispose()
        }
        // The canvas is repainted only after every frame was written.
        ctrl.completePack.repaintCanvas()
        return ExportResult(true, written)
    }

    /**
     * The scene shown by the scene track [source] changed: every instance of the scene that holds
     * the track is made again, and the canvas redrawn.
     */
    fun update(ctrl: CEAppCtrl, source: CMvTrack_Scene_Source) {
        // A track whose scene has no document resets no view, but the canvas is still repainted.
        source.sceneSource.document?.resetAllViewContext()
        ctrl.completePack.repaintCanvas()
    }

    /**
     * Adds a view of the scene of [doc] to the layout, as a tab of [layoutPanel] (null: the box of
     * the current view), and makes it the current view.
     */
    fun applyDocument(ctrl: CEAppCtrl, doc: CSceneDocument, layoutPanel: SGLayoutPanel?) {
        val view = CEViewContext_SceneView(doc, ctrl.completePack)
        val windowManager = ctrl.mainFrameCtrl.viewManager.windowManager()
        val viewArea = windowManager.createViewArea__testImpl()
        view.viewArea = viewArea as CanvasView
        windowManager.addViewArea(layoutPanel, view.viewArea!! as SGViewArea, false, true, false)
        ctrl.completePack.currentViewContext = view
    }
}
