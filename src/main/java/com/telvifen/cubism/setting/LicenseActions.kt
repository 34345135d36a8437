package com.telvifen.cubism.setting

import app.text.Messages
import com.telvifen.cubism.CECubismEditorApp
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.license.ActivationResult
import com.telvifen.license.LicenseResult
import com.telvifen.util.UUOption

/**
 * ライセンスメニュー: registering a licence key on this computer, revoking the licence in use and
 * checking the licence again, each through the editor's licence products; the licence found
 * afterwards is applied to the menus and the title as the start applies it.
 */
object LicenseActions {

    /**
     * Asks for a licence key and activates it for the product whose key it is; an active licence
     * is then applied. A refused key is shown, and the licence state stays as it was.
     */
    fun register(pack: CECompletePack) {
        // Cancelling (null) stops here. A blank entry becomes "" after trim and still goes on to
        // the product search.
        val key = UUOption.promptText(Messages.identity("Licence key"))?.trim() ?: return
        // The first product whose key format accepts the key wins, so the order of licenseProducts
        // decides.
        val product = CECubismEditorApp.licenseProducts().firstOrNull { it.isKeyFormatValid(key) }
        // When no product accepts the key, NO_KEY_MATCH is the result.
        val result = product?.activate(key) ?: LicenseResult.NO_KEY_MATCH.toActivationResult()
        if (result.isFailure) {
            showRefusal(result)
            return
        }
        CECubismEditorApp.applyLicense(product, pack)
    }

    /** Asks, then revokes the licence in use on this computer and applies what is left. */
    fun revoke(pack: CECompletePack) {
        if (!UUOption.confirmYesCancelOnFrame(Messages.identity("Revoke the licence of this computer?"))) return
        val product = CECubismEditorApp.checkLicense()
        // Nothing is revoked when no licence is found or the one found cannot be revoked.
        if (product == null || !product.canRevoke()) {
            UUOption.showError(Messages.identity("No licence of this computer can be revoked."))
            return
        }
        val result = product.revoke()
        // Runs even when the revocation fails, so the menus show the licence state before any
        // refusal appears.
        updateOnline(pack)
        if (result.isFailure) showRefusal(result)
    }

    /** Checks the licences of this computer again (with the licence server) and applies the one found. */
    fun updateOnline(pack: CECompletePack) {
        // checkLicense may return null, and that null is passed to applyLicense as it is.
        CECubismEditorApp.applyLicense(CECubismEditorApp.checkLicense(), pack)
    }

    private fun showRefusal(result: ActivationResult) {
        // The error code is only added when present, e.g. " [42]".
        val code = result.errorCode?.let { " [$it]" } ?: ""
        UUOption.showError(Messages.identity("The licence was refused: ") + result.status.name + code)
    }
}
