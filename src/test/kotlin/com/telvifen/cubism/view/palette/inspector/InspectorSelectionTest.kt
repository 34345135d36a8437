package com.telvifen.cubism.view.palette.inspector

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.newModelWithMesh
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The inspector shows the objects selected in the model of the current view. */
class InspectorSelectionTest {

    @Test
    fun anotherModelMadeCurrentTakesItsOwnSelectionToTheInspector() {
        val (_, mesh) = newModelWithMesh()
        EditorFixture.command("CMD_SELECT_ALL")
        val inspector = onUi { appCtrl.completePack.selectionForInspector }
        assertEquals(listOf<Any>(mesh), onUi { inspector.selectedObjects.toList() })

        EditorFixture.newModel()
        onUi { inspector.refresh() } // as a changed setting refreshes it
        assertEquals(emptyList<Any>(), onUi { inspector.selectedObjects.toList() })
    }
}
