package com.telvifen.cubism.process.psd

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.graphics.psd.CPsdDocument
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A PSD opened as a model or into one (drop or File > Open of a .psd). */
class PsdImportTest {

    @TempDir
    lateinit var dir: File

    /** A layer record: [section] 0 plain, 1 open folder, 3 end of folder. */
    private class L(val name: String, val left: Int, val top: Int, val w: Int, val h: Int,
                    val visible: Boolean = true, val section: Int = 0)

    /**
     * An RGB PSD of [width] x [height] with [layers] listed bottom first: 8-bit raw pixel data, or with
     * [rle16] 16-bit samples run-length coded as ImageMagick writes them (each line ends in a no-op -128),
     * and the blocks [tail] after the global mask.
     */
    private fun psd(width: Int, height: Int, layers: List<L>, rle16: Boolean = false, tail: ByteArray = ByteArray(0)): ByteArray {
        val records = ByteArrayOutputStream()
        val pixels = ByteArrayOutputStream()
        DataOutputStream(records).use { r ->
            DataOutputStream(pixels).use { p ->
                for (l in layers) {
                    r.writeInt(l.top); r.writeInt(l.left); r.writeInt(l.top + l.h); r.writeInt(l.left + l.w)
                    r.writeShort(4)
                    for (id in listOf(-1, 0, 1, 2)) {
                        // opaque red
                        val v = if (id == 1 || id == 2) 0 else 255
                        if (rle16) {
                            // a line: one literal packet of the samples, high byte first
                            r.writeShort(id); r.writeInt(2 + l.h * (4 + 2 * l.w))
                            p.writeShort(1); repeat(l.h) { p.writeShort(2 + 2 * l.w) }
                            repeat(l.h) { p.writeByte(2 * l.w - 1); repeat(l.w) { p.writeByte(v); p.writeByte(0) }; p.writeByte(-128) }
                            continue
                        }
                        r.writeShort(id); r.writeInt(2 + l.w * l.h)
                        p.writeShort(0)
                        repeat(l.w * l.h) { p.writeByte(v) }
                    }
                    r.writeBytes("8BIMnorm")
                    r.writeByte(255); r.writeByte(0); r.writeByte(if (l.visible) 0 else 2); r.writeByte(0)
                    val name = l.name.toByteArray(Charsets.US_ASCII)
                    val namePad = (4 - (1 + name.size) % 4) % 4
                    val lsct = if (l.section != 0) 16 else 0
                    r.writeInt(4 + 4 + 1 + name.size + namePad + lsct)
                    r.writeInt(0); r.writeInt(0)
                    r.writeByte(name.size); r.write(name); repeat(namePad) { r.writeByte(0) }
                    if (l.section != 0) { r.writeBytes("8BIMlsct"); r.writeInt(4); r.writeInt(l.section) }
                }
            }
        }
        val layerInfo = 2 + records.size() + pixels.size()
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { o ->
            o.writeBytes("8BPS"); o.writeShort(1); o.write(ByteArray(6)); o.writeShort(3)
            o.writeInt(height); o.writeInt(width); o.writeShort(if (rle16) 16 else 8); o.writeShort(3)
            o.writeInt(0) // colour mode data
            o.writeInt(0) // image resources
            o.writeInt(4 + layerInfo + 4 + tail.size)
            o.writeInt(layerInfo); o.writeShort(layers.size); records.writeTo(o); pixels.writeTo(o)
            o.writeInt(0) // global mask
            o.write(tail)
            // composite
            if (rle16) {
                o.writeShort(1); repeat(3 * height) { o.writeShort(3) }
                repeat(3 * height) { o.write(byteArrayOf((1 - 2 * width).toByte(), 0, -128)) }
            } else {
                o.writeShort(0); o.write(ByteArray(3 * width * height))
            }
        }
        return out.toByteArray()
    }

    @Test
    fun foldersBecomePartsAndVisibleLayersArtMeshesOverTheirBounds() {
        // top to bottom: folder "face" holding "eye", a hidden "sketch", then "bg"
        val file = File(dir, "chara.psd")
        file.writeBytes(psd(8, 6, listOf(
            L("bg", 0, 0, 8, 6),
            L("sketch", 0, 0, 2, 2, visible = false),
            L("</Layer group>", 0, 0, 0, 0, section = 3),
            L("eye", 2, 1, 2, 2),
            L("face", 0, 0, 0, 0, section = 1),
        )))

        val psdImage = CLayeredImage.load(file)
        val source = CEPsdImport_Import.createModelSource(psdImage, file)!!

        assertEquals(listOf(8, 6), listOf(source.canvas.pixelWidth, source.canvas.pixelHeight))
        assertEquals("chara", source.name)
        val face = source.rootPart.children.filterIsInstance<CPartSource>().single()
        assertEquals("face", face.localName)
        val eye = face.children.single() as CArtMeshSource
        assertEquals("eye", eye.localName)
        assertEquals(listOf("bg", "eye"), source.allArtMeshes.map { it.localName }.sorted())
        val bg = source.allArtMeshes.single { it.localName == "bg" }
        assertEquals(source.rootPart, bg.parent)
        // the eye mesh covers the layer's rectangle on the canvas
        val xs = eye.positions.filterIndexed { i, _ -> i % 2 == 0 }
        val ys = eye.positions.filterIndexed { i, _ -> i % 2 == 1 }
        assertEquals(listOf(2f, 4f, 1f, 3f), listOf(xs.min(), xs.max(), ys.min(), ys.max()))
    }

    @Test
    fun aPsdOf16BitRunLengthCodedChannelsOpens() {
        val file = File(dir, "deep.psd")
        file.writeBytes(psd(8, 6, listOf(L("eye", 2, 1, 3, 2)), rle16 = true))

        val layer = CLayeredImage.load(file).rootLayer.children.single() as CLayer
        // the high byte of each 16-bit sample: opaque red
        assertEquals(0xffff0000.toInt(), layer.imageResource!!.image.jBufferedImage.getRGB(2, 1))
    }

    @Test
    fun aPatternBlockOfAnIndexedImageIsWrittenBackAsItWasRead() {
        val patt = ByteArrayOutputStream()
        DataOutputStream(patt).use { o ->
            o.writeBytes("8BIMPatt"); o.writeInt(16 + 4 + 768)
            // version, channels, indexed colour mode, depth; an empty name and caption, each padded to 2 bytes
            o.writeInt(1); o.writeInt(1); o.writeInt(2); o.writeInt(8); o.writeInt(0)
            repeat(768) { o.writeByte(it) } // the palette
        }
        val document = CPsdDocument.parse(psd(8, 6, listOf(L("bg", 0, 0, 8, 6)), tail = patt.toByteArray()), false, false)

        assertArrayEquals(patt.toByteArray(), document.layerMaskInfo.additionalInfos.single().toBytes())
    }

    @Test
    fun aFileThatIsNoPsdIsRefused() {
        val file = File(dir, "fake.psd").apply { writeBytes("8BPX not a psd".toByteArray()) }
        assertThrows(IOException::class.java) { CLayeredImage.load(file) }
    }

    private fun hasList(d: JDialog) = onUi { EditorFixture.find<JList<*>>(d.contentPane).isNotEmpty() }

    /** Picks the entry [index] in the list of the choice dialog [d] and presses OK. */
    private fun choose(d: JDialog, index: Int) {
        onUi { EditorFixture.find<JList<*>>(d.contentPane).single().selectedIndex = index }
        EditorFixture.press(d)
    }

    @Test
    fun aPsdOpenedWithAModelOpenIsImportedIntoItAsOneUndoableStep() {
        val doc = EditorFixture.newModel()
        // the entries: "new model", then the open models in their order
        val entry = 1 + onUi { EditorFixture.appCtrl.completePack.allModelDocs.indexOf(doc) }
        val file = File(dir, "extra.psd")
        file.writeBytes(psd(8, 6, listOf(L("arm", 1, 1, 3, 2), L("leg", 4, 2, 2, 3))))

        // File > Open (or a drop) of a .psd while models are open: which model, then how
        SwingUtilities.invokeLater { EditorFixture.appCtrl.command_open(file) }
        val which = EditorFixture.awaitDialog { hasList(it) }
        choose(which, entry)
        val how = EditorFixture.awaitDialog { it !== which && hasList(it) }
        // "set as material": the PSD's layers become art meshes of the model
        choose(how, 0)
        EditorFixture.await { doc.modelSource.allArtMeshes.size >= 2 }
        onUi { }

        assertEquals(listOf("arm", "leg"), doc.modelSource.allArtMeshes.map { it.localName }.sorted())
        assertEquals(1, doc.modelSource.textureManager.rawImages.size)
        EditorFixture.command("CMD_UNDO")
        assertEquals(0, doc.modelSource.allArtMeshes.size)
        assertEquals(0, doc.modelSource.textureManager.rawImages.size)

        // dropped on the model's view: Add Scene first (its scene view takes dropped files), then the same questions
        SwingUtilities.invokeLater { AnimationTestSupport.dropFile(file) }
        EditorFixture.press(EditorFixture.awaitDialog()) // the target version of the new animation
        choose(EditorFixture.awaitDialog { hasList(it) }, entry)
        choose(EditorFixture.awaitDialog { hasList(it) }, 0)
        EditorFixture.await { doc.modelSource.allArtMeshes.size >= 2 }
    }
}
