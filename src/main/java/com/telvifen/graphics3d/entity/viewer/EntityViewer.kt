/*
 * Opens a Swing window that renders one entity through a scene graph and render system of its own.
 * Everything is built on the event dispatch thread through invokeLater, and the entity is placed
 * under the scene graph's objectsOnComponent children. On each frame the callback clears to dark
 * grey and renders the scene into the panel's rect.
 */
package com.telvifen.graphics3d.entity.viewer

import com.jogamp.opengl.GL
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.rendering.RenderSystem
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.graphics3d.sceneGraph.GSceneGraph
import com.telvifen.graphics3d.view.glWrapper.GLJPanelWrapper
import com.telvifen.graphics3d.view.glWrapper.GLRenderCallback
import com.telvifen.type.CRect
import java.awt.Dimension
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * エンティティ一つを確かめるための窓（開発用）。エンティティはコンポーネント座標（左上原点、ピクセル）で描く。
 */
object EntityViewer {
    fun show(entity: GEntity) {
        SwingUtilities.invokeLater {
            val sceneGraph = GSceneGraph("Entity Viewer")
            sceneGraph.objectsOnComponent.children.add(entity)
            val renderSystem = RenderSystem(sceneGraph)
            val panel = GLJPanelWrapper(BufferHelper.glCapabilities(), BufferHelper.createGLContext(BufferHelper.glCapabilities()))
            panel.addGLCallback(object : GLRenderCallback {
                // Only render3d does any work; the init, resize and dispose callbacks are empty.
                override fun init3d(renderContext: RenderContext) {
                }

                override fun resize3d(renderContext: RenderContext, clientRect: CRect) {
                }

                override fun render3d(renderContext: RenderContext) {
                    val gl = renderContext.gl
                    // Both colour and depth are cleared on every frame, so nothing from an earlier
                    // frame shows through.
                    gl.glClearColor(0.2f, 0.2f, 0.2f, 1f)
                    gl.glClear(GL.GL_COLOR_BUFFER_BIT or GL.GL_DEPTH_BUFFER_BIT)
                    renderSystem.renderScene(renderContext, panel.rect, false)
                }

                override fun dispose3d(renderContext: RenderContext) {
                }
            })
            JFrame("Entity Viewer : ${entity.entityName}").apply {
                // Closing the window disposes this frame rather than exiting the application.
                defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
                contentPane.add(panel.jComponent)
                // pack sizes the frame from this preferred size of 640 by 480.
                preferredSize = Dimension(640, 480)
                pack()
                isVisible = true
            }
        }
    }
}
