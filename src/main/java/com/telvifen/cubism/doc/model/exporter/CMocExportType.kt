/*
 * Lists moc export targets, and toString returns each entry's display text, one of which is
 * translated through Messages.
 */
package com.telvifen.cubism.doc.model.exporter

import app.text.Messages

import com.telvifen.serialize.SerializableClass

@SerializableClass
enum class CMocExportType(private val text: String) {
    SDK("SDK"),
    NIZIMA(Messages.instance.translate("CUB3-1981"));

    override fun toString(): String {
        return text
    }
}
