package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** At start, the settings of an earlier version's data folder are taken over once. */
class ModelFileMigratorTest {

    @TempDir
    lateinit var dir: File

    private fun write(root: File, path: String, text: String) =
        File(root, path).apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun settingsAreCopiedOnceWithTheirNewNames() {
        val old = File(dir, "Cubism5.2_Editor")
        val new = File(dir, "Cubism5.3_Editor")
        write(old, "settings/shortcut30.xml", "keys")
        write(old, "settings/dialog_setting/bounds.txt", "window")
        write(old, "settings/Locale.Editor.txt", "ja")
        write(old, "library/brush.png", "brush")
        write(old, "logs/log_editor.txt", "log")

        ModelFileMigrator.migrate(old.path, new.path)

        assertEquals("keys", File(new, "settings/shortcut40.xml").readText())
        assertFalse(File(new, "settings/shortcut30.xml").exists())
        assertEquals("brush", File(new, "library/brush.png").readText())
        // window places, the language and other folders stay behind
        assertFalse(File(new, "settings/dialog_setting").exists())
        assertFalse(File(new, "settings/Locale.Editor.txt").exists())
        assertFalse(File(new, "logs").exists())

        // once taken over, the new folder's settings are not replaced again
        File(new, "settings/shortcut40.xml").writeText("mine")
        write(old, "library/other.png", "other")
        ModelFileMigrator.migrate(old.path, new.path)
        assertEquals("mine", File(new, "settings/shortcut40.xml").readText())
        assertFalse(File(new, "library/other.png").exists())
    }
}
