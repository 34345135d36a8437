/*
 * Serializable sync kind, and toDisplayString gives each constant a translated label.
 */
package com.telvifen.cubism.doc.model.motionSync

import app.text.Messages
import com.telvifen.serialize.SerializableClass

@SerializableClass
enum class SyncType {
    CRI;

    /**
     * Adding a constant needs a branch here, because the when must be exhaustive.
     */
    fun toDisplayString(): String {
        return when (this) {
            CRI -> Messages.translate("CUB3-3607")
        }
    }
}
