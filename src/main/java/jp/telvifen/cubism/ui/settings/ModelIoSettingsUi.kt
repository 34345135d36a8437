package jp.telvifen.cubism.ui.settings

import com.telvifen.cubism.doc.model.io.settings.ModelIoSettings

/**
 * The model IO settings as the settings screen holds them; the model loader takes them.
 */
open class ModelIoSettingsUi : ModelIoSettings
