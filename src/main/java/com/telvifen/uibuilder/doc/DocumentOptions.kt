/*
 * Keeps an insertion-ordered map of property values for each widget or window, stored under one
 * fixed option key and created on first write. The Any overloads route an object by its type to
 * the matching map, and other types are ignored.
 */
package com.telvifen.uibuilder.doc

import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.window.CWindow
import org.apache.logging.log4j.LogManager
import java.util.LinkedHashMap

object DocumentOptions {
    private val logger = LogManager.getLogger()
    private val updatedPropertiesKey = "OPTION_KEY_UPDATED_PROPERTIES"

    fun setOption(widget: CWidget, key: String, value: Any?) {
        val optionMap = widget.getOptionOrAdd<LinkedHashMap<String,Any?>>(
                updatedPropertiesKey, {
            LinkedHashMap()
        }
        )

        // Setting a key that already exists replaces its value but keeps the key's original
        // position in the map.
        optionMap.put(key, value)
    }

    fun setOption(window: CWindow, key: String, value: Any?) {
        val optionMap = window.getOptionOrAdd<LinkedHashMap<String, Any?>>(
                updatedPropertiesKey, {
            LinkedHashMap()
        }
        )

        optionMap.put(key, value)
    }

    fun setOption(o: Any, key: String, value: Any?) {
        if(o is CWidget) {
            setOption(o, key, value)
        } else if (o is CWindow) {
            setOption(o, key, value)
        } else if (o is CInsets ||
                   o is CColor ||
                   o is CFont) {
            // nothing todo
        }
    }

    fun getOptions(o: Any) : LinkedHashMap<String, Any?>? {
        if (o is CWidget) {
            // Null is passed as the fallback, and the result is cast back to the map type.
            return o.getOption(updatedPropertiesKey, null) as LinkedHashMap<String, Any?>?
        } else if(o is CWindow) {
            return o.getOption(updatedPropertiesKey, null) as LinkedHashMap<String, Any?>?
        } else {
            // Any other type throws here, including CInsets, CColor and CFont, which setOption
            // accepts without doing anything.
            throw IllegalStateException("Not impl : " + o)
        }
    }
}
