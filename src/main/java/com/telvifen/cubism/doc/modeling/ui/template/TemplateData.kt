package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.modeling.ui.template.pair.TemplatePairSet

/** The models of a template application and the pairs it made, as the mapping table reads them. */
interface TemplateData {
    /**
     * Nullable: a template may be absent, while the destination model may not.
     */
    val templateModel: ModelTemplate?

    val destinationModel: ModelTemplate

    val pairSet: TemplatePairSet
}
