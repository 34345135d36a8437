/*
 * Wraps one CWidget as the result a factory returns.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting

import com.telvifen.ui.CWidget

class SettingWidget(val widget: CWidget)
