package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.help.links.ManualLinks

/** テンプレート機能のヘルプ: the template section of the manual. */
object TemplateHelp {
    /**
     * The manual address with the template section's fragment appended.
     */
    fun url(): String = ManualLinks.manualUrl() + "#template"
}
