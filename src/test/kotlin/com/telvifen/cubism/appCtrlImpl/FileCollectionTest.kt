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
        assertFalse(EditorFixture.reachable("CMD_FILE_COLLECTION"))

        val folder = File(dir, "collected").apply { mkdirs() }
        EditorFixture.commandChoosing("CMD_FILE_COLLECTION", folder)
        assertEquals(setOf("model.cmo3", "voice.wav"), folder.list()!!.toSet())
        assertEquals(File(dir, "voice.wav").length(), File(folder, "voice.wav").length())
        AnimationTestSupport.closeAnimations()
    }
}
