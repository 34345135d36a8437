/*
 * Resolves paths through Core_Res and loads the splash image on initialization.
 */
package res

import java.net.URL

object Cubism3_Res {
    val instance get() = this

    private val splashImageUrl: URL = loadResource("image/splash/Cubism_4_Splash.png")

    fun loadResource(path: String): URL {
        return Core_Res.getResource(path)
    }

}
