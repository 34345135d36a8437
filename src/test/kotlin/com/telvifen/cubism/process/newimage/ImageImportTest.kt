package com.telvifen.cubism.process.newimage

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

/** An image file taken in as a new art mesh that shows it, through the new image dialog. */
class ImageImportTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun anImageBecomesATexturedArtMeshThatUndoRemoves() {
        val doc = EditorFixture.newModel()
        val file = File(dir, "badge.png")
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB).apply { setRGB(3, 4, -1) }, "png", file)

        SwingUtilities.invokeLater { ImageImporter.importImage(EditorFixture.appCtrl, file) }
        EditorFixture.press(EditorFixture.awaitDialog { it is NewImageDialog })
        onUi { }

        val mesh = doc.modelSource.allArtMeshes.single()
        assertEquals("badge", mesh.localName)
        assertEquals(listOf("badge"), doc.modelSource.textureManager.rawImages.map { it.image.name })
        val image = doc.modelSource.textureManager.modelImageGroups.flatMap { it.modelImages }.single()
        assertEquals(image, mesh.textureInputExtension!!.modelImageInput!!.modelImageOrNull)

        EditorFixture.command("CMD_UNDO")
        assertEquals(0, doc.modelSource.allArtMeshes.size)
        assertEquals(0, doc.modelSource.textureManager.rawImages.size)
    }
}
