/*
 * Serializable choice between the Shape and Influency setting kinds.
 */
package com.telvifen.cubism.doc.model.motionSync

import com.telvifen.serialize.SerializableClass

@SerializableClass
enum class SettingType {
    Shape,
    Influency
}
