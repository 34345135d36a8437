package com.telvifen.cubism

import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.IFileContent

/**
 * 開いているドキュメントの一覧 (プロジェクト)。The project tree shows it.
 */
class CEProject(val ctrl: CEAppCtrl) {

    /** The open documents, in the order they were opened. */
    val documents: MutableList<IDocument> = ArrayList()

    /** The file contents of the open documents (one per file). */
    val children: List<IFileContent>
        get() = documents.map { it.fileContent }.distinct()

    fun add(document: IDocument) {
        // A document added twice is kept once, at its first place.
        if (document !in documents) documents.add(document)
    }

    fun remove(document: IDocument) {
        // Removing a document that is not in the list does nothing.
        documents.remove(document)
    }
}
