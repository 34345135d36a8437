/*
 * Loads a JSON settings file and the images it lists from a base URL, then shows them as a
 * horizontally scrolling, wrapping carousel on a custom-painted component, with indicator dots
 * below. Loading runs through asynchronous callbacks: loadSettings decodes the settings,
 * loadImages fetches every listed file into a map keyed by list position, and finishLoading
 * switches to ONLINE once the map holds one entry per listed file. A single Swing timer repaints,
 * drives auto-advance after a period without input, and stops itself while the enclosing window is
 * hidden; a hierarchy listener restarts it. Mouse handlers update a shared scroll offset, hover
 * index and drag anchor, which the paint routine reads on each tick.
 */
package com.telvifen.cubism.web

import com.telvifen.graphics.CImage
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.type.CColor
import com.telvifen.type.CCursor
import com.telvifen.ui.CPainter
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.util.BrowserLauncher
import com.telvifen.util.FontFactory
import net.arnx.jsonic.JSON
import java.awt.Container
import java.awt.Graphics2D
import java.awt.Window
import java.awt.event.HierarchyEvent
import javax.imageio.ImageIO
import javax.swing.Timer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The component exposed through canvas is created with the instance, and loading starts from the
 * constructor. File names are appended directly to baseurl, so baseurl must already end with
 * whatever separator those names need.
 */
class CubismWebLoader(val baseurl: String) {

    // --------------------------------------------------------------------------------
    // Data Model
    // --------------------------------------------------------------------------------

    private class ImageEntry(val url: String, val image: CImage)

    /**
     * LOADING lasts until the settings and every image have arrived. ERROR shows statusMessage and
     * OFFLINE shows a fixed text. Only ONLINE accepts mouse input and auto-advances.
     */
    private enum class State {
        LOADING, ERROR, OFFLINE, ONLINE
    }

    // --------------------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------------------

    companion object {
        private val font = FontFactory.dialogFont(12)
        private val backgroundColor = CColor(FlatLaFCommon.theme.background())
        private val textColor = CColor(FlatLaFCommon.theme.foreground())
        private val errorColor = CColor(FlatLaFCommon.theme.error())
        private val selectionColor = CColor(0x44FFFFFF)
        private val accentColor = CColor(FlatLaFCommon.theme.accent())
    }

    private val paintComponent = CCustomPaintComponent()
    val canvas get() = paintComponent

    /**
     * Created once by startTimer and then reused; later calls only change its delay.
     */
    private var timer: Timer? = null

    /**
     * Decoded from setting.json. Its files list sets how many images are expected, and fps and
     * interval tune the timer and the auto-advance.
     */
    private var settings: FrameSequence? = null
    /**
     * Keyed by position in settings.files, so the order follows the list even though images finish
     * loading in any order.
     */
    private val images = HashMap<Int, ImageEntry>()

    private var statusMessage = ""

    private var state = State.LOADING
    /**
     * Reset by setState; elapsedTime measures from here, which drives the loading fade-in.
     */
    private var stateStartTime = System.currentTimeMillis()

    /**
     * Horizontal scroll offset in pixels, added to every item position; scrollToItem sets it to
     * the negated item position so that item sits at the view center.
     */
    private val scroller = AnimatedFloat(0f)
    /**
     * Unwrapped item index under the pointer; only that one drawn copy is highlighted.
     */
    private var hoverIndex: Int? = null

    /**
     * Pointer x at press, or null while no button is held; the dot hover outline is hidden while
     * it is set.
     */
    private var dragAnchor: Int? = null
    private var dragStartOffset = 0
    /**
     * Last pointer position, read by paintOnline to outline the indicator dot under it.
     */
    private var mouseX = 0
    private var mouseY = 0

    /**
     * Input and scrolling reset this; autoAdvance waits intervalMs past it.
     */
    private var lastActivityTime = System.currentTimeMillis()

    // --------------------------------------------------------------------------------
    // Initialization
    // --------------------------------------------------------------------------------

    init {
        paintComponent.setOnRepaint {
            paint(it)
        }

        paintComponent.setOnMouseMoved {
            handleMouseMove(it)
        }

        paintComponent.setOnMouseDragged {
            handleMouseDrag(it)
        }

        paintComponent.setOnMousePressed {
            handleMousePress(it)
        }

        paintComponent.setOnMouseReleased {
            handleMouseRelease(it)
        }

        (paintComponent.jComponent as? Container)?.addHierarchyListener { e ->
            if ((e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L && e.component.isShowing) {
                // tick stops the timer while the window is hidden but keeps the instance, so
                // showing the component again resumes repaints and auto-advance.
                timer?.start()
            }
        }

        initialize()
    }

    fun setStatusMessage(text: String) {
        statusMessage = text
    }

    private val centerX get() = paintComponent.width / 2
    /**
     * The bottom 50 pixels are reserved for the indicator strip, whose middle is controlY at
     * height - 25, so images are centered in the space above it.
     */
    private val centerY get() = (paintComponent.height - 50) / 2
    private val elapsedTime get() = System.currentTimeMillis() - stateStartTime

    // Sums the widths of the entries stored under the indices 0 until images.size
    private val totalWidth: Int
        get() {
            // Example: widths 100 and 200 give 120 + 220 = 340. This is the distance after which
            // the wrapping carousel repeats, and snapScroll uses it as a modulus.
            var sum = 0
            for (i in 0 until images.size) {
                images[i]?.let { sum += it.image.width + 20 }
            }
            return sum
        }
    /**
     * With one image nothing wraps or drags.
     */
    private val isSingleImage get() = images.size <= 1

    /**
     * Defaults to 5000 ms when no settings were decoded; autoAdvance treats values below 10 as
     * disabled.
     */
    private val intervalMs get() = settings?.interval ?: 5000
    private val controlY get() = paintComponent.height - 25
    /**
     * Dots are 14 px wide with 14 px gaps, so three entries give 42 + 28 = 70.
     */
    private val trackLength get() = images.size * 14 + (images.size - 1).coerceAtLeast(0) * 14

    private fun initialize() {
        // A 33 ms timer lets the loading animation repaint before the settings arrive;
        // finishLoading later retunes this same timer.
        startTimer(33)
        loadSettings()
    }

    private fun setState(newState: State) {
        state = newState
        stateStartTime = System.currentTimeMillis()
        // Entering a state counts as activity, so auto-advance waits a full interval after going
        // ONLINE.
        markActivity()
    }

    // --------------------------------------------------------------------------------
    // Mouse Event Handling
    // --------------------------------------------------------------------------------

    private fun handleMouseMove(m: WidgetMouseEvent) {
        if (state != State.ONLINE) return

        mouseX = m.localX
        mouseY = m.localY

        // Converts the pointer to content coordinates relative to item 0's center by removing the
        // view center and the scroll offset; the y part is relative to the image row.
        val index = findItemAt(
            m.localX - centerX - scroller.intValue,
            m.localY - centerY
        )

        if (index != null) {
            hoverIndex = index
            paintComponent.cursor = CCursor.hand()
        } else {
            hoverIndex = null
            paintComponent.cursor = null
        }

        markActivity()
    }

    private fun handleMouseDrag(l: DragGesture) {
        if (state != State.ONLINE) return

        mouseX = l.localX
        mouseY = l.localY
        hoverIndex = null

        // Acts only between press and release. A single image snaps back to 0 instead of moving.
        dragAnchor?.let { anchor ->
            if (isSingleImage) {
                scroller.animateTo(0)
            } else {
                val delta = l.localX - anchor
                // Zero seconds makes the offset follow the pointer immediately. Pressing at x 300
                // with offset -170 and dragging to 250 gives -220.
                scroller.animateTo(dragStartOffset + delta, seconds = 0f)
            }
            markActivity()
        }
    }

    private fun handleMousePress(l: DragGesture) {
        if (state != State.ONLINE) return

        paintComponent.cursor = CCursor.hand()
        hoverIndex = null
        // Start point and start offset for handleMouseDrag.
        dragAnchor = l.localX
        dragStartOffset = scroller.value.toInt()
        markActivity()
    }

    private fun handleMouseRelease(l: DragGesture) {
        if (state != State.ONLINE) return

        paintComponent.cursor = null
        hoverIndex = null
        dragAnchor = null
        // Keeps the offset within one totalWidth, so it stays inside the copies that paintOnline
        // draws.
        snapScroll()
        markActivity()

        // A release that ended a drag gesture is not treated as a click.
        if (l.isGesture()) return
        handleClick(l)
    }

    private fun handleClick(m: WidgetMouseEvent) {
        if (state != State.ONLINE) return

        markActivity()

        // Indicator dots take priority over images; the coordinates are relative to the strip's
        // center.
        val selectedIndex = hitTest(m.localX - centerX, m.localY - controlY)
        if (selectedIndex != null) {
            scrollToItem(selectedIndex)
            return
        }

        val itemIndex = findItemAt(
            m.localX - centerX - scroller.intValue,
            m.localY - centerY
        )

        // The index may lie outside 0 until size, so getItem wraps it to the real entry before its
        // url is opened.
        itemIndex?.let { index ->
            getItem(index)?.let { item ->
                BrowserLauncher.openUrl(item.url)
            }
        }
    }

    private fun snapScroll() {
        // finish ends any running animation first, so intValue is the final offset. Kotlin's
        // remainder keeps the sign: with totalWidth 340, -700 becomes -20. This shows the same
        // arrangement, because the item sequence repeats after totalWidth.
        scroller.finish()
        scroller.animateTo(scroller.intValue % totalWidth)
    }

    // --------------------------------------------------------------------------------
    // Rendering
    // --------------------------------------------------------------------------------

    private fun drawFilledCircle(g: CPainter, centerX: Int, centerY: Int, width: Int, height: Int) {
        // Both circle helpers take a center point rather than a corner.
        g.fillOval(centerX - width / 2, centerY - height / 2, width, height)
    }

    private fun drawCircleOutline(g: CPainter, centerX: Int, centerY: Int, width: Int, height: Int) {
        // Shrinking by one pixel makes the stroked outline cover the same box as a fill of the
        // same size.
        g.drawOval(centerX - width / 2, centerY - height / 2, width - 1, height - 1)
    }

    private fun paint(g: CPainter) {
        // Draws on a copy of the Graphics so the rendering hints and font set here do not carry
        // over to the caller; the copy is disposed at the end.
        val g2 = CPainter(g.graphics.create() as Graphics2D, g.widget)
        HiDPIUtils.applyRenderingHints(g2.graphics, antiAlias = true)

        g2.font = font

        when (state) {
            State.LOADING -> paintLoading(g2)
            State.ERROR -> paintError(g2)
            State.OFFLINE -> paintOffline(g2)
            State.ONLINE -> paintOnline(g2)
        }

        g2.dispose()
    }

    private fun paintLoading(g: CPainter) {
        val width = paintComponent.width
        val height = paintComponent.height

        g.color = backgroundColor
        g.fillRect(0, 0, width, height)

        // The dots fade in from the background color to the text color over the first 3 seconds of
        // the state.
        val alpha = (elapsedTime / 3000f).coerceIn(0f, 1f)
        g.color = CColor(ColorUtils.blend(backgroundColor.jColor, textColor.jColor, alpha))

        for (i in 0 until 8) {
            // Each of the 8 dots lags the previous one by 100 ms of a 3 s cycle. The elapsedTime /
            // 10000 term adds a slow extra rotation.
            val offset = (elapsedTime + i * 100) % 3000 / 3000f
            val phase = MathUtils.fractional(offset) + elapsedTime / 10000f
            val angle = phase * 2.0 * PI
            val x = (cos(angle) * 20 + centerX).toInt()
            val y = (sin(angle) * 20 + centerY).toInt()

            drawFilledCircle(g, x - 5, y - 5, 10, 10)
        }
    }

    private fun paintOffline(g: CPainter) {
        val width = paintComponent.width
        val height = paintComponent.height

        g.color = backgroundColor
        g.fillRect(0, 0, width, height)

        g.color = textColor
        g.drawString("Offline...", 50f, centerY.toFloat())
    }

    private fun paintError(g: CPainter) {
        val width = paintComponent.width
        val height = paintComponent.height

        g.color = backgroundColor
        g.fillRect(0, 0, width, height)

        g.color = errorColor
        // statusMessage names the file or step that failed.
        g.drawString(statusMessage, 50f, centerY.toFloat())
    }

    private fun paintOnline(g: CPainter) {
        val width = paintComponent.width
        val height = paintComponent.height

        g.color = backgroundColor
        g.fillRect(0, 0, width, height)

        g.color = textColor
        val size = images.size

        // Draws 16 wrapped copies of the sequence on each side of item 0, so dragging or
        // auto-advance in either direction finds images. Three entries give i from -48 to 48.
        val startIndex = -size * 16
        val endIndex = size * 16

        for (i in startIndex..endIndex) {
            // A single image is drawn once, without copies.
            if (isSingleImage && (i < 0 || i >= size)) continue

            val item = getItem(i) ?: continue
            val offsetX = getItemPosition(i) ?: continue
            val x = offsetX + (centerX + scroller.intValue)

            // Items more than 2000 px outside the view are skipped.
            if (x < -2_000 || x > width + 2_000) continue

            val y = centerY
            val imageWidth = item.image.width
            val imageHeight = item.image.height

            g.drawImage(item.image, x - imageWidth / 2, y - imageHeight / 2, imageWidth, imageHeight)

            // hoverIndex is an unwrapped index, so only the copy under the pointer is tinted.
            hoverIndex?.let { hovered ->
                if (i == hovered) {
                    g.color = selectionColor
                    g.fillRect(x - imageWidth / 2, y - imageHeight / 2, imageWidth, imageHeight)
                }
            }
        }

        val count = images.size
        // centerX - centerX leaves the negated offset, which is the content position at the view
        // center. findCenter returns the nearest item even when no item contains the point.
        val centerIndex = findItemAt(centerX - centerX - scroller.intValue, centerY, findCenter = true)
        if (centerIndex == null) return

        val selectedIndex = hitTest(mouseX - centerX, mouseY - controlY)

        for (i in 0 until count) {
            val indicatorX = centerX + getItemCenter(i)
            val indicatorY = controlY

            g.color = backgroundColor
            drawFilledCircle(g, indicatorX, indicatorY, 18, 18)

            // ImageEntry is a plain class, so == compares identity. The wrapped center entry is
            // the same object as images[i] only for its own dot.
            g.color = if (getItem(centerIndex) == images[i]) accentColor else textColor
            drawFilledCircle(g, indicatorX, indicatorY, 14, 14)

            // The outline under the pointer is not shown during a drag.
            if (dragAnchor == null && selectedIndex == i) {
                g.color = accentColor
                drawCircleOutline(g, indicatorX, indicatorY, 18, 18)
            }
        }
    }

    // --------------------------------------------------------------------------------
    // Item Navigation
    // --------------------------------------------------------------------------------

    private fun getItemPosition(num: Int): Int? {
        // Gets the horizontal center of item num relative to item 0 by walking adjacent pairs,
        // adding half of one width, a 20 px gap and half of the next. Widths 100 and 200 give
        // position(1) = 50 + 20 + 100 = 170. Negative indices walk left through wrapped entries in
        // the same way.
        if (images.size == 0) {
            return null
        }

        if (num == 0) {
            return 0
        }

        var result = 0
        var index = 0

        if (num > 0) {
            while (index < num) {
                // With a single image, getItem returns null past index 0, and the walk stops with
                // the partial sum.
                val entryA = getItem(index) ?: break
                result += entryA.image.width / 2 + 20

                index++

                val entryB = getItem(index) ?: break
                result += entryB.image.width / 2
            }
        } else {
            while (index > num) {
                val entryA = getItem(index) ?: break
                result -= entryA.image.width / 2 + 20

                index--

                val entryB = getItem(index) ?: break
                result -= entryB.image.width / 2
            }
        }

        return result
    }

    private fun findItemAt(posX: Int, posY: Int, findCenter: Boolean = false): Int? {
        // posX is relative to item 0's center and posY to the image row. The walk goes right for
        // positive posX and left otherwise, and returns the first item whose box contains the
        // point; that index is unwrapped and may exceed the image count. Positions change by at
        // least 20 px per step, so the walk ends once an item lies more than 2000 px past posX, or
        // when getItem runs out for a single image.
        if (images.size == 0) {
            return null
        }

        var minIndex: Int? = null
        var minDelta = Int.MAX_VALUE

        if (posX > 0) {
            var index = 0

            while (true) {
                val offset = getItemPosition(index) ?: break
                val item = getItem(index) ?: break

                if (abs(posX - offset) < item.image.width / 2 &&
                    abs(posY - 0) < item.image.height / 2
                ) {
                    return index
                }

                if (posX + 2_000 < offset) {
                    break
                }

                // The closest item by horizontal distance is kept, but it is only returned to
                // findCenter callers.
                val delta = abs(posX - offset)
                if (delta < minDelta) {
                    minIndex = index
                    minDelta = delta
                }

                index++
            }
        } else {
            var index = 0

            while (true) {
                val offset = getItemPosition(index) ?: break
                val item = getItem(index) ?: break

                if (abs(posX - offset) < item.image.width / 2 &&
                    abs(posY - 0) < item.image.height / 2
                ) {
                    return index
                }

                if (posX - 2_000 > offset) {
                    break
                }

                val delta = abs(posX - offset)
                if (delta < minDelta) {
                    minIndex = index
                    minDelta = delta
                }

                index--
            }
        }

        return if (findCenter) minIndex else null
    }

    private fun getItem(num: Int): ImageEntry? {
        // With more than one entry, any index from -size * 1024 upward wraps into range. Adding
        // size * 1024 makes negative indices non-negative, so with three entries -1 gives 3071 % 3
        // = 2.
        val size = images.size

        if (size == 0) {
            return null
        }

        if (isSingleImage) {
            return if (num >= 0 && num < size) images[num] else null
        }

        val index = (num + size * 1024) % size
        return images[index]
    }

    // --------------------------------------------------------------------------------
    // Data Loading
    // --------------------------------------------------------------------------------

    private fun loadSettings() {
        // Prevents a second load once the loader has left LOADING.
        if (state != State.LOADING) return

        ResourceStreamLoader.loadAsync(
            baseurl + "setting.json",
            onStream = { stream ->
                try {
                    // stream.use closes the stream even when decoding throws.
                    settings = stream.use {
                        JSON.decode(it, FrameSequence::class.java)
                    }
                } catch (e: Throwable) {
                    // Any Throwable raised while decoding switches to ERROR and shows the settings
                    // path.
                    settings = null
                    setState(State.ERROR)
                    setStatusMessage("Json format error. : " + baseurl + "setting.json")
                    return@loadAsync
                }

                if (settings != null) {
                    loadImages()
                } else {
                    setState(State.OFFLINE)
                }
            },
            onMissing = {
                setState(State.OFFLINE)
            }
        )
    }

    private fun loadImages() {
        if (state != State.LOADING) return

        val list = settings?.files
        // An absent or empty file list is treated as an error, not as an empty carousel.
        if (list == null || list.isEmpty()) {
            setState(State.ERROR)
            statusMessage = "Images is empty. : " + baseurl + "setting.json"
            return
        }

        for (index in list.indices) {
            val frame = list[index]

            // Every file is requested at once. Each callback writes its own key, so the completion
            // order does not matter.
            ResourceStreamLoader.loadAsync(
                baseurl + frame.fileName,
                onStream = { stream ->
                    try {
                        val image = stream.use { ImageIO.read(it) }
                        images[index] = ImageEntry(frame.url, CImage(image))
                    } catch (e: Throwable) {
                        // One failed image puts the whole loader in ERROR; finishLoading then
                        // ignores the remaining callbacks.
                        setState(State.ERROR)
                        setStatusMessage("Cannot load image. : " + baseurl + frame.fileName)
                        return@loadAsync
                    }

                    finishLoading()
                },
                onMissing = {
                    setState(State.ERROR)
                    setStatusMessage("File not found. : " + baseurl + frame.fileName)
                }
            )
        }
    }

    private fun finishLoading() {
        // Runs after each image arrives, and switches to ONLINE only once images holds one entry
        // per listed file.
        if (state != State.LOADING) {
            return
        }

        if (settings?.files?.size == images.size) {
            // fps is clamped to 10..60 and defaults to 30, so the tick delay ranges from 100 ms
            // down to 16 ms (1000 / 60 rounds down).
            val fps = settings?.fps?.coerceIn(10, 60) ?: 30
            startTimer(1000 / fps)

            setState(State.ONLINE)
        }
    }

    // --------------------------------------------------------------------------------
    // Animation Timer and Auto-Advance
    // --------------------------------------------------------------------------------

    private fun tick() {
        // Repaints on every tick in every state, which animates both the loading dots and the
        // scroller.
        paintComponent.repaint()

        if (state == State.ONLINE) {
            autoAdvance()
        }

        // Walks up the parents and stops the timer once the enclosing window is no longer showing.
        // The timer is kept, so it starts again when the component is showing once more.
        var container = paintComponent.jComponent as? Container

        while (container != null) {
            if ((container as? Window)?.isShowing == false) {
                timer?.stop()
                break
            }

            container = container.parent
        }
    }

    private fun startTimer(delay: Int) {
        // The timer is created only once; later calls change its delay and start it.
        if (timer == null) {
            timer = Timer(delay) { tick() }
        }

        timer?.let { t ->
            t.isRepeats = true
            t.delay = delay
            t.start()
        }
    }

    private fun stopTimer() {
        timer?.stop()
        timer = null
    }

    private fun markActivity() {
        lastActivityTime = System.currentTimeMillis()
    }

    private fun autoAdvance() {
        // Only called while ONLINE.
        if (intervalMs < 10) {
            return
        }

        // After intervalMs without input (5000 ms by default), the carousel snaps into range and
        // moves to the entry after the one at the center. scrollToItem marks activity, so the next
        // step waits another full interval.
        if (System.currentTimeMillis() - lastActivityTime > intervalMs) {
            if (!isSingleImage) {
                snapScroll()

                val current = findItemAt(centerX - centerX - scroller.intValue, 0, findCenter = true)
                scrollToItem((current ?: 0) + 1)
            } else {
                // A single image never moves; resetting the clock only postpones the next check.
                markActivity()
            }
        }
    }

    private fun scrollToItem(index: Int) {
        val position = getItemPosition(index)

        if (position != null) {
            // Negating the position puts that item's center at the view center, reached over half
            // a second with cubic easing.
            scroller.animateTo(-position, seconds = 0.5f, easing = Easing.CUBIC_INOUT)
            markActivity()
        }
    }

    // --------------------------------------------------------------------------------
    // Hit Testing for Indicators
    // --------------------------------------------------------------------------------

    private fun hitTest(posX: Int, posY: Int): Int? {
        // A dot is matched when the point lies within 7 px of its center on both axes, half of the
        // 14 px dot. Callers pass coordinates relative to the strip center.
        if (images.size == 0) {
            return null
        }

        val count = images.size

        for (i in 0 until count) {
            val centerX = getItemCenter(i)

            if (abs(posX - centerX) < 7 &&
                abs(posY - 0) < 7
            ) {
                return i
            }
        }

        return null
    }

    private fun getItemCenter(num: Int): Int {
        if (images.size == 0) {
            return 0
        }

        // Dots sit 28 px apart, shifted left by half of trackLength; with three entries the
        // centers are -35, -7 and 21.
        return num * 28 - trackLength / 2
    }
}
