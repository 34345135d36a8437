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

        /** The other view whose camera is drawn as a gizmo in this one. */
        var otherViewContext: CEViewContext? = debug_otherViewContext

        var otherViewCameraEntity: GEntity?
            get() = debug_oterhViewCameraEntity
            set(value) {
                debug_oterhViewCameraEntity = value
            }

        /** Whether gizmos (selection outlines, camera gizmo) are drawn. */
        var gizmoEnabled = true

        private var meshSelectionDraw = true
        private var constantPhysics = false
        private var lipSync = false
        private var randomPose = false
        private var refresh = false

        fun isMeshSelectionDrawEnabled(): Boolean = meshSelectionDraw

        fun setMeshSelectionDrawEnabled(enabled: Boolean) {
            meshSelectionDraw = enabled
        }

        /** Physics runs on every frame, not only when the parameters change. */
        fun isConstantPhysicsUpdate(): Boolean = constantPhysics

        fun setConstantPhysicsUpdate(enabled: Boolean) {
            constantPhysics = enabled
        }

        /** The lip sync of the motion sync audio drives the model. */
        fun isLipSyncEnabled(): Boolean = lipSync

        fun setLipSyncEnabled(enabled: Boolean) {
            lipSync = enabled
        }

        /** The random pose animation plays in the view. */
        fun isRandomPoseEnabled(): Boolean = randomPose

        fun setRandomPoseEnabled(enabled: Boolean) {
            randomPose = enabled
        }

        /** The view is redrawn continuously (while audio or an animation plays). */
        fun isRefreshEnabled(): Boolean = refresh

        fun setRefreshEnabled(enabled: Boolean) {
            refresh = enabled
        }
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
