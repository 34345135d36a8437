package jp.telvifen.cubism

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import jp.lanlanex.ui.button.TextButton
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The 2.x start dialog's start: the dialog shows, and its Start button starts the 2.x editor without a model. */
class StartDialogLauncherTest {

    @Test
    fun theStartShowsTheDialogAndStartOpensTheEditor() {
        // the data folder of the test run
        EditorFixture.appCtrl
        StartDialogLauncher.main(arrayOf())
        // The start dialog is the one with TextButtons in it.
        val dialog = EditorFixture.awaitDialog { find<TextButton>(it).isNotEmpty() }
        // The first TextButton is the Start button.
        onUi { find<TextButton>(dialog).first().doClick() }

        EditorFixture.await { MainMenu.mainFrame?.isShowing == true }
        // Started without a model, so the editor has none.
        assertNull(onUi { MainMenu.context.editor.model })
        onUi { MainMenu.mainFrame.dispose() }
    }
}
