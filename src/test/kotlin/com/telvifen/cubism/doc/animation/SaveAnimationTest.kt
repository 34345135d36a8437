package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** File > Save As and Save of an animation, and File > Open of the file written. */
class SaveAnimationTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun savedAnimationOpensWithItsScenesTracksAndKeys() {
        val (doc, track) = AnimationTestSupport.sceneWithModel(dir)
        AnimationTestSupport.addScene()
        val angle = track.keyParamEffect!!.attrList.first { it.id.idString == "Param__ParamAngleX" } as CMvAttrF
        // The first key, frame 10 at 25, is in place before Save As.
        onUi { (angle.valueData as CMutableSequence).setDoubleValueAuto(10, 25.0) }
        onUi { doc.updateLastModifiedTime() }

        val file = File(dir, "walk.can3")
        // without a licence File > Save As and Save are off: what they run past the gate
        assertFalse(EditorFixture.reachable("CMD_SAVE_AS"))
        assertFalse(EditorFixture.reachable("CMD_SAVE"))
        // The command is started later because the file chooser is answered from this thread.
        EditorFixture.commandLater("CMD_SAVE_AS")
        answer { choose(it, file) }
        EditorFixture.await { doc.animationContent.file == file }
        assertFalse(doc.isModified)

        // This key, frame 20 at -5, is added only after Save As, so reading it back shows that
        // Save wrote to the same file.
        onUi { (angle.valueData as CMutableSequence).setDoubleValueAuto(20, -5.0) }
        EditorFixture.command("CMD_SAVE")

        EditorFixture.clickChoosing("CMD_OPEN", file)
        // doc also has this file, so the wait is for a different document with it.
        EditorFixture.await { (EditorFixture.appCtrl.currentDoc as? CSceneDocument)?.let { it !== doc && it.animationContent.file == file } == true }
        val opened = onUi { EditorFixture.appCtrl.currentDoc as CSceneDocument }
        // Opening builds a new animation and does not reuse the one still open.
        assertNotSame(doc.animation, opened.animation)
        assertEquals(listOf("Scene1", "Scene2"), opened.animation.scenes.map { it.sceneName })
        val model = opened.animation.scenes[0].allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>().single()
        assertEquals(File(dir, "model.cmo3"), model.resourceRef.srcFile)
        val read = model.keyParamEffect!!.attrList.first { it.id.idString == "Param__ParamAngleX" } as CMvAttrF
        assertEquals(listOf(10, 20), read.keyFrames.toList())
        assertEquals(25.0, onUi { read.getDoubleValue(10) })
        assertEquals(-5.0, onUi { read.getDoubleValue(20) })
        assertTrue(onUi { EditorFixture.appCtrl.currentProject.children }.contains(opened.animationContent))
    }
}
