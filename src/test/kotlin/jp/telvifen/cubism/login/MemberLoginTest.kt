/*
 * Runs the member login against a loopback site that records each posted form and answers with two
 * cookies and a reply text the test chooses. LoginChecker.checkLogin runs on the UI thread through
 * invokeLater, and its result is passed back in a CompletableFuture, so the test thread can fill
 * in the prompt and press its buttons while the check waits. After each test the site is stopped
 * and a user preferences node is removed.
 */
package jp.telvifen.cubism.login

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import jp.telvifen.cubism.net.session.base.LoopbackMemberSite
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.URLDecoder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import javax.swing.JDialog
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.SwingUtilities

/** Member login: the prompt filled as a user does, sent to a member site on loopback, the session kept. */
class MemberLoginTest {

    /**
     * One map per request, its fields URL-decoded, so a test can count submissions and read each
     * field.
     */
    private val forms = ArrayList<Map<String, String>>()
    /**
     * The body of every reply; the refused case sets it to NG before logging in.
     */
    private var answer = "OK"
    private val site = LoopbackMemberSite("/member/common/login.cgi") { exchange ->
        forms += String(exchange.requestBody.readBytes()).split('&')
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        exchange.responseHeaders.add("Set-Cookie", "login_session=s3cr3t; expires=Fri, 31-Dec-2100 23:59:59 GMT; path=/")
        // This value is percent-encoded; the first test expects LoginStore.userName to hold it
        // decoded.
        exchange.responseHeaders.add("Set-Cookie", "user_name=Taro%20Yamada; path=/")
        EditorFixture.reply(exchange, answer)
    }

    @BeforeEach
    fun startSite() = site.start()

    @AfterEach
    fun stopSite() {
        site.stop()
        Preferences.userRoot().node("cybernoids/live2d/ld").removeNode()
    }

    private fun checkLogin(): CompletableFuture<Boolean> {
        val result = CompletableFuture<Boolean>()
        // invokeLater returns at once, so the caller is not blocked while the prompt is open.
        SwingUtilities.invokeLater { result.complete(LoginChecker(LoginStore()).checkLogin()) }
        return result
    }

    /**
     * The prompt is told apart from other dialogs by its password field.
     */
    private fun awaitPrompt(): JDialog = EditorFixture.awaitDialog { EditorFixture.find<JPasswordField>(it).isNotEmpty() }

    /** The login as a user does it: the prompt filled and sent, the message of its outcome closed. */
    private fun logIn(mail: String, password: String): CompletableFuture<Boolean> {
        val login = checkLogin()
        val prompt = awaitPrompt()
        onUi {
            // JPasswordField is a subclass of JTextField, so it is excluded here to reach the mail
            // field.
            EditorFixture.find<JTextField>(prompt).first { it !is JPasswordField }.text = mail
            EditorFixture.find<JPasswordField>(prompt).single().text = password
        }
        EditorFixture.pressOk(prompt)
        // A message dialog follows the sent prompt in both tests and is closed here.
        EditorFixture.pressOk(EditorFixture.awaitDialog(filter = EditorFixture::isMessage))
        return login
    }

    @Test
    fun theUserLogsInAndTheSessionIsKept() {
        val login = logIn("taro@example.com", "pass word")
        assertTrue(login.get(10, TimeUnit.SECONDS))

        // The space in the password arrives intact after form decoding.
        assertEquals(mapOf("act" to "login", "username" to "taro@example.com", "password" to "pass word"), forms.single())
        val store = LoginStore()
        assertEquals("s3cr3t", store.sessionId)
        assertEquals("Taro Yamada", store.userName)
        assertEquals("taro@example.com", store.mailAddress)
        assertTrue(store.isValid)
    }

    @Test
    fun aRefusedLoginIsToldAndAskedAgainUntilTheUserCancels() {
        // The site still sets its cookies with this reply, yet no session may be stored.
        answer = "NG"
        val login = logIn("taro@example.com", "wrong")
        // asked again
        EditorFixture.pressCancel(awaitPrompt())
        // One refusal and then a cancel give false, with exactly one form posted and an empty
        // session id.
        assertFalse(login.get(10, TimeUnit.SECONDS))
        assertEquals(1, forms.size)
        assertEquals("", LoginStore().sessionId)
    }
}
