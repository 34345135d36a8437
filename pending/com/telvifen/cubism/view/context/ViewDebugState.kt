package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.gl.SGFramework.SGColors
import com.telvifen.graphics3d.GCamera
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GSimpleLinesEntity
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.geometry.GeometryFactory
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CColor
import app.text.Messages

object ViewDebugState {
  /**
   * Debug flags and timing buffers for one view.
   */
  class DebugState {

        val showFps = true
        val showFrameTime = true
        val showMemory = true

        /** FPS */
        val fpsHistory = FrameTimeBuffer(30)

        val frameTimeHistory = FrameTimeBuffer(30)

        val renderHistory = FrameTimeBuffer(30)

        /** オニオンスキンEnabled */
        var overlayEnabled = false

        /** Other箇所描画 */
        var otherContextVisible = false

        @HideInInspector
        val debug_otherViewContext: CEViewContext? = null

        /** View描画Camera */
        @HideInInspector
        var debug_oterhViewCameraEntity: GEntity? = null

        @HideInInspector
        val debug_isPlaying_physics = false

        /** FPS */
        val fpsCounter = FpsCounter()
    }

    /**
     * Outline box and background panel for the view area, each drawn by its own camera.
     */
    class ViewAreaOverlay {
      /** 状態ON */
      val visible = true
        /** 背景Visible状態 */
      val backgroundVisible = true
        /** Visible状態Camera */
      private val cameraVisible = true
        /** ContourNestVisible状態 */
      var linesVisible = true

      @HideInInspector
      var glueLevel = 1f

        /** Contour */
      @HideInInspector
      val viewAreaLineBox: GSimpleLinesEntity = GeometryFactory.createLineBox(
          Messages.instance.identity("ViewArea枠"),
          GRectF(-1f, -1f, 2f, 2f)
      )

      @HideInInspector
      val viewAreaBackgroundPanel: GSimpleMeshEntity =
          GeometryFactory.createPanel("bottomBackgroundPanel", color = CColor(SGColors.ViewBackground.toARGB()))

        /** Contour用Camera */
      @HideInInspector
      val lineCamera = GCamera("Line Camera")
        /** Background用Camera */
      @HideInInspector
      val backgroundCamera = GCamera("Background Camera")
    }
}
