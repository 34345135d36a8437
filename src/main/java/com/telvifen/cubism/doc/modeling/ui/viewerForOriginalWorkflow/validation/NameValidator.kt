/*
 * Checks file names the viewer creates and turns files into paths relative to the model folder.
 * `validate` rejects blank names and names containing a listed character or an ISO control
 * character, and returns a valid name unchanged. `relativeName` normalizes both paths to absolute
 * form before comparing them and returns slash-separated paths.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.validation

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.Result
import java.io.File

/**
 * ビューアで作るファイルの名前の検査と、モデルのフォルダからの相対名。
 */
object NameValidator {
    enum class NameValidationError { BLANK, DISALLOWED_CHARACTER }

    /** ファイル名に使えない文字 */
    private val DISALLOWED = "\\/:*?\"<>|".toSet()

    fun validate(name: String): Result<String, NameValidationError> = when {
        name.isBlank() -> Result.Error(NameValidationError.BLANK)
        // "a:b" and a name containing a tab both give `DISALLOWED_CHARACTER`; blankness is checked
        // first.
        name.any { it in DISALLOWED || it.isISOControl() } -> Result.Error(NameValidationError.DISALLOWED_CHARACTER)
        else -> Result.Ok(name)
    }

    /** [file] の [folder] からの相対パス ("/" 区切り)。[folder] の外のファイルは Error */
    fun relativeName(folder: File, file: File): Result<String, String> {
        // For folder /m, the file /m/sub/../a.json normalizes to "a.json". A file outside the
        // folder yields null or a path starting with "..", and both give `Error`.
        val relative = file.absoluteFile.normalize().relativeToOrNull(folder.absoluteFile.normalize())
        return if (relative == null || relative.path.startsWith("..")) Result.Error("not in ${folder.path} : ${file.path}")
        else Result.Ok(relative.invariantSeparatorsPath)
    }
}
