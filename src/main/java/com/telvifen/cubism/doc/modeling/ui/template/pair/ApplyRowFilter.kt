/*
 * When invoked, hands the panel's sorter a new TemplateRowFilter built from the stored template
 * and destination filter strings.
 */
package com.telvifen.cubism.doc.modeling.ui.template.pair

internal class ApplyRowFilter(
    private val panel: TemplateMappingTableDialog.MappingPanel,
    private val templateFilter: String,
    private val destinationFilter: String
) : () -> Unit {

    override fun invoke() {
        panel.sorter.setRowFilter(
            TemplateMappingTableDialog.TemplateRowFilter(
                templateFilter,
                destinationFilter
            )
        )
    }
}
