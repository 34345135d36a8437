/*
 * Builds a settings widget from a UiModel; each implementation decides how showUV is used.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel

interface SettingWidgetFactory
{
    fun getSettingWidget(uiModel: UiModel, showUV: Boolean): SettingWidget
}
