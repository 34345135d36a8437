package com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout

import com.telvifen.type.CAffine
import com.telvifen.type.CArrayList
import com.telvifen.util.Profiler
import com.telvifen.util.log.AppLogger
import jp.telvifen.type_editor.LDRectF
import jp.telvifen.type_editor.LDTransform
import jp.lanlanex.graphics.GraphicsUtil
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Automatically arranges an atlas
 *
 * @param settings parameters used for arrangement
 */
internal class AutoLayout(
    private val settings: LayoutSettings,
    private val root: AtlasLayout,
    private val modelImageMode: Boolean
) {
    /**
     * Only cancelRequested can be set from outside; the checks in layout() read cancelled, which
     * reflects cancelRequested.
     */
    class CancelToken {
        val cancelled: Boolean get() = cancelRequested
        var cancelRequested = false
    }

    // Items that could not be placed
    val deferred = CArrayList<AtlasLayerItem>()

    /**
     * Working state for one layout() run; items from index 0 up to count - 1 are the ones already
     * considered for placement.
     */
    inner class LayoutState {
        var items: MutableList<AtlasLayerItem>? = null

        // The number of parts that have already been arranged
        var count: Int = 0

        // The maximum square size that can be set as origin
        var maxWidth = -1
        var maxHeight = -1

        var limitWidth = Double.MAX_VALUE
        var limitHeight = Double.MAX_VALUE

        // The currently placed image from (0, 0)
        val bounds = LDRectF(0.0, 0.0, 0.0, 0.0)

        // affine to transform
        val affines = HashMap<AtlasLayerItem, CAffine>()

        // Throws if the item was never passed to commitPlacement, so callers must skip deferred
        // items first.
        fun getAffine(item: AtlasLayerItem): CAffine {
            return affines[item]!!
        }
    }


    // Margin between placed areas
    private val margin = 8

    // Size reduction ratio
    private val s_scale = 8

    // A canvas for drawing arrangements.
    private var canvas: BufferedImage? = null
    private var canvasGraphics: Graphics2D? = null


    /**
     * Returns false when there are no layers or a cancel check fires; on success it writes each
     * placed item's transform and root.scale.
     */
    fun layout(cancel: CancelToken): Boolean {

        Profiler.instance.begin("layout all @PSDI2_LayoutManager.LayerLayoutManager")

        // Calculate the layout

        val state = LayoutState()
        // The copy is sorted in place, so root.layers keeps its own order.
        state.items = root.layers.toMutableList()
        var items = state.items!!

        if (items.isEmpty()) {
            return false
        }

        // Largest items go first so the gap scan in placeItem can fit smaller ones into space left
        // around them.
        sortItems(items)

        if (cancel.cancelled) return false


        // Limit the size of one canvas to avoid
        if (settings.layoutScale > 0) {
            // For example, a 2048 wide root with layoutScale 0.5 lets bounds grow to 4096 before
            // items are deferred.
            state.limitWidth = root.width / settings.layoutScale
            state.limitHeight = root.height / settings.layoutScale
        }


        // Create a canvas with the total area size of the model requesting layout multiplied by 4.
        var size = 0
        run {
            // Bounds start as a margin-sized square so the first placement lands at (margin,
            // margin).
            state.bounds.setRect(0.0, 0.0, margin.toDouble(), margin.toDouble())
            state.count = 0

            for (value in items) {
                // Each item adds area * pixelCount; the Int conversion happens per item.
                size += (value.area.toDouble() * value.pixelCount).toInt()
            }

            // The canvas shall be square in all cases.
            val n = sqrt(size.toDouble())
            // For example, a summed area of 1,000,000 gives n = 1000 and a canvas side of 4000
            // before reduction.
            size = (4 * n).toInt()


            state.maxWidth = (2 * n * settings.layerMargin / root.width).toInt()
            state.maxHeight = (2 * n * settings.layerMargin / root.height).toInt()
        }


        if (cancel.cancelled) return false

        // --------------
        // Prepare a canvas
        run {
            // Image quality reduction rate

            val canvasSize = size / s_scale

            // One bit per pixel is enough, since a cell is only marked as occupied or free.
            canvas = BufferedImage(canvasSize, canvasSize, BufferedImage.TYPE_BYTE_BINARY)
            canvasGraphics = canvas!!.createGraphics()

            // After this scale, layout coordinates can be drawn directly and land on the reduced
            // canvas.
            canvasGraphics!!.scale(1.0 / s_scale, 1.0 / s_scale)

            // Fill with an opaque color once -> This is also a mask.
            canvasGraphics!!.color = Color(-0x1000000)
            // This fills canvasSize layout units, which covers only 1/s_scale of each side under
            // the scale.
            canvasGraphics!!.fillRect(0, 0, canvasSize, canvasSize)
            canvasGraphics!!.color = Color(-0x1)

        }


        if (cancel.cancelled) return false

        // Overlap for each part
        run {
            for (i in items.indices) {

                // Setting count before placing keeps overlaps() checking only items earlier in the
                // sorted order.
                state.count = i

                val value = items[i]

                // Raise only for the parts before this
                if (!value.isVisible) {
                    // Only items that are not visible get placed; visible ones keep no affine and
                    // are skipped below.
                    placeItem(state, value)
                }

                if (cancel.cancelled) {
                    return false
                }
            }
        }


        // Add a bit of arrangement to the entire placement.
        state.bounds.width += margin.toDouble()
        state.bounds.height += margin.toDouble()


        // Calculate the scale that can be installed on the canvas

        var scale: Double

        run {
            val cw = root.width
            val ch = root.height

            // Aspect ratio of the root; the bounds ratio is compared against it to pick the
            // limiting side.
            val cr = cw.toFloat() / ch
            val bw = state.bounds.width
            val bh = state.bounds.height

            scale =
                if (settings.layoutScale > 0) {
                    settings.layoutScale
                } else if (bw / bh.toFloat() > cr) {
                    // The scale is capped at 1.0 so a small layout is never enlarged to fill the
                    // root.
                    min((cw / state.bounds.width), 1.0)
                } else {
                    min((ch / state.bounds.height), 1.0)
                }
        }


        if (cancel.cancelled) return false

        // Determine the layout and layer affines for each part
        for (item in items) {
            // Deferred items have no affine, so getAffine would throw for them.
            if (!item.isVisible && !deferred.contains(item)) {

                val scaledAffine = CAffine.createScale(scale, scale)
                scaledAffine.concatenate(state.getAffine(item))


                item.transform = scaledAffine


                val root = root.owner
                // first() throws if no component refers to this material layer.
                val layerComponent = root.layers.children.toList().first { it.layer == item.materialLayer }

                try {

                    // This throws for a non-invertible affine, which the catch below logs without
                    // updating the component.
                    scaledAffine.createInverse()
                    // A near-zero determinant means the transform collapses the image, so it is
                    // logged and not applied.
                    if (abs(scaledAffine.determinant) > 1.0E-8f) {
                        layerComponent.transformToParent =
                            LDTransform(scaledAffine as AffineTransform)
                    } else {
                        AppLogger.instance.error(
                            "skipped : ${item.materialLayer.modelImage!!.name} / ${scaledAffine.scaleX} , ${scaledAffine.scaleY}"
                        )
                    }

                } catch (e: Throwable) {
                    e.printStackTrace()
                }

            }
        }


        root.scale = scale

        Profiler.instance.end("layout all @PSDI2_LayoutManager.LayerLayoutManager", 100L)

        return true
    }


    /**
     * Place the item at the specified position.
     *
     * @param item The item to be placed.
     */
    private fun placeItem(state: LayoutState, item: AtlasLayerItem) {
        val p = itemRect(state, item)
        val rect = LDRectF(p)

        var rotated = false

        // Scan step
        val STP = 8

        var y = margin
        // Candidate positions follow an STP grid starting at margin and must leave room for the
        // whole rect inside the current bounds.
        while (y < state.bounds.height - p.height) {
            var x = margin
            while (x < state.bounds.width - p.width) {

                // There is a drawing mark at the coordinates that were located.
                val c = getPixel(canvas!!, x, y)
                // A set low byte means this cell is already marked as filled, so the more
                // expensive overlap test is skipped.
                if (hasLowByte(c)) {
                    x += STP
                    continue
                }

                rect.x = x.toDouble()
                rect.y = y.toDouble()

                var hit = false

                // Only earlier items are tested, since later ones have no affine yet.
                for (j in 0..state.count - 1) {

                    val target = state.items!![j]

                    // Skip visible and deferred
                    if (target.isVisible || deferred.contains(target))  continue

                    if (overlaps(state, target, rect)) {
                        hit = true
                        break
                    }
                }
                if (!hit) {
                    if (debugLog) System.out.printf("inside layout\t\t\t\t\t@@PSDImport_TextureManager.LayerLayoutManager\n")

                    // Insert into gaps
                    commitPlacement(state, item, rect, false, state.maxWidth, state.maxHeight)
                    return
                }

                x += STP
            }

            y += STP
        }


        // For example, a 100 x 140 part is rotated because 100 * 1.3 = 130 < 140.
        val FACTOR_ROTATE_MIN = 1.3

        // 1.3 means to rotate if the vertical to horizontal ratio exceeds 30%

        val ROTATE_CHECK_ENABLE = settings.rotateAvailable

        // Check vertical / horizontal aspect ratios
        val bw = root.width.toFloat() / root.height
        val bh = state.bounds.width / state.bounds.height.toFloat()

        // Bounds wider than the canvas ratio
        if (bh > bw) {

            // Vertical and horizontal switching
            if (ROTATE_CHECK_ENABLE && p.width * FACTOR_ROTATE_MIN < p.height) {
                swapSize(p)
                rotated = true
            }


            // Horizontally long parts -> vertical placement -> vertical increase
            p.y = state.bounds.height

            // A part that would break the limits is deferred and left out of this layout.
            if (state.bounds.height + p.height > state.limitHeight
                || p.maxX > state.limitWidth
            ) {
                deferred.add(item)
                return
            }

            // Grow the bounds by the part
            state.bounds.height += p.height
            if (state.bounds.width < p.maxX) state.bounds.width = p.maxX
            if (debugLog) System.out.printf("expand vertical   %s\n", formatRect(state.bounds))
            commitPlacement(state, item, p, rotated, state.maxWidth, state.maxHeight)
        } else {
            // Vertical and horizontal switching
            if (ROTATE_CHECK_ENABLE && p.height * FACTOR_ROTATE_MIN < p.width) {
                swapSize(p)
                rotated = true
            }

            // Vertically long parts -> horizontal placement -> horizontal increase
            p.x = state.bounds.width


            if (state.bounds.width + p.width > state.limitWidth
                || p.maxY > state.limitHeight
            ) {
                deferred.add(item)
                return
            }

            // Grow the bounds by the part
            state.bounds.width += p.width
            // Height is raised so it covers the new part's bottom edge.
            if (state.bounds.height < p.maxY) state
                .bounds.height = p.maxY
            if (debugLog) System.out.printf("expand horizontal  %s\n", formatRect(state.bounds))
            commitPlacement(state, item, p, rotated, state.maxWidth, state.maxHeight)
        }
    }

    /**
     * Gets the default rectangle for an item. -> Vertical and horizontal ratios are stored.
     */
    private fun itemRect(state: LayoutState, item: AtlasLayerItem): LDRectF {
        val rect = LDRectF()


        // BMP is displayed in the original size, otherwise the effective area (correct aspect ratio) is displayed.

        if (settings.modelImageLayout) {
            rect.width = item.width.toDouble()
            rect.height = item.height.toDouble()
        } else {
            val b = item.bounds
            rect.width = b.width.toDouble()
            rect.height = b.height.toDouble()
        }

        // Size is scaled by pixelCount, matching the area weighting used in sorting.
        rect.width *= item.pixelCount
        rect.height *= item.pixelCount


        // Create an empty region of the specified size

        val re = GraphicsUtil.fit(rect, state.maxWidth, state.maxHeight)


        // Place at the margin from the origin

        re.x = margin.toDouble()
        re.y = margin.toDouble()

        return re
    }

    /**
     * Checks if there is an overlap between the parts and the given rectangle.
     */
    private fun overlaps(state: LayoutState,
        item: AtlasLayerItem, rect: LDRectF): Boolean {

        // Superimposed on the actual image in model image arrangement mode

        val base: Rectangle2D = if (settings.modelImageLayout) {
            // In model image mode, overlap is tested against the whole image rectangle rather than
            // the effective bounds.
            item.rect.jrect as Rectangle2D
        } else {
            item.bounds.toLDRecF()
        }

        // The rectangle is mapped through the placed item's affine so the test runs in layout
        // coordinates.
        val mat = state.affines[item]!!

        val b = mat.createTransformedShape(base)
            .bounds2D

        return b.intersects(rect)
    }


    /**
     * Confirm the insertion.
     *
     * @param rotated
     * true : When rotated 90 degrees clockwise, false : When upright
     */
    private fun commitPlacement(state: LayoutState,
        item: AtlasLayerItem, rect: LDRectF, rotated: Boolean, maxX: Int, maxY: Int) {

        // Determine which image to superimpose
        val b = if (settings.modelImageLayout) item.rect.toGRect() else item.bounds

        // Create the affine from the item's image to its place in the layout.
        val af = CAffine()


        // Translate the area of one max size
        af.translate(maxX.toDouble(), maxY.toDouble())


        // At this position. Add to the insertion destination
        af.translate(rect.x, rect.y)


        // When rotated, shift by the height so the rotated image stays inside the rectangle.
        if (rotated) {
            // Rotating by PI / 2 moves the image to negative x, so shifting by its height first
            // brings it back into the rectangle.
            af.translate(b.height.toDouble(), 0.0)
            af.rotate(PI / 2)
        }

        // Move the image origin to (0, 0)
        af.translate(-b.x.toDouble(), -b.y.toDouble())

        // Store the item's affine
        state.affines.put(item, af)


        // Mark the placed area on the canvas
        val at = canvasGraphics!!.transform

        // The canvas transform is not changed between this save and the restore below.
        canvasGraphics!!.fill(rect)

        canvasGraphics!!.transform = at


        // Expand the overall rectangle
        state.bounds.add(rect)


        // This affine is built but never stored or returned.
        val re = CAffine()

        // Translate to panel display position

        val s = item.rect
        re.translate(s.x.toDouble(), s.y.toDouble())


        // Restore affine of that image

        re.translate(-(maxX + rect.x), -(maxY + rect.y))

        if (debugLog) System.out.printf("layout :%3d r%s in%s @@PSDImport_TextureManager.LayerLayoutManager\n", state.count, formatRect(rect), formatRect(state.bounds))
    }


    /**
     * Pixel value at (x, y) coordinates reduced by the reduction ratio s_scale
     */
    private fun getPixel(i: BufferedImage, x: Int, y: Int): Int {
        // Layout coordinates are divided down to canvas pixels; for example, (17, 40) reads pixel
        // (2, 5).
        return i.getRGB(x / s_scale, y / s_scale)
    }


    /**
     * Invert height and width
     */
    private fun swapSize(rect: LDRectF) {
        val h = rect.height
        rect.height = rect.width
        rect.width = h
    }

    companion object {

        private var debugLog = false  // Enables debug output.


        /**
         * Sorted in descending order of size
         */
        fun sortItems(list: MutableList<AtlasLayerItem>) {
            if (list.size <= 1) return

            list.sortWith(ItemComparator())
        }


        fun formatRect(rect: LDRectF?): String {
            if (rect == null) {
                return "[null rect]"
            }
            return String.format("[%4d,%4d,%4d,%4d]",
                rect.x.toInt(), rect.y.toInt(), rect.width.toInt(), rect.height.toInt()
            )
        }
    }

    /**
     * Checks the blue channel of an RGB value.
     */
    fun hasLowByte(i: Int): Boolean {
        return (0xFF and i) != 0
    }

}
