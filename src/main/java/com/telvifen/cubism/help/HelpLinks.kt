/*
 * Maps features to their help links; physics help is the manual's top page.
 */
package com.telvifen.cubism.help

import com.telvifen.cubism.help.links.ManualLinks

/**
 * 機能ごとのヘルプの URL
 */
object HelpLinks {
    /** 物理演算のヘルプ (マニュアル) */
    object Physics {
        fun getLink(): String = ManualLinks.manualUrl()
    }
}
