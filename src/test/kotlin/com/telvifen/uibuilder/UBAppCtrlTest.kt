package com.telvifen.uibuilder

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import org.junit.jupiter.api.Test
import java.awt.Frame

/** The UI Builder's start: its main window opens. */
class UBAppCtrlTest {

    @Test
    fun theStartOpensTheBuilderWindow() {
        // the data folder of the test run
        EditorFixture.appCtrl
        UBAppCtrl.main(arrayOf())
        EditorFixture.await { Frame.getFrames().any { it.isShowing && it.title == "UI Builder" } }
        onUi { Frame.getFrames().filter { it.title == "UI Builder" }.forEach { it.dispose() } }
    }
}
