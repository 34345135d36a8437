package com.telvifen.license

import com.telvifen.util.ResourceUtils

/**
 * このマシンのホストIDを提供します。
 */
object HostIdProvider {
    val instance get() = this

    /**
     * ホストIDの取得元です。
     */
    interface HostIdSource {
        /** Host ids that an activation may be bound to (the listed placeholder ids left out). */
        fun getValidHostIds(): List<String>
    }

    /**
     * Reads the host ids through the licence manager: disk serials (type 14, on Windows) before MAC
     * addresses (type 3).
     */
    private val source = object : HostIdSource {
        override fun getValidHostIds(): List<String> {
            // Uses the directory chosen when the offline check is off.
            val dir = LicenseFileStore.create(false)
            // `use` closes the licence manager once the ids are read.
            LicenseManager(dir, "", "hostid", "1").use { license ->
                val disks = if (ResourceUtils.isWindows) license.getHostIds(14).filterNot { it in LicenseConfig.diskSerialList } else emptyList()
                // Disk ids come before MAC ids in the result.
                return disks + license.getHostIds(3).filterNot { it in LicenseConfig.macAddressList }
            }
        }
    }

    fun getHostIdSource(): HostIdSource = source
}
