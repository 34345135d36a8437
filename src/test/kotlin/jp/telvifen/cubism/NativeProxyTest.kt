package jp.telvifen.cubism

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import jp.lanlanex.util.PropertyStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * Network proxy settings: the proxy dialog filled as a user does keeps its values; here (not
 * Windows, no native library) applying them skips the native step without asking anything.
 */
class NativeProxyTest {

    private fun configure(): JDialog {
        EditorFixture.appCtrl
        // The dialog is modal and would block the caller, so it is opened from a later event.
        SwingUtilities.invokeLater { NativeProxy.configureProxy() }
        return EditorFixture.awaitDialog { it.title == "Proxy" }
    }

    /**
     * A JPasswordField is also a JTextField, so it is excluded; host, port and user remain in that
     * order.
     */
    private fun fields(dialog: JDialog) = EditorFixture.find<JTextField>(dialog).filter { it !is JPasswordField }

    private fun stored(key: String) = PropertyStore.get("jp.telvifen.cubism.NativeProxy", key, null)

    @Test
    fun theProxySettingsAreKeptAndShownAgain() {
        val dialog = configure()
        onUi {
            // The check box turns the proxy on, which is stored as puse = true.
            EditorFixture.find<JCheckBox>(dialog).single().doClick()
            val (host, port, user) = fields(dialog)
            host.text = "proxy.local"
            port.text = "8080"
            user.text = "taro"
            EditorFixture.find<JPasswordField>(dialog).single().text = "pw"
        }
        EditorFixture.pressOk(dialog)
        // The empty block waits until the OK press has stored the values.
        onUi { }
        assertEquals(listOf(true, "proxy.local", "8080", "taro"), listOf("puse", "ph", "pp", "pu").map(::stored))

        // applied without the native library: nothing is asked (the password is held)
        onUi { NativeProxy.applyStoredProxy() }
        // No dialog opens, neither for the password nor for any other question.
        assertEquals(emptyList<JDialog>(), EditorFixture.openDialogs())

        val again = configure()
        assertEquals(listOf("proxy.local", "8080", "taro"), onUi { fields(again).map { it.text } })
        // The password is shown again without being typed a second time.
        assertEquals("pw", onUi { String(EditorFixture.find<JPasswordField>(again).single().password) })
        EditorFixture.pressCancel(again)
    }
}
