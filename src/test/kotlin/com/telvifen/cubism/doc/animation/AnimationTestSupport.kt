package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.EffectParameterType
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.util.SwingTaskRunner
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.swing.JMenuItem
import javax.swing.SwingUtilities
import java.awt.event.MouseEvent
import com.telvifen.ui.dock.CWorkspaceId
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Moc3_Source
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.SinglePointParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlPoint.ArtMeshParamCtrlPoint
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.io.builder.ModelBuilder
import com.telvifen.cubism.newModelWithKeyedMesh
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.palette.timeline.Utils.ParamCtrlTimelineUtils
import com.telvifen.graphics3d.type.GVector2
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetDropEvent

/** What the animation tests share: a model file, a scene made as the menu makes it, and tracks dropped on it. */
object AnimationTestSupport {

    /**
     * A model file with the parameters ParamAngleX (-30..30) and ParamMouthOpenY (0..1), the latter
     * in the lip sync group; [combined] joins the two, as the parameter palette's chain button does.
     */
    fun modelFile(dir: File, name: String = "model", combined: Boolean = false): File {
        // A new model on a 400×300 canvas.
        val source = CModelSource.createNew(CModelSource.defaultTemplate(), 400, 300)
        // Range -30..30, default 0.
        val angle = CParameterSource(source.handler.createId(CParameterId("ParamAngleX")), "Angle X", -30f, 30f, 0f)
        source.handler.addParameter(source.rootParameterGroup, angle)
        angle.setCombined(combined)
        val mouth = CParameterSource(source.handler.createId(CParameterId("ParamMouthOpenY")), "Mouth", 0f, 1f, 0f)
        source.handler.addParameter(source.rootParameterGroup, mouth)
        // The lip sync group holds the parameter by its guid.
        source.modelInfo.effectParameterGroups.getParameterGroup(EffectParameterType.LIPSYNC).add(mouth.guid)
        // check throws when the save fails.
        return File(dir, "$name.cmo3").also { check(source.saveModel(it)) }
    }

    /** One second of a 440 Hz tone, loud for its first half and silent after. */
    fun soundFile(dir: File, name: String = "voice"): File {
        // 16000 samples make one second of mono sound.
        val rate = 16000f
        // The first 8000 samples are sin(2π·440·i/16000)·20000; the rest are 0.
        val samples = ShortArray(rate.toInt()) { i -> if (i < rate / 2) (Math.sin(i * 2 * Math.PI * 440 / rate) * 20000).toInt().toShort() else 0 }
        // Little-endian, low byte first: even byte i takes the low byte of sample i/2, odd i the
        // high byte. For example, 0x1234 gives 0x34, 0x12.
        val bytes = ByteArray(samples.size * 2) { i -> (samples[i / 2].toInt() shr (8 * (i % 2))).toByte() }
        // 16-bit signed mono, little-endian as the bytes above.
        val format = AudioFormat(rate, 16, 1, true, false)
        val file = File(dir, "$name.wav")
        // The stream length is counted in frames, one per sample.
        AudioSystem.write(AudioInputStream(bytes.inputStream(), format, samples.size.toLong()), AudioFileFormat.Type.WAVE, file)
        return file
    }

    /** Animation > Scene > Add Scene; without an animation open, the new animation is for the SDK. */
    fun addScene(): CSceneDocument {
        val before = onUi { EditorFixture.appCtrl.currentDoc }
        // With an animation current the item adds the scene at once; otherwise it opens a dialog,
        // pressed with its default button.
        if (before is CSceneDocument) EditorFixture.click("CMD_ADD_SCENE") else EditorFixture.press(EditorFixture.clickItemForDialog("CMD_ADD_SCENE"))
        // A new scene document, not the one current before, must become current.
        EditorFixture.await { EditorFixture.appCtrl.currentDoc.let { it is CSceneDocument && it !== before } }
        return onUi { EditorFixture.appCtrl.currentDoc as CSceneDocument }
    }

    /**
     * File > New, Animation > Add Scene (with the timeline shown when [timeline]) and a model file
     * written to [dir] dropped on the scene: the scene and its model track.
     */
    fun sceneWithModel(dir: File, timeline: Boolean = false): Pair<CSceneDocument, CMvTrack_Live2DModel_Source> {
        EditorFixture.newModel()
        val doc = addScene()
        if (timeline) showTimeline()
        return doc to dropModel(modelFile(dir))
    }

    /** Window > Workspace > Animation: the timeline palette shows. */
    fun showTimeline() = onUi { EditorFixture.appCtrl.mainFrameCtrl.dockManager.changeWorkspace(CWorkspaceId("Animation")) }

    /**
     * Right-clicks the name of [track] in its row of the timeline, as the pointer does (the window
     * sends the press to the component under it), and returns the items of the menu that shows
     * (closed again, as choosing one of them closes it).
     */
    fun trackMenu(track: ICMvTrack_Source): List<JMenuItem> {
        // null while the track has no row in the timeline yet.
        fun name() = (TimelineState.palette.findRowPanel(track) as ATrackRowPanel?)?.nameLabel?.jComponent
        // The name must show with a visible part, or the point below misses it.
        EditorFixture.await { name()?.let { it.isShowing && !it.visibleRect.isEmpty } == true }
        onUi {
            // the part of the name the timeline shows
            val name = name()!!
            val shown = name.visibleRect
            val window = SwingUtilities.getWindowAncestor(name)
            // 5 px into the visible part at half its height, in the window's coordinates.
            val p = SwingUtilities.convertPoint(name, shown.x + 5, shown.y + shown.height / 2, window)
            // Sent to the window, which routes it to the component under the point; the press is
            // marked as a popup trigger.
            window.dispatchEvent(MouseEvent(window, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK, p.x, p.y, 1, true, MouseEvent.BUTTON3))
        }
        EditorFixture.await { EditorFixture.popupMenu() != null }
        // The menu is hidden again and its items returned.
        return onUi { EditorFixture.popupMenu()!!.let { it.isVisible = false; it.subElements.filterIsInstance<JMenuItem>() } }
    }

    /** Takes the scenes of every open animation out of the project, as closing them does. */
    fun closeAnimations() = EditorFixture.appCtrl.let { ctrl ->
        onUi {
            val project = ctrl.currentProject
            // Only scene documents are removed; the other documents stay in the project.
            project.documents.filterIsInstance<CSceneDocument>().forEach { project.remove(it) }
        }
    }

    /** A model file dropped on the scene view: a model track. */
    fun dropModel(file: File): CMvTrack_Live2DModel_Source = onUi {
        TimelineState.saveToFile(file, SwingTaskRunner.ensureContext(null))
        // The first model track in the scene, which is the dropped one only when the scene had
        // none before.
        TimelineState.currentScene().allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>().first()
    }

    /** A sound file dropped on the scene view: a sound track. */
    fun dropSound(file: File): CMvTrack_JavaSoundTrack_Source = onUi {
        TimelineState.exportFileCopy(file, SwingTaskRunner.ensureContext(null))
        TimelineState.currentScene().allTracks.filterIsInstance<CMvTrack_JavaSoundTrack_Source>().first()
    }

    /** [file] dragged from the desktop and dropped on the main window. */
    fun dropFile(file: File) = onUi {
        val frame = EditorFixture.appCtrl.mainFrameCtrl.mainFrame.jFrame
        // Offers only the file-list flavour, holding [file].
        val files = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
            override fun getTransferData(flavor: DataFlavor): Any = listOf(file)
        }
        // A copy drop at (200, 300) on the frame's drop target.
        frame.dropTarget.drop(object : DropTargetDropEvent(frame.dropTarget.dropTargetContext, Point(200, 300), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            override fun isDataFlavorSupported(df: DataFlavor) = files.isDataFlavorSupported(df)
            override fun getTransferable() = files
            override fun acceptDrop(dropAction: Int) {}
        })
    }

    /**
     * A model whose mesh lies 40 px further right at one end of ParamAngleX, exported to [dir] and
     * dropped [count] times on a new scene shown in the timeline: the moc3 tracks and the id of the mesh.
     */
    fun moc3Scene(dir: File, count: Int = 1): Pair<List<CMvTrack_Moc3_Source>, String> {
        val (doc, mesh) = newModelWithKeyedMesh()
        val file = File(dir, "model.moc3")
        onUi {
            // The positions alternate x, y, so even indices are the x values. Every x of keyform 1
            // moves 40 px right.
            mesh.keyforms[1].positions.let { p -> for (i in p.indices step 2) p[i] += 40f }
            ModelBuilder(doc.modelSource).build().write(file)
        }
        addScene()
        showTimeline()
        // Each drop adds one moc3 track.
        repeat(count) { dropFile(file) }
        return onUi { TimelineState.currentScene().allTracks.filterIsInstance<CMvTrack_Moc3_Source>() } to mesh.id.idString
    }

    /**
     * A point controller of ParamAngleX on triangle [triangle] of the mesh [meshId] of [track] as
     * the scene shows it now, as the add tool of the controllers puts one and its parameter table
     * ticks the parameter.
     */
    fun addController(track: CMvTrack_Moc3_Source, meshId: String, triangle: Int = 0): SinglePointParamCtrlMarkerSource = onUi {
        val view = EditorFixture.appCtrl.currentViewContext as CEViewContext_SceneView
        // The instance is updated to the current frame, so the mesh positions are as the scene
        // shows them.
        view.sceneInstance.update(view, TimelineState.currentFrame)
        val instance = view.sceneInstance.getParamCtrlTrackInstance(track.guid)!!
        val entity = instance.getArtMeshEntity(CDrawableId(meshId))!!
        val p = entity.getPositions()
        // Three indices per triangle: triangle 2 takes indices 6 to 8.
        val corners = entity.getIndices().drop(triangle * 3).take(3)
        // The centroid of the triangle's corners. For example, (0,0), (30,0) and (0,30) give
        // (10,10).
        val pos = GVector2(corners.sumOf { p[it * 2].toDouble() }.toFloat() / 3, corners.sumOf { p[it * 2 + 1].toDouble() }.toFloat() / 3)
        // create gives null when the point finds no place on the mesh.
        val point = ArtMeshParamCtrlPoint.create(instance, CDrawableId(meshId), pos)!!
        val marker = SinglePointParamCtrlMarkerSource(track.guid, point, point.getPointName(track))
        marker.controlParamIds.add(CParameterId("ParamAngleX"))
        track.paramCtrlGrpSet.addParamCtrlPoint(point)
        track.paramCtrlGrpSet.addParamCtrlMarker(marker)
        track.getOrAddParamCtrlGrpEffect().addParamCtrlMarkerAttrs(marker)
        // Resets the track sources after the point, marker and attributes are added.
        ParamCtrlTimelineUtils.resetTrackSources(listOf(track))
        marker
    }
}
