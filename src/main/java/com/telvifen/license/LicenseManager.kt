/*
 * Owns one RLM handle, opened in the constructor and released by close, and uses it to activate,
 * revoke and check one product's license, stored as a single file in the given directory.
 * Activation validates the key, refuses if the file already exists, activates against
 * LicenseConfig.ACTIVATION_URL and stores the result through LicenseFileStore.factory. Revocation
 * deletes that file. Most failures are returned as ActivationResult or LicenseStatus values,
 * except where checkNotNull meets a closed handle.
 */
package com.telvifen.license

import com.telvifen.util.DebugUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger
import com.reprisesoftware.rlm.RlmActHandle
import com.reprisesoftware.rlm.RlmActInfo
import com.reprisesoftware.rlm.RlmAvailableProduct
import com.reprisesoftware.rlm.RlmException
import com.reprisesoftware.rlm.RlmHandle
import com.reprisesoftware.rlm.RlmLicense
import java.io.Closeable

open class LicenseManager(
        licenseFileDir: String,
        private val applicationPath: String,
        private val productName: String,
        private val productVersion: String,
) : Closeable {

    private val licenseDirectory: String
    private val licenseFilePath: String
    private var rlmHandle: RlmHandle? = null

    init {
        require(licenseFileDir.isNotBlank()) { "licenseFileDir is empty." }
        require(productName.isNotBlank()) { "productName is empty." }
        require(productVersion.isNotBlank()) { "productVersion is empty." }

        // Adds a slash only when it is missing, so "/opt/lic" and "/opt/lic/" both give
        // "/opt/lic/". last() cannot throw here because blank input was rejected above.
        licenseDirectory = licenseFileDir + (if (licenseFileDir.last() != '/') "/" else "")
        licenseFilePath = licenseDirectory + productName + LicenseConfig.LICENSE_FILE_EXTENSION
        createHandle()
    }

    fun getLicenseFilePath(): String {
        return licenseFilePath
    }

    /**
     * Rehostable activation sends no host id. Otherwise findHostId picks one, and a null result
     * leaves the host id list unset.
     */
    open fun activate(actKey: String, rehostable: Boolean = true, quantity: Int = defaultQuantity): ActivationResult {
        val hostId = if (rehostable) null else findHostId()
        return activate(actKey, hostId, rehostable, quantity)
    }

    open fun activate(actKey: String, hostId: String?, rehostable: Boolean, quantity: Int): ActivationResult {
        // The key is validated before the file check, so an invalid key is reported even when a
        // license file already exists.
        val checkResult = checkActivationInfo(actKey)
        if (checkResult.isFailure) {
            AppLogger.instance.warn("Failed to activate.")
            return checkResult
        }

        if (LicenseFileStore.factory.exists(licenseFilePath)) {
            AppLogger.instance.warn("Failed to activate: license file exists.")
            return LicenseResult.ALREADY_ACTIVATED.toActivationResult()
        }

        val actHandle = RlmActHandle(rlmHandle)
        actHandle.setRehostable(rehostable)

        if (hostId != null) {
            actHandle.setHostidList(hostId)
        }

        // ライセンスの有効化を行う
        try {
            // After close, !! throws here, and the Throwable catch below turns that into GENERAL.
            val licenseHandle = rlmHandle!!
            val result = licenseHandle.activateLicense(LicenseConfig.ACTIVATION_URL, actKey, quantity, actHandle)
            // If the store fails, that store result is returned even though activateLicense has
            // already returned normally.
            val storeResult = LicenseFileStore.factory.store(licenseFilePath, result)
            if (storeResult.isFailure) {
                AppLogger.instance.error("Failed to activate.")
                return storeResult
            }
        } catch (e: RlmException) {
            AppLogger.instance.warn("Failed to activate. [${e.code}]")
            return ActivationResult(e)
        } catch (e: Throwable) {
            AppLogger.instance.error("Failed to activate. [${e.message}]")
            return LicenseResult.GENERAL.toActivationResult()
        }

        return ActivationResult.success
    }

    open fun revoke(): ActivationResult {
        // Unlike activate, a closed handle throws IllegalStateException here, outside the try.
        val licenseHandle = checkNotNull(rlmHandle)

        try {
            licenseHandle.revokeLicense(LicenseConfig.ACTIVATION_URL, productName)
            val storeResult = LicenseFileStore.factory.delete(licenseFilePath)
            if (storeResult.isFailure) {
                AppLogger.instance.error("Failed to revoke.")
                return storeResult
            }
        } catch (e: RlmException) {
            // For -1029, -149 and -4 the local file is still deleted and the delete result is
            // ignored. Every exception path returns the original error.
            when (e.code) {
                -1029 -> LicenseFileStore.factory.delete(licenseFilePath)
                -149 -> {
                    try {
                        // The failure of this fallback is only logged, so the file deletion below
                        // still runs.
                        licenseHandle.revokeLicenseReference(LicenseConfig.ACTIVATION_URL, productName)
                    } catch (refRevokeException: RlmException) {
                        AppLogger.instance.error("Failed in revoke license reference. [${refRevokeException.code}]")
                    }
                    LicenseFileStore.factory.delete(licenseFilePath)
                }
                -4 -> LicenseFileStore.factory.delete(licenseFilePath)
                else -> AppLogger.instance.warn("Failed to revoke. [${e.code}]")
            }
            return ActivationResult(e)
        }

        return ActivationResult.success
    }

    open fun getStatus(activated: Boolean = true, quantity: Int = defaultQuantity): LicenseStatus {

        val licenseHandle = checkNotNull(rlmHandle)

        var handle: RlmLicense? = null
        try {
            handle = RlmLicense(licenseHandle, productName, productVersion, quantity)
            val licenseStatus = handle.status()

            // A non-zero checkout status is returned without expiry days; finally still checks the
            // license back in.
            if (licenseStatus != 0) {
                return LicenseStatus(licenseStatus)
            }

            if (DebugUtil.developerMode) {
                AppLogger.instance.debug("License check out succeeded.")
            }

            val daysLeft = handle.daysToExpiration()

            if (activated) {
                val keyStr = getActivationKey()
                // A missing key throws, and the Throwable catch turns that into UNKNOWN_USABLE
                // with GENERAL.
                if (keyStr.isEmpty()) {
                    throw IllegalStateException()
                }

                // Tried in order: a clean success maps to ACTIVATED, then an exception result,
                // then a bare error code, and anything else maps to UNKNOWN_USABLE. The error
                // cases carry daysLeft.
                val sealState = checkActivationInfo(keyStr)
                if (sealState.isSuccess && !sealState.hasErrorCode) {
                    return LicenseStatus(LicenseState.ACTIVATED, sealState, daysLeft)
                }

                if (sealState.hasRlmException) {
                    return LicenseStatus(sealState.rlmException!!, daysLeft)
                }

                if (sealState.hasErrorCode) {
                    return LicenseStatus(sealState.errorCode!!, daysLeft)
                }

                return LicenseStatus(LicenseState.UNKNOWN_USABLE, sealState, daysLeft)
            }

            return LicenseStatus(licenseStatus, daysLeft)
        } catch (e: RlmException) {
            AppLogger.instance.debug("Failed to getStatus. [${e.code}]")
            return LicenseStatus(e)
        } catch (e: Throwable) {
            AppLogger.instance.error("Failed to getStatus. [${e.message}]")
            return LicenseStatus(LicenseState.UNKNOWN_USABLE, LicenseResult.GENERAL)
        } finally {
            // Runs on every exit, including the early returns. If the RlmLicense constructor
            // threw, handle is still null and nothing is checked in.
            handle?.checkin()
        }
    }

    open fun hasLicenseFile(): Boolean {
        return LicenseFileStore.factory.fileExists(licenseFilePath)
    }

    override fun close() {
        closeHandle()
    }

    open fun getHostIds(type: Int): List<String> {
        val actHandle = checkNotNull(rlmHandle)
        return actHandle.getAllHostIDs(type).filter { it != "invalid" }.toList()
    }

    open fun findHostId(): String? {
        var windowsHostIdNotFound = false
        if (ResourceUtils.instance.isWindows) {
            // Splits ids into those listed in diskSerialList and the rest. With ids [A, B] where
            // only A is listed, B is returned. If no id is listed but some exist, the result is
            // null. If every id is listed or there are none, the search falls back to type 3 ids.
            val (availableCodeList, codeList) = getHostIds(14).partition { LicenseConfig.diskSerialList.contains(it) }

            if (availableCodeList.isEmpty() && codeList.isNotEmpty()) {
                return null
            }

            if (codeList.isNotEmpty()) {
                return codeList.first()
            }

            AppLogger.instance.info("Not found available hostid for Windows")
            windowsHostIdNotFound = true
        }

        val (availableCodeList, codeList) = getHostIds(3).partition { LicenseConfig.macAddressList.contains(it) }

        // After the Windows fallback this early null is skipped, so the first unlisted id is
        // returned even when none are listed.
        if (!windowsHostIdNotFound && availableCodeList.isEmpty() && codeList.isNotEmpty()) {
            return null
        }

        if (codeList.isNotEmpty()) {
            return codeList.first()
        }

        AppLogger.instance.warn("Not found available hostid. ")

        return null
    }

    private fun createHandle() {
        // The only caller is init, so this guard keeps an open handle from being replaced.
        if (rlmHandle != null) {
            throw IllegalStateException("handle is not null.")
        }

        rlmHandle = RlmHandle(licenseDirectory, applicationPath, null)
    }

    private fun closeHandle() {
        rlmHandle?.close()
        rlmHandle = null
    }

    private fun checkActivationInfo(actKey: String): ActivationResult {
        try {
            // The RlmActInfo object is discarded; any RlmException it throws becomes the failure
            // result.
            RlmActInfo(rlmHandle, LicenseConfig.ACTIVATION_URL, actKey)
        } catch (e: RlmException) {
            AppLogger.instance.info("activation info error. [${e.code}]")
            return ActivationResult(e)
        }

        return ActivationResult.success
    }

    fun getActivationKey(): String {
        val licenseHandle = checkNotNull(rlmHandle)
        val availableProducts = licenseHandle.getAvailableProducts(productName, productVersion)
        // Entries that are not RlmAvailableProduct are dropped. A null list, no products or a null
        // key all give an empty string.
        val availableProduct = availableProducts?.filterIsInstance<RlmAvailableProduct>()?.firstOrNull()
        return availableProduct?.actKey ?: ""
    }

    companion object {
        private val defaultQuantity = 1
    }
}
