package com.telvifen.cubism.process.newimage

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JMenuItem

/** An image file opened (File > Open) taken in as a new art mesh that shows it, through the new image dialog. */
class ImageImportTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun anImageBecomesATexturedArtMeshThatUndoRemoves() {
        val doc = EditorFixture.newModel()
        val file = File(dir, "badge.png")
        // One opaque white pixel (-1 is all ARGB bits set); the other pixels stay zero.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB).apply { setRGB(3, 4, -1) }, "png", file)

        // File > Open, the image chosen
        EditorFixture.clickChoosing("CMD_OPEN", file)
        EditorFixture.press(EditorFixture.awaitDialog { it is NewImageDialog })
        // Drains the event queue so the import has finished before the model is read.
        onUi { }

        val mesh = doc.modelSource.allArtMeshes.single()
        // The mesh takes the file name without its extension.
        assertEquals("badge", mesh.localName)
        assertEquals(listOf("badge"), doc.modelSource.textureManager.rawImages.map { it.image.name })
        val image = doc.modelSource.textureManager.modelImageGroups.flatMap { it.modelImages }.single()
        assertEquals(image, mesh.textureInputExtension!!.modelImageInput!!.modelImageOrNull)

        EditorFixture.command("CMD_UNDO")
        assertEquals(0, doc.modelSource.allArtMeshes.size)
        assertEquals(0, doc.modelSource.textureManager.rawImages.size)

        // a file of no kind the editor opens changes nothing and is not put on the recent list
        val other = File(dir, "notes.txt").also { it.writeText("-") }
        EditorFixture.clickChoosing("CMD_OPEN", other)
        onUi { }
        val recent = onUi { EditorFixture.appCtrl.mainFrameCtrl.viewCtrl.menuFileRecentFiles().jMenu.menuComponents.filterIsInstance<JMenuItem>() }
        // Only these two names are kept, since the recent list can hold other entries. The PNG is
        // listed and the text file is not.
        assertEquals(listOf(file.name), recent.map { it.text }.filter { it == file.name || it == other.name })
        assertEquals(0, doc.modelSource.allArtMeshes.size)
    }
}
