package com.telvifen.cubism.doc

import java.io.File

/**
 * The content of one file of the project (a model file, an animation file ...) with the documents
 * made from it.
 */
interface IFileContent {
    /**
     * The file the content is read from and saved to; null while it has never been saved.
     */
    val file: File?

    /**
     * The documents (IDocument) made from this content; a content that is itself its document
     * gives itself.
     */
    val fileContentDocs: List<Any>
        get() = listOf(this)
}
