package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.setting.AppSetting
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** File > Save As and Save of an animation file: all its scenes go to the file chosen. */
class SaveAnimationFileTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun saveAsKeepsAnExistingFileWhenRenamingIsOnAndSaveWritesTheScenes() {
        appCtrl
        // The property is read here only for what its getter does; the value is not used.
        val original = File(dir, "walk.can3")
        CAnimation("walk").apply {
            addScene(CSceneSource(this, "intro"), -1)
            addScene(CSceneSource(this, "loop"), -1)
            saveAnimation(original, false)
        }
        onUi { appCtrl.command_open(original) }
        val scene = onUi { appCtrl.currentDoc } as CSceneDocument
        val content = scene.fileContent as CAnimationFileContent
        assertEquals(original, content.file)

        // The setting is kept so the finally block can restore it for the tests that follow.
        val rename = AppSetting.file.renameWithParentheses
        try {
            AppSetting.file.renameWithParentheses = true
            // This marks the scene as changed, so the isModified checks after each save show that
            // the save cleared it.
            onUi { scene.updateLastModifiedTime() }
            // without a licence File > Save As and Save are off: what they run past the gate
            assertFalse(EditorFixture.reachable("CMD_SAVE_AS"))
            assertFalse(EditorFixture.reachable("CMD_SAVE"))
            // The command is started later because this thread must wait for the file chooser it
            // opens.
            EditorFixture.commandLater("CMD_SAVE_AS")
            val chooser = EditorFixture.awaitDialog()
            // The file is written before it is chosen, so the name is already taken when Save As
            // runs.
            EditorFixture.choose(chooser, File(dir, "other.can3").also { it.writeText("not mine") })
            EditorFixture.awaitClosed(chooser)
        } finally {
            AppSetting.file.renameWithParentheses = rename
        }
        // the file of that name is kept; the animation goes beside it with a number
        val saved = File(dir, "other(1).can3")
        assertEquals("not mine", File(dir, "other.can3").readText())
        assertEquals(saved, content.file)
        assertFalse(content.isModified)
        assertEquals(listOf("intro", "loop"), CAnimation.load(saved, false, null).scenes.map { it.sceneName })

        // Save writes over the animation's own file
        onUi { scene.updateLastModifiedTime() }
        // The file is deleted first, so the isFile check afterwards shows that Save wrote it
        // again.
        saved.delete()
        EditorFixture.command("CMD_SAVE")
        assertTrue(saved.isFile)
        assertFalse(content.isModified)
    }
}
