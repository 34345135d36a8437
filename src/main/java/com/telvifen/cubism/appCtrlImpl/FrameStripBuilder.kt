/*
 * Builds a list of frame snapshots from a frame source, starting with a full capture of startFrame
 * and then adding a new entry only where a sampled frame differs from the one before it. Captures
 * run on the UI thread through invokeAndReturn, while comparison and bookkeeping run on the
 * calling thread. Two buffers, previous and current, are swapped after each step together with
 * their Graphics2D objects. Each Frame2 first holds its starting frame number in duration, which
 * becomes a length once the next change or the end is reached.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.graphics.BufferedImageConverter
import com.telvifen.graphics.CWritableImage
import com.telvifen.util.UiThreads
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.log.AppLogger
import jp.telvifen.type_editor.IntPoint
import jp.lanlanex.design.screenShot.ScreenShotDiff
import jp.lanlanex.graphics.GraphicsHelper
import jp.lanlanex.graphics.ImageTools
import kotlin.jvm.internal.Ref
import res.Cubism3_Res
import java.awt.Graphics2D
import java.awt.image.BufferedImage

/**
 * Buffers are passed as Ref holders so that swapping them replaces the element the caller also
 * sees.
 */
internal class FrameStripBuilder(
	private val showLogo: Boolean,
	private val sourceImage: Ref.ObjectRef<BufferedImage>,
	private val canvasWidth: Int,
	private val canvasHeight: Int,
	private val frames: ArrayList<FrameStrip.Frame2>,
	private val progressListener: ActionCallback,
	private val scratchImage: Ref.ObjectRef<BufferedImage>,
	private val frameImage: Ref.ObjectRef<BufferedImage>,
	private val endFrame: Int,
	private val startFrame: Int,
	private val duration: Double,
	private val frameCount: Double,
	private val frameInterval: Int,
	private val mergeFrames: Boolean,
	private val hiQ: Boolean,
	private val source: FrameStrip.FrameSource
) {

	val callback = fun(task: ActionCallback) {
		run {

			UiThreads.instance.invokeAndReturn {
				try {
					AppLogger.instance.info("hiQ : $hiQ")

					// With hiQ, the capture is scaled onto a freshly filled buffer at canvas size;
					// otherwise its pixels are copied into the buffer unchanged.
					if (hiQ) {
						val image = source.capture(FramePos(startFrame))
						val gg = sourceImage.element.createGraphics()
						GraphicsHelper.applyRenderingHints(gg)

						if (mergeFrames) {
							ImageTools.fill(sourceImage.element, 0xFFFFFF)
						} else {
							ImageTools.fill(sourceImage.element, 0xFFFFFFFF.toInt())
						}

						BufferedImageConverter.unpremultiply(image.jBufferedImage)
						gg.drawImage(image.jBufferedImage, 0, 0, canvasWidth, canvasHeight, null)
						gg.dispose()
					} else {
						val image = source.capture(FramePos(startFrame))
						BufferedImageConverter.unpremultiply(image.jBufferedImage)
						ImageTools.copyInto(image.jBufferedImage, sourceImage.element)
					}

				} catch (t: Throwable) {
					t.printStackTrace()
				}
			}

			// The logo box is 165 by 37, placed 8 pixels from the right edge (173 - 165) and 6
			// from the bottom (43 - 37).
			if (showLogo) {
				val image: BufferedImage = CWritableImage.load(
					Cubism3_Res.instance.loadResource(
						"image/icon/canvas/Live2D_logo.png"
					)
				).jBufferedImage
				val gg = sourceImage.element.createGraphics()
				gg.drawImage(
					image,
					canvasWidth - 173,
					canvasHeight - 43,
					165,
					37,
					null
				)
			}


			val image = ImageTools.copy(
				sourceImage.element
			)

			// The first argument here is the start frame number 1, not a length yet.
			var frame = FrameStrip.Frame2(1, image, IntPoint(0, 0))
			frames.add(frame)

			progressListener.setTotal(1)


			val gg = scratchImage.element.createGraphics()
			var g2: Graphics2D = gg as Graphics2D
			GraphicsHelper.applyRenderingHints(g2)
			// The previous buffer starts as the start-frame image, logo included. After the first
			// swap, sourceImage's buffer is reused as scratch and overwritten.
			frameImage.element = sourceImage.element

			val gf = frameImage.element.createGraphics()
			var g1f = gf as Graphics2D
			GraphicsHelper.applyRenderingHints(g1f)

			val length = endFrame - startFrame
			// Each step advances by duration / frameCount, for example 30 / 15 = 2.0 frames,
			// starting one step after startFrame.
			var pos = startFrame + duration / frameCount

			while (pos <= endFrame) {
				val frameIndex = Ref.IntRef()

				// Rounds half up and clamps to endFrame, so 7.5 becomes 8.
				frameIndex.element = (pos + 0.5).toInt()
				if (frameIndex.element > endFrame) {
					frameIndex.element = endFrame
				}


				// Only frames where (index - 1) is a multiple of frameInterval are kept; an
				// interval of 2 keeps 1, 3, 5 and so on.
				if ((frameIndex.element - 1) % frameInterval != 0) {
					println("skip " + frameIndex.element)
					pos += duration / frameCount
					continue
				}

				UiThreads.instance.invokeAndReturn {
					try {
						if (hiQ) {
							val image = source.capture(FramePos(frameIndex.element))
							BufferedImageConverter.unpremultiply(image.jBufferedImage)
							if (mergeFrames) {
								ImageTools.fill(scratchImage.element, 0xFFFFFF)
							} else {
								ImageTools.fill(scratchImage.element, 0xFFFFFFFF.toInt())
							}

							g2.drawImage(image.jBufferedImage, 0, 0, canvasWidth, canvasHeight, null)
						} else {
							val image = source.capture(FramePos(frameIndex.element))
							BufferedImageConverter.unpremultiply(image.jBufferedImage)
							ImageTools.copyInto(image.jBufferedImage, scratchImage.element)
						}

					} catch (t: Throwable) {
						t.printStackTrace()
					}
				}

				// The logo is drawn on every capture, so it never shows up as a difference.
				if (showLogo) {
					val image: BufferedImage = CWritableImage.load(
						Cubism3_Res.instance.loadResource(
							"image/icon/canvas/Live2D_logo.png"
						)
					).jBufferedImage
					g2.drawImage(
						image,
						canvasWidth - 173,
						canvasHeight - 43,
						165,
						37,
						null
					)
				}

				progressListener.setTotal(1)

				// A null result means no change, and the current entry simply keeps running.
				val diffs = ScreenShotDiff.compare(frameImage.element, scratchImage.element)
				val frameNo = frameIndex.element - startFrame + 1
				if (mergeFrames) {
					if (diffs != null) {
						// For example, an entry started at frameNo 1 that changes at frameNo 4
						// gets duration 3, and the new entry stores 4.
						frame.duration = frameNo - frame.duration
						val image2 = ImageTools.copy(scratchImage.element)
						frame = FrameStrip.Frame2(frameNo, image2, IntPoint(0, 0))
						frames.add(frame)
					}
				} else {
					if (diffs != null) {
						frame.duration = frameNo - frame.duration
						// Without merging, only the changed region and its offset are kept instead
						// of a full copy.
						val image2 = diffs.image
						val position = diffs.position
						frame = FrameStrip.Frame2(frameNo, image2, position)
						frames.add(frame)
					}
				}

				// The current frame becomes the previous one; its buffer and graphics are reused next time
				run {
					val temp = frameImage.element
					frameImage.element = scratchImage.element
					scratchImage.element = temp
				}

				run {
					// Swapping the graphics alongside the buffers keeps g2 drawing into
					// scratchImage.
					val temp = g1f
					g1f = g2
					g2 = temp
				}

				progressListener.setTotal(1)

				if (frameNo % 5 == 0) {
					progressListener.setMessage("$frameNo/$length")
				}
				pos += duration / frameCount
			}

			// Closes the last entry: with startFrame 0, endFrame 9 and a last start of 4, this
			// gives 10 - 4 + 1 = 7.
			frame.duration = endFrame - startFrame + 1 - frame.duration + 1

			g2.dispose()
			g1f.dispose()

		}
	}
}
