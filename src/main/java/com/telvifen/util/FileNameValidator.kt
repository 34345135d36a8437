/*
 * Checks a file name against three rules in order and stops at the first one it breaks: a
 * character from illegalFilenameChars anywhere in the name, a Windows reserved device name, or a
 * leading dot on macOS. The platform flags in ResourceUtils decide whether the last two rules
 * apply, and any rejection can show an information message through UUOption.
 */
package com.telvifen.util

import app.text.Messages

object FileNameValidator {
    private val illegalFilenameChars = Regex("""[\\/:*?"<>|]""")
    /**
     * These are compared with the whole name after uppercasing, so "con" is rejected but "CON.txt"
     * is not.
     */
    private val reservedNames = arrayOf<String>(
        "AUX",
        "COM0",
        "COM1",
        "COM2",
        "COM3",
        "COM4",
        "COM5",
        "COM6",
        "COM7",
        "COM8",
        "COM9",
        "CON",
        "LPT0",
        "LPT1",
        "LPT2",
        "LPT3",
        "LPT4",
        "LPT5",
        "LPT6",
        "LPT7",
        "LPT8",
        "LPT9",
        "NUL",
        "PRN"
    )

    /**
     * @brief 입력 받은 파일 명을 검사하고 메시지를 표시한다. 적합하지 않으면 `true`, 적합하면 `false.`
     */
    fun isValidName(fileName: String) = checkFileName(fileName, true)

    /**
     *
     * @brief 입력 받은 파일 명을 검사하고 그 결과 적합하지 않으면 `true.`
     */
    fun checkFileName(fileName: String, printMsg: Boolean = false): Boolean {
        // Each occurrence is a separate match, so "a::b?" yields ":", ":" and "?", which are
        // reported as ": : ?".
        val fileNameValidChars = illegalFilenameChars.findAll(fileName)

        if (!fileNameValidChars.none()) {
            if (printMsg) {
                val invalidName = fileNameValidChars.map { it.value }.toList()
                reportInvalidNames(*invalidName.toTypedArray())
            }
            return true
        }

        // Windows에서 예약된 파일명인지를 검사.
        if (ResourceUtils.isWindows && reservedNames.contains(fileName.uppercase())) {
            if (printMsg) {
                reportInvalidNames(fileName)
            }
            return true
        }

        // macOS에서 ".(점)"으로 시작하는 이름인지를 검사.
        if (ResourceUtils.isMac && Regex("""^\..*""").matches(fileName)) {
            if (printMsg) {
                UUOption.showInformation(Messages.instance.translate("COR3-0336"))
            }
            return true
        }

        return false
    }

    /**
     * The names are joined with spaces and inserted into the translated template through
     * String.format.
     */
    private fun reportInvalidNames(vararg names: String) {
        UUOption.showInformation(
            String.format(
                Messages.instance.translate("COR3-0337"),
                names.joinToString(" ")
            )
        )
    }
}
