/*
 * Builds a moc3 scene with two tracks, gives the first a titled bookmark "Face" on ParamAngleX and
 * selects that track. It then runs the Animation > Track items by command id through
 * `EditorFixture`, confirming or closing each dialog they open. The steps depend on their order:
 * the copy reaches the second track, the labels are removed from the first, and a second copy
 * shows only a message. Finally the bookmark window of an attribute selected on the second track
 * is opened and closed. Deprecation warnings are suppressed for the whole class.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Moc3_Source
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.CustomListKeyAdapter
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineSelection
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Animation > Track > the bookmark label items, on the tracks and attributes selected in the timeline. */
@Suppress("DEPRECATION")
class BookmarkMenuActionsTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun labelsOfTheSelectedTrackAreCopiedAndRemovedAndItsAttributeShownAsABookmark() {
        // `count = 2` yields two tracks; the second value of the pair is not needed.
        val (tracks, _) = AnimationTestSupport.moc3Scene(dir, count = 2)
        val (first, second) = tracks
        fun titles(track: CMvTrack_Moc3_Source) = onUi { track.bookMarkLabelSet.labels.map { it.title } }
        onUi {
            // Runs on the UI thread: the bookmark's key object is added to the first track's scene
            // handler, and then that track alone is selected.
            first.sceneSource.handler.addKeyObject(CustomListKeyAdapter.createTitled("Face", listOf(CParameterId("ParamAngleX")), first).keyObject)
            TimelineSelection.select(first)
        }

        EditorFixture.clickItemForDialog("CMD_COPY_PARAMETER_BOOKMARK_LABEL").let { EditorFixture.yes(it); EditorFixture.awaitClosed(it) }
        // Only after the dialog is confirmed and closed does the second track hold the copied
        // title.
        assertEquals(listOf("Face"), titles(second))

        EditorFixture.clickItemForDialog("CMD_SHOW_LABEL_COPY_DIALOG").let { onUi { it.dispose() } }

        EditorFixture.click("CMD_REMOVE_LABELS_ON_SELECTED_TRACKS")
        assertEquals(emptyList<String>(), titles(first))
        // a track without labels has none to copy
        EditorFixture.clickItemForDialog("CMD_COPY_PARAMETER_BOOKMARK_LABEL").let { assertTrue(EditorFixture.isMessage(it)); EditorFixture.pressOk(it) }
        // The second track keeps its copy: removing the first track's labels and the refused copy
        // left it as it was.
        assertEquals(listOf("Face"), titles(second))

        // Selects the one attribute of the second track's key parameter; `!!` and `single` fail
        // the test if there is none or more than one.
        onUi { TimelineUtils.selectParameter(second.guid, second.getKeyParam()!!.attrList.single().guid) }
        val window = EditorFixture.clickItemForDialog("CMD_SHOW_PARAMETER_BOOKMARK_OF_SELECTED_ATTRIBUTES")
        // The window is titled with the name of the track whose attribute is selected.
        assertEquals(second.name, window.title)
        onUi { window.dispose() }
        // Closes the animation, so a later test does not find its tracks.
        AnimationTestSupport.closeAnimations()
    }
}
