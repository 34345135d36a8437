/*
 * Maps frame numbers to x positions on the timeline. It then fills the colored bands for loop
 * sections, the before and after sections, and out-of-range spans. Every public drawing method
 * first checks MinusScrollSettings.isShowMinusScroll. When it is off, the 50-pixel strip at the
 * left is skipped or painted in the border color. Most methods pick GraphEditor colors when edit
 * assist is on and TimelineColors otherwise. All rectangles go through drawRectangle, which
 * chooses between a pattern fill and a plain fill.
 */
package com.telvifen.cubism.view.palette.timeline.loopAnimation

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor.GraphEditor
import com.telvifen.ui.CPainter

/** Loop range drawing functions */
object LoopRangeDrawer {

    // region Pixel Calculation Helpers

    /** Converts frame count to pixel width on the timeline */
    fun toPixels(frameCount: Int, customZoom: Double = 0.0): Int {
        // Adds loopWidth to the pixelsFor result, so frame 0 lands at x = loopWidth rather than at
        // 0. For example, with loopWidth 50 and pixelsFor(10) = 80, the result is 130. Negative
        // frames give x values below loopWidth.
        return TimelineState.loopWidth + TimelineState.pixelsFor(frameCount, customZoom)
    }

    /** X of [frame] in the rows of the timeline. */
    fun frameToX(frame: Int): Int = toPixels(frame)

    /** Converts frame count to pixel width on the timeline (Float version) */
    fun toPixelsFloat(frameCount: Float, customZoom: Double = 0.0): Float {
        // Uses the same loopWidth offset as toPixels, for fractional frame positions.
        return TimelineState.loopWidth + TimelineState.pixelsFor(frameCount, customZoom)
    }

    // endregion

    // region Public Drawing Methods

    /** Draw loop range area */
    fun drawLoopRange(
        painter: CPainter,
        top: Int,
        width: Int,
        height: Int,
        fillPattern: Boolean = false
    ) {
        painter.setColor(TimelineColors.themeTertiary)
        // With minus scroll shown, the band covers the full width from x = 0.
        if (MinusScrollSettings.isShowMinusScroll) {
            drawRectangle(painter, 0, top, width, height, fillPattern)
        } else {
            // With minus scroll hidden, the band starts at x = 50 and loses 50 pixels of width, so
            // its right edge still ends at width. The strip it leaves out is the one
            // drawLoopEndLine paints.
            drawRectangle(painter, 50, top, width - 50, height, fillPattern)
        }
    }

    /** Draw loop end line */
    fun drawLoopEndLine(painter: CPainter, timeGraphHeight: Int) {
        // Shares the constant 50 with drawLoopRange, drawLoopSpan and drawLoopSections' siblings.
        // Changing the strip width means changing it in every place.
        if (!MinusScrollSettings.isShowMinusScroll) {
            painter.setColor(TimelineColors.themeBorder)
            painter.fillRect(0, 0, 50, timeGraphHeight)
        }
    }

    /** Draw loop range markers (before/during loop) */
    fun drawLoopMarkers(
        painter: CPainter,
        loopDuration: Int,
        keyRowTop: Int,
        keyHeight: Int,
        isSelected: Boolean = false,
        isEditAssistEnabled: Boolean = false
    ) {
        if (MinusScrollSettings.isShowMinusScroll) {
            val scene = TimelineState.currentScene
            if (scene?.loopMotionEditAssist == true) {
                // Negating the duration places the loop section before frame 0. For example, with
                // loopDuration 30, the loop section starts at the x of frame -30 and is
                // pixelsFor(30) wide.
                val duration = loopDuration * -1
                if (isEditAssistEnabled) {
                    // Draw loop section
                    painter.setColor(GraphEditor.loopColor)
                } else {
                    painter.setColor(TimelineColors.loopDuration)
                }
                drawRectangle(
                    painter, toPixels(duration), keyRowTop,
                    TimelineState.pixelsFor(loopDuration), keyHeight, isSelected
                )

                // Draw before loop section
                if (isEditAssistEnabled) {
                    painter.setColor(GraphEditor.loopEndColor)
                } else {
                    painter.setColor(TimelineColors.loopBeforeDuration)
                }
                // The before-loop band fills from x = 0 up to the x where the loop section begins.
                drawRectangle(
                    painter, 0, keyRowTop,
                    toPixels(duration), keyHeight, isSelected
                )
            } else {
                // Draw before section
                if (isEditAssistEnabled) {
                    painter.setColor(GraphEditor.activeColor)
                } else {
                    painter.setColor(TimelineColors.beforeDuration)
                }
                // Without loop edit assist, only the strip from x = 0 to loopWidth is filled,
                // which is where negative frames are drawn.
                drawRectangle(
                    painter, 0, keyRowTop,
                    TimelineState.loopWidth, keyHeight, isSelected
                )
            }
        } else {
            // With minus scroll hidden, nothing is drawn unless edit assist is on.
            if (isEditAssistEnabled) {
                painter.setColor(GraphEditor.inactiveColor)
                drawRectangle(
                    painter, 0, keyRowTop,
                    TimelineState.loopWidth, keyHeight, isSelected
                )
            }
        }
    }

    /** Draw areas before/after the given range */
    fun drawLoopSpan(
        painter: CPainter,
        timeGridWidth: Int,
        timeGridHeight: Int,
        viewRangeStart: Int,
        viewRangeEnd: Int
    ) {
        painter.setColor(TimelineColors.outOfWorkspace)
        if (MinusScrollSettings.isShowMinusScroll) {
            // Shades everything left of viewRangeStart and right of viewRangeEnd as outside the
            // workspace.
            painter.fillRect(0, 0, toPixels(viewRangeStart), timeGridHeight)
        } else {
            // Starts at x = 50 to skip the reserved strip, so the width shrinks by the same 50
            // pixels.
            painter.fillRect(50, 0, toPixels(viewRangeStart) - 50, timeGridHeight)
        }
        // Passing timeGridWidth as the width lets the fill run from viewRangeEnd to at least the
        // grid's right edge.
        painter.fillRect(toPixels(viewRangeEnd), 0, timeGridWidth, timeGridHeight)
    }

    /** Draw loop range background area */
    fun drawLoopRegion(
        painter: CPainter,
        timeGridWidth: Int,
        timeGridHeight: Int,
        leftLoopFrame: Int,
        rightLoopFrame: Int
    ) {
        painter.setColor(GraphEditor.sectionColor)
        val leftLoopPx = toPixels(leftLoopFrame)
        val rightLoopPx = toPixels(rightLoopFrame)
        if(MinusScrollSettings.isShowMinusScroll){
            painter.fillRect(0, 0, leftLoopPx, timeGridHeight)
        }else if(leftLoopFrame > 0){
            painter.fillRect(0, 0, leftLoopPx, timeGridHeight)
        }
        painter.fillRect(rightLoopPx, 0, timeGridWidth, timeGridHeight)
    }

    /** Draw loop range sections (loop/after) */
    fun drawLoopSections(
        painter: CPainter,
        loopDuration: Int,
        keyRowTop: Int,
        classWidth: Int,
        keyHeight: Int,
        isSelected: Boolean = false,
        isEditAssistEnabled: Boolean = false
    ) {
        val scene = TimelineState.currentScene
        if (scene?.loopMotionEditAssist == true) {
            if (isEditAssistEnabled) {
                // Draw loop section
                painter.setColor(GraphEditor.loopColor)
            } else {
                painter.setColor(TimelineColors.loopDuration)
            }
            drawRectangle(
                painter, toPixels(loopDuration), keyRowTop,
                TimelineState.pixelsFor(loopDuration), keyHeight, isSelected
            )

            // Draw after loop section
            if (isEditAssistEnabled) {
                painter.setColor(GraphEditor.loopAfterColor)
            } else {
                painter.setColor(TimelineColors.loopAfterDuration)
            }
            // The after section begins at twice loopDuration, once a single loop repeat has
            // passed. For example, with loopDuration 30, the loop band covers frames 30 to 60 and
            // the after band starts at frame 60.
            drawRectangle(
                painter, toPixels(loopDuration * 2), keyRowTop,
                classWidth, keyHeight, isSelected
            )
        } else {
            // Draw after section
            if (isEditAssistEnabled) {
                painter.setColor(GraphEditor.afterColor)
            } else {
                painter.setColor(TimelineColors.afterDuration)
            }
            drawRectangle(
                painter, toPixels(loopDuration), keyRowTop,
                classWidth, keyHeight, isSelected
            )
        }
    }

    // endregion

    // region Private Helper Methods

    /** Draw filled rectangle (with optional pattern) */
    private fun drawRectangle(
        painter: CPainter,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        useFillPattern: Boolean
    ) {
        // Callers pass isSelected or fillPattern here, so selected rows get the pattern fill
        // instead of a solid color.
        if (useFillPattern) {
            TimelineUtils.fillPattern(painter, x, y, width, height)
        } else {
            painter.fillRect(x, y, width, height)
        }
    }

    // endregion
}
