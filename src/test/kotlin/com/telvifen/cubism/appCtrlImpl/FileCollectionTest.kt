package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** File > File collection: the files the open animation links, copied into a folder (behind the licence). */
class FileCollectionTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun theLinkedModelAndSoundAreCopiedIntoTheChosenFolder() {
        AnimationTestSupport.sceneWithModel(dir)
        AnimationTestSupport.dropSound(AnimationTestSupport.soundFile(dir))
        // The item can't be reached from the menu here, so it is run by its command with the
        // folder chosen in the file dialog.
        assertFalse(EditorFixture.reachable("CMD_FILE_COLLECTION"))

        // a file of the same name in the folder is kept; the copy gets another name
        val folder = File(dir, "collected").apply { mkdirs() }
        File(folder, "voice.wav").writeText("mine")
        EditorFixture.commandChoosing("CMD_FILE_COLLECTION", folder)
        // The model is copied, and the sound lands as voice_1.wav beside the existing voice.wav.
        assertEquals(setOf("model.cmo3", "voice.wav", "voice_1.wav"), folder.list()!!.toSet())
        assertEquals("mine", File(folder, "voice.wav").readText())
        // Same length as the linked sound: the copy holds the sound, not the folder's own file.
        assertEquals(File(dir, "voice.wav").length(), File(folder, "voice_1.wav").length())
        // Closed so later tests start without the animation.
        AnimationTestSupport.closeAnimations()
    }
}
