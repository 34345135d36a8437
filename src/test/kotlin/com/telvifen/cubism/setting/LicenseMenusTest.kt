package com.telvifen.cubism.setting

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.license.LicenseConfig
import com.telvifen.license.LicenseManager2
import com.telvifen.license.LicenseResult
import com.telvifen.license.ProductType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import javax.swing.JOptionPane
import javax.swing.JTextField

/**
 * The licence stays in force: the editor starts unlicensed with the restricted menus, and neither
 * activating a key, revoking nor the online check gets a licence past the licence library.
 */
class LicenseMenusTest {

    @Test
    fun theEditorRunsUnlicensedAndNoKeyPassesTheCheck() {
        val view = EditorFixture.appCtrl.mainFrameCtrl.viewCtrl
        onUi {
            assertTrue(view.menuItemRegisterLicense.isEnabled)
            assertFalse(view.menuItemRevokeLicense.isEnabled)
            assertFalse(view.menuItemUpdateOnlineLicense.isEnabled)
            assertFalse(view.menuItemFileSave.isEnabled)
            assertFalse(LicenseManager.isFullFeatureAvailable)
        }

        // Built directly so activate, revoke and status are exercised apart from the menus.
        val product = LicenseManager2(ProductType.BUSINESS_OR_INDIE, false, false, "CECC|CHCC", "business_or_indie",
            File(LicenseConfig.CUBISM_LICENSE_DIR).name, true, true)
        // a key of another product is refused before the licence library is asked
        assertEquals(LicenseResult.NO_KEY_MATCH, product.activate("CUCC-1234-5678-9012-3456").status)
        // a key of the product's form is refused by the licence library, and no licence file is written
        val activated = product.activate("CECC-1234-5678-9012-3456")
        // The refusal comes from the licence library, not the key form check.
        assertTrue(activated.isFailure)
        assertTrue(activated.hasRlmException)
        // A failed activation writes no licence file.
        assertFalse(File(product.storageDirectory, "business_or_indie" + LicenseConfig.LICENSE_FILE_EXTENSION).exists())
        assertTrue(product.revoke().isFailure)
        assertFalse(product.refreshStatus().isActive)
        assertFalse(product.isActivated())
        onUi { assertFalse(LicenseManager.isFullFeatureAvailable) }
    }

    @Test
    fun aKeyTypedIntoHelpRegisterIsRefusedAndRevokingAsksFirst() {
        // Help > Register licence: the key typed is refused by the licence library
        val prompt = EditorFixture.clickItemForDialog("CMD_REGISTER_LICENSE")
        EditorFixture.type(EditorFixture.find<JTextField>(prompt).single(), "CECC-1234-5678-9012-3456")
        EditorFixture.pressOk(prompt)
        // Holds the text of each message dialog answered below.
        var refusal = ""
        EditorFixture.answer { refusal = EditorFixture.find<JOptionPane>(it).single().message.toString(); EditorFixture.pressOk(it) }
        // The message carries the library's status and code.
        assertEquals("The licence was refused: FAILED_SERVER_CONNECTION [-1008]", refusal)
        onUi {
            assertEquals(ProductType.UNKNOWN, LicenseManager.getStatus())
            assertFalse(LicenseManager.isFullFeatureAvailable)
        }

        // revoking and the online check are off without a licence; past the gate, revoking asks
        // first and finds no licence to revoke
        assertFalse(EditorFixture.reachable("CMD_REVOKE_LICENSE"))
        assertFalse(EditorFixture.reachable("CMD_UPDATE_ONLINE_LICENSE"))
        // The command runs past the disabled menu item: a yes/no confirmation comes first, then
        // the message.
        EditorFixture.commandLater("CMD_REVOKE_LICENSE")
        EditorFixture.answer { EditorFixture.yes(it) }
        EditorFixture.answer { refusal = EditorFixture.find<JOptionPane>(it).single().message.toString(); EditorFixture.pressOk(it) }
        assertEquals("No licence of this computer can be revoked.", refusal)
    }
}
