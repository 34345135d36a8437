/*
 * Decides once, on first use, whether this is an in-house build and whether the license marker
 * file exists in the user's home directory, then caches both flags. Either accessor runs
 * checkLicense when its flag is still null. If the probe class cannot be loaded, in-house is
 * false. If it loads and the file exists, a reminder dialog shows at most once every ten days,
 * with the time tracked in user preferences. If it loads but the file is missing, a message shows
 * and the process exits.
 */
package com.telvifen.cubism.util

import app.text.Messages
import com.telvifen.util.DebugUtil
import jp.lanlanex.util.SwingUtil
import java.awt.Component
import java.io.File
import java.util.prefs.Preferences
import javax.swing.JOptionPane

object InhouseLicense {
    private val ONE_HOUR_MS = 1000 * 60 * 60 // 1h
    /**
     * Widened to Long before multiplying: 3,600,000 × 24 × 10 = 864,000,000 ms.
     */
    private val LICENSE_PERIOD_MS = ONE_HOUR_MS.toLong() * 24 * 10 // 10day

    /**
     * Null means not checked yet; checkLicense assigns it and hasLicenseFile together.
     */
    private var isInhouse: Boolean? = null
    private var hasLicenseFile: Boolean? = null
    private var skipDialog: Boolean? = null

    fun isInhouse(): Boolean {
        if (isInhouse == null) checkLicense()
        return isInhouse!!
    }

    fun hasLicenseFile(): Boolean {
        if (hasLicenseFile == null) checkLicense()
        return hasLicenseFile!!
    }

    val isInhouseLicensed: Boolean
        get() = isInhouse() && hasLicenseFile()

    val isEnabled: Boolean
        get() = DebugUtil.getDebugFunctions()

    private fun checkLicense(): Boolean {
        val path = System.getProperty("user.home")
        // Set before the class probe, so the flag is known even when the probe class is absent.
        hasLicenseFile = File(path, "cubism_inhouse_license").exists()
        try {
            Class.forName("jp.lanlanex.debug.IHCheckItem")
        } catch (ex: ClassNotFoundException) {
            isInhouse = false
            skipDialog = true
            return true
        } catch (ex: Throwable) {
            ex.printStackTrace()
            isInhouse = false
            skipDialog = true
            return true
        }
        if (hasLicenseFile!!) {
            var prev: Long
            try {
                // A missing or non-numeric stored time counts as 0, so the reminder is shown.
                prev = preferences.get("INHOUSE_DLG", "0").toLong()
            } catch (ex: NumberFormatException) {
                prev = 0L
            }

            val cur = System.currentTimeMillis()
            // True once more than ten days have passed since the stored time; with prev 0, any
            // current clock value triggers the dialog.
            if (prev + LICENSE_PERIOD_MS < cur) {
                JOptionPane.showMessageDialog(
                    SwingUtil.getDialogOwner() as Component?,
                            Messages.instance.translate("CORE-0335")
                            + Messages.instance.translate("CORE-0336")
                )

                // Stores the current time, so the next reminder waits another ten days.
                preferences.put("INHOUSE_DLG", "" + cur)
            }
            isInhouse = true
            skipDialog = false
            return true
        } else {
            JOptionPane.showMessageDialog(
                SwingUtil.getDialogOwner() as Component?,
                        Messages.instance.translate("CORE-0338")
                        + Messages.instance.translate("CORE-0339")
            )

            isInhouse = true
            skipDialog = false
            // Ends the whole process when the marker file is missing.
            System.exit(0)
            return false
        }
    }

    private val preferences: Preferences
        get() = Preferences.userRoot().node("cybernoids/cubism")
}
