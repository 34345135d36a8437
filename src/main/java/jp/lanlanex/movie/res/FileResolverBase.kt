package jp.lanlanex.movie.res

import java.io.File

/**
 * Finds again the files a saved document refers to, when they have moved: paths are taken as
 * relative to the document where they can be.
 */
abstract class FileResolverBase {
    /** The folder relative paths were made from when the document was saved. */
    abstract fun setRootDirectory(rootDir: File)

    /** The document being read. */
    abstract fun setDocument(documentFile: File)

    /** The file to use for [saveFile], the path stored in the document. */
    abstract fun resolve(saveFile: File?): File
}
