/*
 * Holds one image entry of a sequence, mapping the JSON keys File and Url to fields that default
 * to empty strings.
 */
package com.telvifen.cubism.web

import net.arnx.jsonic.JSONHint

/**
 * 構成FileList単位の定義。
 */
internal class ImageEntry {
    @JSONHint(name = "File", type = String::class, ordinal = 0)
    @JvmField
    var fileName: String

    @JSONHint(name = "Url", type = String::class, ordinal = 10)
    @JvmField
    var url: String


    /**
     * Constructor
     */
    @JvmOverloads constructor(file: String = "", url: String = "") {
        this.fileName = file
        this.url = url
    }
}
