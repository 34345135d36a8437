package com.telvifen.graphics3d.colormesh

import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.Entities
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.rendering.RenderSystem
import com.telvifen.graphics3d.sceneGraph.GSceneGraph
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.graphics3d.view.glWrapper.GLComponentHost
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.util.MathUtil
import java.util.Stack
import kotlin.math.cos
import kotlin.math.sin

/**
 * 图形绘制器
 *
 *
 * 用于提供简单图形的绘制功能
 */
class ShapeDrawer(private val renderer: RenderSystem) {
    /**
     * Held by reference in every key and assigned into each submitted entity, so it is replaced
     * with a fresh copy instead of being mutated, leaving the shared identity value untouched.
     */
    private var transform: GTransform = GTransform.identity().copy()
    /**
     * Only cleared by reset here; nothing in this class pushes or pops it.
     */
    private val stack = Stack<Any?>()

    private val lineCache = ItemPool(LineDrawer::class.java)
    private val gradientLineCache = ItemPool(StippledLineDrawer::class.java)
    private val pointCache = ItemPool(PointDrawer::class.java)
    private val triangleCache = ItemPool(TriangleItem::class.java)
    private val polygonCache = ItemPool(PolygonItem::class.java)
    private val imageCache = ItemPool(ImageItem::class.java)
    private val quadCache = ItemPool(QuadDrawer::class.java)
    private val textCache = ItemPool(TextItem::class.java)


    /**
     * Every pool in one list so dispose can clear them all together; a pool added above must also
     * be added here or dispose will not clear it.
     */
    private val caches = listOf(
        lineCache,
        gradientLineCache,
        pointCache,
        triangleCache,
        polygonCache,
        imageCache,
        quadCache,
        textCache
    )

    /**
     * 绘制二维线段
     *
     * @param from 起点坐标
     * @param to 终点坐标
     * @param color 线段颜色
     * @param lineWidth 线宽
     */
    fun drawLine2D(
        from: GVector2,
        to: GVector2,
        color: CColor,
        lineWidth: Float,
        z: Float = 0.0f
    ) {
        drawLineSegment(from.x, from.y, z, to.x, to.y, z, color, lineWidth)
    }

    /**
     * 绘制二维梯度线段
     *
     * @param from 起点坐标
     * @param to 终点坐标
     * @param fromColor 起点颜色
     * @param lineWidth 线宽
     * @param toColor 终点颜色
     */
    fun drawGradientLine2D(
        from: GVector2,
        to: GVector2,
        fromColor: CColor,
        lineWidth: Float,
        z: Float = 0.0f,
        toColor: CColor = CColor.defaultColor(),
        stippleFactor: Float = 4f,
        stipplePattern: Float = 3f
    ) {
        drawGradientLineSegment(
            from.x, from.y, z, to.x, to.y, z,
            fromColor, lineWidth,
            toColor, stippleFactor, stipplePattern
        )
    }

    /**
     * 绘制三维线段
     *
     * @param from 起点坐标
     * @param to 终点坐标
     * @param color 线段颜色
     * @param lineWidth 线宽
     */
    fun drawLine3D(from: GVector3, to: GVector3, color: CColor, lineWidth: Float) {
        drawLineSegment(from.x, from.y, from.z, to.x, to.y, to.z, color, lineWidth)
    }

    /**
     * 绘制三维梯度线段
     *
     * @param from 起点坐标
     * @param to 终点坐标
     * @param fromColor 起点颜色
     * @param lineWidth 线宽
     * @param toColor 终点颜色
     */
    fun drawGradientLine3D(
        from: GVector3,
        to: GVector3,
        fromColor: CColor,
        lineWidth: Float,
        toColor: CColor,
        stippleFactor: Float,
        stipplePattern: Float
    ) {
        drawGradientLineSegment(
            from.x, from.y, from.z, to.x, to.y, to.z,
            fromColor, lineWidth,
            toColor, stippleFactor, stipplePattern
        )
    }

    /**
     * 绘制线段
     *
     * @param x1 起点x坐标
     * @param y1 起点y坐标
     * @param z1 起点z坐标
     * @param x2 终点x坐标
     * @param y2 终点y坐标
     * @param z2 终点z坐标
     * @param color 线段颜色
     * @param lineWidth 线宽
     */
    fun drawLineSegment(
        x1: Float,
        y1: Float,
        z1: Float,
        x2: Float,
        y2: Float,
        z2: Float,
        color: CColor,
        lineWidth: Float
    ) {
        // The key captures the current color, width, layer, depth, parent and transform, so state
        // changes after this call do not affect the line already issued.
        val key = LineDrawerKey.obtain(
            color,
            lineWidth,
            mode,
            depth,
            parent,
            transform
        )
        // The pool hands back an item for this key; the line is added to that item's geometry
        // rather than replacing it.
        val item = lineCache.obtain(key)
        item.addLine(
            x1, y1, z1,
            x2, y2, z2
        )
        submit(item)
    }

    /**
     * 绘制渐变线段
     *
     * @param x1 起点x坐标
     * @param y1 起点y坐标
     * @param z1 起点z坐标
     * @param x2 终点x坐标
     * @param y2 终点y坐标
     * @param z2 终点z坐标
     * @param fromColor 起点颜色
     * @param lineWidth 线宽
     * @param toColor 终点颜色
     * @param stippleFactor 渐变倍数
     * @param stipplePattern 渐变样式
     */
    fun drawGradientLineSegment(
        x1: Float,
        y1: Float,
        z1: Float,
        x2: Float,
        y2: Float,
        z2: Float,
        fromColor: CColor,
        lineWidth: Float,
        toColor: CColor,
        stippleFactor: Float,
        stipplePattern: Float
    ) {
        // Same as a plain line, but both end colors and the stipple settings are part of the key,
        // so lines differing in any of them get separate items.
        val key = LineStippleDrawerKey.updateDefault(
            fromColor,
            toColor,
            lineWidth,
            stippleFactor,
            stipplePattern,
            mode,
            depth,
            parent,
            transform
        )
        val item = gradientLineCache.obtain(key)
        item.addLine(
            x1, y1, z1,
            x2, y2, z2
        )
        submit(item)
    }

    /**
     * 绘制点
     *
     * @param x 点x坐标
     * @param y 点y坐标
     * @param z 点z坐标
     * @param color 点颜色
     * @param size 点大小
     */
    fun drawPoint(x: Float, y: Float, z: Float, color: CColor, size: Float) {
        // Point size is part of the key, so points of different sizes never share an item.
        val key = PointDrawerKey.updateDefault(
            color,
            size,
            mode,
            depth,
            parent,
            transform
        )
        val item = pointCache.obtain(key)
        item.addPoint(x, y, z)
        submit(item)
    }

    /**
     * 绘制三维三角形
     *
     * @param a 点a
     * @param b 点b
     * @param c 点c
     * @param color 颜色
     */
    fun drawTriangle3D(a: GVector3, b: GVector3, c: GVector3, color: CColor) {
        drawTriangle(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, color)
    }

    /**
     * 绘制三角形
     *
     * @param x1 顶点1的X坐标
     * @param y1 顶点1的Y坐标
     * @param z1 顶点1的Z坐标
     * @param x2 顶点2的X坐标
     * @param y2 顶点2的Y坐标
     * @param z2 顶点2的Z坐标
     * @param x3 顶点3的X坐标
     * @param y3 顶点3的Y坐标
     * @param z3 顶点3的Z坐标
     * @param color 三角形颜色
     */
    fun drawTriangle(
        x1: Float, y1: Float, z1: Float,
        x2: Float, y2: Float, z2: Float,
        x3: Float, y3: Float, z3: Float,
        color: CColor,
    ) {
        // Triangles are keyed only by color and drawing state; the vertices are set afterwards,
        // replacing whatever the item held.
        val key = TriangleKey.copyWith(color, mode, depth, parent, transform)
        val item = triangleCache.obtain(key)
        item.addTriangle(
            x1, y1, z1,
            x2, y2, z2,
            x3, y3, z3
        )
        submit(item)
    }

    /**
     * 绘制四边形
     *
     * @param x1 第一个顶点的X坐标
     * @param y1 第一个顶点的Y坐标
     * @param z1 第一个顶点的Z坐标
     * @param x2 第二个顶点的X坐标
     * @param y2 第二个顶点的Y坐标
     * @param z2 第二个顶点的Z坐标
     * @param x3 第三个顶点的X坐标
     * @param y3 第三个顶点的Y坐标
     * @param z3 第三个顶点的Z坐标
     * @param x4 第四个顶点的X坐标
     * @param y4 第四个顶点的Y坐标
     * @param z4 第四个顶点的Z坐标
     * @param color 填充颜色
     */
    fun drawQuad(
        x1: Float, y1: Float, z1: Float,
        x2: Float, y2: Float, z2: Float,
        x3: Float, y3: Float, z3: Float,
        x4: Float, y4: Float, z4: Float,
        color: CColor
    ) {
        // Quad and text keys come from a factory object, unlike the line, point and triangle keys.
        val key = QuadKey.factory.copyWith(color, mode, depth, parent, transform)
        val item = quadCache.obtain(key)
        item.addQuad(
            x1, y1, z1,
            x2, y2, z2,
            x3, y3, z3,
            x4, y4, z4
        )
        submit(item)
    }

    /**
     * 绘制矩形
     *
     * @param rect 矩形区域
     * @param z 高度
     * @param color 颜色
     */
    fun drawRect(rect: GRectF, z: Float, color: CColor) {
        // Corners go bottom-left, bottom-right, top-left, top-right in rect order, not around the
        // edge; drawQuad receives them in this order.
        drawQuad(
            rect.x, rect.y, z,
            rect.maxX, rect.y, z,
            rect.x, rect.maxY, z,
            rect.maxX, rect.maxY, z,
            color
        )
    }

    /**
     * 绘制文本
     *
     * @param text 要绘制的文本内容
     * @param font 字体
     * @param x 左上角x坐标
     * @param y 左上角y坐标
     * @param width 文本绘制区域的宽度
     * @param height 文本绘制区域的高度
     * @param color 文字颜色
     */
    fun drawText(
        text: String,
        font: CFont,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        color: CColor,
    ) {
        // The text itself is part of the key, so each distinct string gets its own item.
        val key = TextKey.factory.copyWith(text, font, color, mode, depth, parent, transform)
        val item = textCache.obtain(key)
        // Layout runs after the item is obtained so the box size applies to the item this key maps
        // to.
        item.layout(x, y, width, height)

        submit(item)
    }

    /**
     * 绘制圆形
     *
     * @param centerX 中心点X坐标
     * @param centerY 中心点Y坐标
     * @param radius 圆的半径
     * @param segments 圆的细分份数，默认值为36
     * @param color 圆的颜色
     */
    fun drawCircle(
        centerX: Float,
        centerY: Float,
        radius: Float,
        segments: Int = 36,
        color: CColor
    ) {
        // Starts at angle 0, the point (1, 0) on the unit circle, so the first triangle closes
        // onto the last one at i == segments.
        var lastX = 1f
        var lastY = 0f

        for (i in 1..segments) {
            // Angle is 2π·i/segments; with 36 segments each step is 10 degrees, and i == 36 lands
            // back on (1, 0). Zero or negative segments draw nothing.
            val angle = MathUtil.TWO_PI * i
            val fraction = angle / segments

            val x = cos(fraction)
            val y = sin(fraction)

            // Every triangle is fanned from the center to two neighbouring rim points, always at z
            // 0 whatever the transform.
            drawTriangle(
                centerX, centerY, 0f,
                centerX + x * radius,
                centerY + y * radius,
                0f,
                centerX + lastX * radius,
                centerY + lastY * radius,
                0f,
                color
            )

            lastX = x
            lastY = y
        }
    }

    /**
     * 绘制圆的轮廓
     *
     * @param centerX 中心点X坐标
     * @param centerY 中心点Y坐标
     * @param radius 圆的半径
     * @param segments 圆的细分份数，默认值为36
     * @param color 圆的颜色
     * @param lineWidth 线宽
     */
    fun drawCircleOutline(
        centerX: Float,
        centerY: Float,
        radius: Float,
        segments: Int = 36,
        color: CColor,
        lineWidth: Float
    ) {
        // Same walk as drawCircle, but each step emits one chord line, so segments lines close the
        // outline.
        var lastX = 1f
        var lastY = 0f

        for (i in 1..segments) {
            val angle = MathUtil.TWO_PI * i
            val fraction = angle / segments

            val x = cos(fraction)
            val y = sin(fraction)

            drawLineSegment(
                centerX + x * radius, centerY + y * radius, 0f,
                centerX + lastX * radius, centerY + lastY * radius, 0f,
                color, lineWidth
            )

            lastX = x
            lastY = y
        }
    }

    /**
     * 绘制圆环
     *
     * @param centerX 圆心x坐标
     * @param centerY 圆心y坐标
     * @param radius 圆环一侧的半径
     * @param rth 圆环另一侧的半径
     * @param segments 分段数目
     * @param color 渲染颜色
     */
    fun drawRing(
        centerX: Float,
        centerY: Float,
        radius: Float,
        rth: Float,
        segments: Int,
        color: CColor
    ) {
        // Each step fills the band between the two radii with two triangles; which radius is inner
        // does not matter to the math.
        var lastX = 1f
        var lastY = 0f

        for (i in 1..segments) {
            val angle = MathUtil.TWO_PI * i
            val fraction = angle / segments

            val x = cos(fraction)
            val y = sin(fraction)

            // First triangle: previous and current point on rth, plus previous point on radius.
            drawTriangle(
                centerX + lastX * rth,
                centerY + lastY * rth,
                0f,
                centerX + x * rth,
                centerY + y * rth,
                0f,
                centerX + lastX * radius,
                centerY + lastY * radius,
                0f,
                color
            )

            // Second triangle: previous point on radius, current point on rth and on radius,
            // completing the quad for this step.
            drawTriangle(
                centerX + lastX * radius,
                centerY + lastY * radius,
                0f,
                centerX + x * rth,
                centerY + y * rth,
                0f,
                centerX + x * radius,
                centerY + y * radius,
                0f,
                color
            )

            lastX = x
            lastY = y
        }
    }

    /**
     * 提交一个绘制请求
     *
     * @param item 要提交的绘制项(DrawItem)
     */
    private fun submit(item: DrawItem<*>) {
        // Falls back to the renderer's target entity when no parent is set.
        val p = parent ?: renderer.targetEntity
        // The entity is only attached when its parent differs, so resubmitting a pooled item does
        // not add it to the same children list twice.
        if (item.entity.parentEntity != p) {
            p.children.add(item.entity)
        }
        // Copies the current transform into the entity on every submit, so a reused item takes the
        // latest transform.
        item.entity.transform.set(transform)
        (renderer.targetEntity as? GSceneGraph)?.setVolatile(item.entity)
    }

    //****************************************
    //region Parent
    //****************************************

    /** 父节点 */
    var parent: GEntity? = null

    //endregion
    //****************************************


    //****************************************
    //region depth
    //****************************************

    /** 顺序 */
    var depth: Int = 0

    //endregion
    //****************************************


    //****************************************
    //region SortingLayer
    //****************************************

    /** 渲染层级 */
    var mode: SortingLayer = SortingLayer.Default

    //endregion
    //****************************************


    //****************************************
    //region State
    //****************************************

    /**
     * 重置所有属性为默认值
     */
    fun reset() {
        // Restores the same defaults the fields start with, including a fresh identity transform.
        parent = null
        mode = SortingLayer.Default
        depth = 0
        transform = GTransform.identity().copy()
        stack.clear()
    }

    //endregion
    //****************************************

    var glWrapper: GLComponentHost? = null

    /**
     * 释放
     */
    fun dispose() {
        // Caches are cleared before reset, so pooled items are dropped and the drawing state then
        // returns to its defaults.
        caches.forEach { it.releaseAll() }
        reset()
    }
}
