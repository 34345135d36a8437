package jp.telvifen.cubism.upload

import com.telvifen.cubism.EditorFixture
import jp.telvifen.cubism.net.session.base.LoopbackMemberSite
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Uploading a model to a member site on loopback: the form and files it receives, and a site error told to the user. */
class ModelUploadTest {

    /** The parts received, by name: each part's file name (for a file) or text. */
    private val parts = ArrayList<Pair<String, String>>()
    private var status = 200
    private val site = LoopbackMemberSite("/member/upload/upload.cgi") { exchange ->
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        for (part in String(exchange.requestBody.readBytes(), Charsets.UTF_8).split("--$boundary").drop(1).dropLast(1)) {
            val head = part.substringBefore("\r\n\r\n")
            val name = head.substringAfter("name=\"").substringBefore('"')
            parts += name to (if ("filename=\"" in head) head.substringAfter("filename=\"").substringBefore('"') else part.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
        }
        EditorFixture.reply(exchange, "OK", status)
    }

    private val dir = Files.createTempDirectory(File("target").toPath(), "upload").toFile()

    private fun file(name: String) = File(dir, name).apply { writeText(name) }

    private fun upload(): CompletableFuture<ModelUploader.ModelUploadResult?> = CompletableFuture.supplyAsync {
        ModelUploader.upload("s3cr3t", "My model", "A test model", "character", "cat, blue  hair",
            file("model.moc"), file("model.mtn"), file("thumb.png"), null)
    }

    @BeforeEach
    fun startSite() = site.start()

    @AfterEach
    fun stopSite() {
        site.stop()
        dir.deleteRecursively()
    }

    @Test
    fun theModelItsFilesAndItsDescriptionReachTheSite() {
        assertNotNull(upload().get(10, TimeUnit.SECONDS))
        assertEquals(
            listOf(
                "model" to "model.moc", "anime" to "model.mtn", "thumb" to "thumb.png",
                "act" to "model", "type" to "model", "login_session" to "s3cr3t", "name" to "My model",
                "desc" to "A test model", "category" to "character", "tags" to "cat", "tags" to "blue", "tags" to "hair"
            ),
            parts
        )
    }

    @Test
    fun aSiteErrorIsToldToTheUser() {
        status = 500
        val result = upload()
        EditorFixture.pressOk(EditorFixture.awaitDialog(filter = EditorFixture::isMessage))
        assertNull(result.get(10, TimeUnit.SECONDS))
    }
}
