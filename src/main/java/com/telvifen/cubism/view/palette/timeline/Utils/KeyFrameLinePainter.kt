/*
 * Draws vertical lines in a timeline row at the frames picked out by a frame step attribute, and
 * lists those frames. draw and drawWithDefaultColors go through drawAttr, which saves the stroke,
 * passes the key frames and colours to drawFrameStepLines and then restores the stroke.
 * getFrameStepFrames walks the same key frame segments but returns frame numbers instead of
 * drawing. resolveFrameStepAttr finds the attribute that sets the step by checking the attribute
 * itself, then its parameter group, then the track's visual effect. The visible frame range, zoom,
 * grid option and step are read from TimelineState on every call.
 */
package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DPartsVisible
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_VisualDefault
import com.telvifen.cubism.doc.animation.movie.effect.CMvParameter_Group
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffectDef
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrI
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CIntSequence
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette
import com.telvifen.type.CColor
import com.telvifen.ui.CPainter
import com.telvifen.util.UUConfig

import java.awt.BasicStroke
import java.awt.geom.Path2D

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

object KeyFrameLinePainter {
  /**
   * Chooses the stroke in drawFrameStepLines: thinStroke, thickStroke or dashStroke.
   */
  enum class LineStyle {
    SolidLine,
    FrameStep,
    DashLine,
  }

  fun draw(
    g: CPainter,
    attr: ICMvAttr,
    yPos: Int,
    height: Int,
    xScroll: Int,
    borderColor: CColor? = null,
    type: LineStyle = LineStyle.SolidLine
  ) {
    // Passing -1 as forceFrameStep turns off grid colouring, because drawFrameStepLines only uses
    // it when it is above zero.
    drawAttr(g, attr, yPos, height, xScroll, borderColor, -1, null, type)
  }

  fun drawWithDefaultColors(
    g: CPainter,
    attr: ICMvAttr,
    yPos: Int,
    height: Int,
    xScroll: Int,
    offsetColor: CColor? = null,
    type: LineStyle = LineStyle.DashLine
  ) {
    // With TimelineState.frameStep as forceFrameStep, frames that are multiples of it get
    // frameStepStrokeOnGrid. A non-null offsetColor replaces both colours.
    val fs = TimelineState.frameStep
    drawAttr(
      g, attr, yPos, height,
      xScroll, offsetColor ?: TimelineColors.frameStepStroke,
      fs,
      offsetColor ?: TimelineColors.frameStepStrokeOnGrid, type
    )
  }

  private fun drawAttr(
    g: CPainter,
    attr: ICMvAttr?,
    yPos: Int,
    height: Int,
    xScroll: Int,
    borderColor: CColor?,
    forceFrameStep: Int = -1,
    borderOnFrameStepColor: CColor? = null,
    type: LineStyle = LineStyle.SolidLine
  ) {
    // Attributes that are not CMvAttrI draw nothing and leave the stroke and colour unchanged.
    val attrI = attr as? CMvAttrI ?: return
    val pixelsPerFrame = TimelineState.pixelsPerFrame
    val frameRange = TimelineState.firstFrame..TimelineState.lastFrame
    val keyFrames = attrI.getKeyFrames()
    val linePaintCol = borderColor ?: TimelineColors.gridCol

    val lastCol = linePaintCol
    g.setColor(linePaintCol)

    // The stroke is saved because drawFrameStepLines replaces it. The colour set during drawing is
    // not restored.
    val oldStroke = g.getStroke()
    // The Ref holder lets drawFrameStepLines record the last colour it set, so setColor is called
    // only when the colour changes.
    drawFrameStepLines(keyFrames, attrI, g, type, frameRange, linePaintCol, Ref.ObjectRef<CColor>().apply { element = lastCol }, xScroll, pixelsPerFrame, yPos, height, forceFrameStep, borderOnFrameStepColor)

    g.setStroke(oldStroke)
  }

  fun getFrameStepAttr(attr: ICMvAttr?): CMvAttrI? {
    if (attr == null) return null
    return resolveFrameStepAttr(attr, attr.getParamGroup(), attr.getTrack().getVisualEffect())
  }

  fun getTrackFrameStepAttr(source: ICMvTrack_Source?): CMvAttrI? {
    if (source == null) return null
    return resolveFrameStepAttr(null, null, source.getVisualEffect())
  }

  private fun resolveFrameStepAttr(
    attr: ICMvAttr?,
    group: CMvParameter_Group?,
    vfx: CMvEffect_VisualDefault?
  ): CMvAttrI? {
    // The attribute counts as its own step source only if it has the frame step id. The exempt id
    // and ids containing the parts visible keyword opt out and return null before the group or
    // visual effect is consulted.
    if (attr != null) {
      if (attr.id == ICMvEffectDef.frameStepAttrId) {
        return attr as? CMvAttrI
      }
      if (attr.id == ICMvEffectDef.frameStepExemptAttrId) {
        return null
      }
      if (attr.id.idString.contains(CMvEffect_Live2DPartsVisible.idKeyword)) {
        return null
      }
    }
    // A group's frame step attribute takes priority over the visual effect's.
    if (group != null) {
      val groupAttr = group.getAttrFrameStep()
      if (groupAttr != null) {
        return groupAttr
      }
    }
    if (vfx != null) {
      val visualAttr = vfx.getAttrFrameStep()
      if (visualAttr != null) {
        return visualAttr
      }
    }
    return null
  }

  fun isFrameStepGrid(): Boolean {
    return TimelineState.gridOption == InternalCtrl_TimelinePalette.GridOption.FRAME_STEP
  }

  fun getFrameStepFrames(
    attr: ICMvAttr,
    xMin: Int,
    xMax: Int
  ): List<Int> {
    val result = mutableListOf<Int>()
    val attrI = attr as? CMvAttrI ?: return result
    val keyFrames = attrI.getKeyFrames()
    val valueSeq = attrI.getValueData()
    val intSeq = valueSeq as? CIntSequence ?: return result
    val firstKey = keyFrames.getOrNull(0) ?: return result

    // Index -1 and the index past the end make getOrNull return null, which adds the segments
    // [track start, first key) and [last key, track end). For example, keys 10 and 20 on a track
    // 0..30 give the segments 0–10, 10–20 and 20–30.
    for (i in -1 until keyFrames.size) {
      val startFrame = keyFrames.getOrNull(i) ?: attr.getTrack().getStart()
      val endFrame = keyFrames.getOrNull(i + 1) ?: attr.getTrack().getEnd()
      // Empty or reversed segments, such as a key placed exactly at the track start, are skipped.
      if (endFrame <= startFrame) continue
      // Stops at the first segment that starts after xMax, since later segments are taken to start
      // later still.
      if (startFrame > xMax) break
      if (endFrame < xMin) continue

      // Before the first key there is no step value, so every frame counts. Example: with step 3
      // read at key 10, the segment 10–20 yields 10, 13, 16 and 19.
      val frameStep = if (startFrame < firstKey) 1 else intSeq.getIntValue(startFrame)
      if (frameStep < 0) continue
      // A step of zero adds only the segment start, and it is not checked against xMin..xMax. A
      // negative step adds nothing.
      if (frameStep == 0) {
        result.add(startFrame)
        continue
      }
      for (frame in startFrame until endFrame step frameStep) {
        if (frame in xMin..xMax) {
          result.add(frame)
        }
      }
    }
    return result
  }

  // Minimum pixel distance between two drawn lines
  val minSpacing = 4

  private val thinStroke = BasicStroke(1f)

  private val thickStroke = BasicStroke(3f)

  /**
   * The single dash length of 2 alternates 2 px drawn and 2 px of gap.
   */
  private val dashStroke = BasicStroke(
    1f,
    BasicStroke.CAP_BUTT,
    BasicStroke.JOIN_BEVEL,
    0f,
    floatArrayOf(2f),
    0f
  )

  private fun drawFrameStepLines(
    keyFrames: IntArray,
    attrI: CMvAttrI,
    g: CPainter,
    type: LineStyle,
    frameRange: IntRange,
    linePaintCol: CColor,
    lastCol: Ref.ObjectRef<CColor>,
    xScroll: Int,
    pixelsPerFrame: Float,
    yPos: Int,
    height: Int,
    forceFrameStep: Int,
    borderOnFrameStepColor: CColor?
  ) {
    if (keyFrames.isEmpty()) return
    val valueSeq = attrI.getValueData()
    val intSeq = valueSeq as? CIntSequence ?: return
    val pathVertical = Path2D.Float()
    var hasPath = false
    // Starts far to the left so the first line always passes the minSpacing check.
    var lastX = -0xffffff
    g.setStroke(
      when (type) {
        LineStyle.SolidLine -> thinStroke
        LineStyle.FrameStep -> thickStroke
        LineStyle.DashLine -> dashStroke
      }
    )
    val firstKey = keyFrames.getOrNull(0) ?: return

    for (i in -1..keyFrames.size - 1) {
      val startFrame = keyFrames.getOrNull(i) ?: attrI.getTrack().getStart()
      val endFrame = attrI.getKeyFrames().getOrNull(i + 1) ?: attrI.getTrack().getEnd()
      if (endFrame <= startFrame) continue

      if (startFrame > frameRange.last) break
      if (endFrame < frameRange.first) continue

       // Same step rule as getFrameStepFrames: step 1 before the first key, and segments with a
       // negative step are skipped.
       val frameStep = if (startFrame < firstKey) 1 else intSeq.getIntValue(startFrame)
      if (frameStep < 0) continue
      if (frameStep == 0) {
        if (startFrame in frameRange) {
          val col = linePaintCol
          if (col != lastCol.element) {
            g.setColor(col)
          }
          lastCol.element = col
          val xPos = (startFrame * pixelsPerFrame + xScroll).roundToInt()
          if (xPos - lastX >= minSpacing) {
            // The x position is moved left by yPos. drawStepLines passes its offsetX into this
            // parameter.
            pathVertical.moveTo((xPos - yPos).toDouble(), 0.0)
            pathVertical.lineTo((xPos - yPos).toDouble(), height.toDouble())
            hasPath = true
            lastX = xPos
          }
        }
        continue
      }
      for (frame in startFrame until endFrame step frameStep) {
        if (frame in frameRange) {
          run {
            var col = linePaintCol
            // Frames that are multiples of forceFrameStep take borderOnFrameStepColor, falling
            // back to linePaintCol when that is null.
            if (forceFrameStep > 0 && (frame % forceFrameStep) == 0) {
              col = borderOnFrameStepColor ?: linePaintCol
            }
            if (col != lastCol.element) {
              g.setColor(col)
            }
            lastCol.element = col
          }
          val xPos = (frame * pixelsPerFrame + xScroll).roundToInt()
          // Lines closer than minSpacing to the last drawn one are dropped. At 1.5 px per frame
          // with no scroll, frames 10 to 13 map to x 15, 17, 18 and 20, so only 15 and 20 are
          // drawn.
          if (xPos - lastX >= minSpacing) {
            pathVertical.moveTo((xPos - yPos).toDouble(), 0.0)
            pathVertical.lineTo((xPos - yPos).toDouble(), height.toDouble())
            hasPath = true
            lastX = xPos
          }
        }
      }
    }
    // All lines are collected in one path and stroked with a single drawShape, using whatever
    // colour was last set.
    if (hasPath) {
      g.drawShape(pathVertical)
    }
  }

  /** The frame step attribute that governs [attr] (see [getFrameStepAttr]). */
  fun intAttrOf(attr: ICMvAttr?): CMvAttrI? = getFrameStepAttr(attr)

  /** The frame step attribute of the visual effect of [source]. */
  fun intAttrOfTrack(source: ICMvTrack_Source?): CMvAttrI? = getTrackFrameStepAttr(source)

  /** True while the lines of the frame step keys are drawn in the rows (kept in the settings). */
  fun isKeyLineVisible(): Boolean = UUConfig.get<Boolean>("timelinePalette.timeline.show_key_lines", false)

  /** Draws the frame step lines of [attrI] in a row [height] high, frame 0 at [originX] - [offsetX]. */
  fun drawStepLines(g: CPainter, attrI: CMvAttrI, offsetX: Int, height: Int, originX: Int) =
    drawWithDefaultColors(g, attrI, offsetX, height, originX, null, LineStyle.FrameStep)

  /** Draws dashed lines at the keys of [attrI] in a row [height] high, frame 0 at [originX] - [offsetX]. */
  fun drawKeyLines(g: CPainter, attrI: CMvAttrI, offsetX: Int, height: Int, originX: Int) {
    // Dashes each key inside the visible frame range, subtracting offsetX after rounding. The
    // stroke is restored afterwards but the colour is not.
    val oldStroke = g.getStroke()
    g.setStroke(dashStroke)
    g.setColor(TimelineColors.frameStepStroke)
    val range = TimelineState.firstFrame..TimelineState.lastFrame
    for (key in attrI.getKeyFrames()) {
      if (key !in range) continue
      val x = (key * TimelineState.pixelsPerFrame + originX).roundToInt() - offsetX
      g.drawLine(x, 0, x, height)
    }
    g.setStroke(oldStroke)
  }
}
