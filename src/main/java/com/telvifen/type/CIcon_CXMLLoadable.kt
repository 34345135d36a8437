package com.telvifen.type

import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet

/**
 * The object behind a "load-icon" element of a .cx layout: once both its id and path are set,
 * it loads the icon of res/<path> and registers it in the document's icons under the id.
 */
class CIcon_CXMLLoadable(private val icons: MutableMap<String, CIcon>) {

    /**
     * Loading waits until both id and path are set. Whichever setter runs second triggers it, so
     * attribute order does not matter.
     */
    var id: String? = null
        set(value) {
            field = value
            register()
        }

    /**
     * Setting id or path again loads the icon anew and overwrites icons[id].
     */
    var path: String? = null
        set(value) {
            field = value
            register()
        }

    /** The loaded icon, once both id and path are set */
    var icon: CIcon? = null
        private set

    private fun register() {
        val id = id ?: return
        val path = path ?: return
        val loaded = HiDPIUtils.createIcon(ResolutionImageSet(path))
        icon = loaded
        icons[id] = loaded
    }

    override fun toString(): String = "load-icon($id : $path)"
}
