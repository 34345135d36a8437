/*
 * Checks and repairs id strings. A name is unavailable if it starts with a digit, has any
 * character outside ASCII letters, digits, _ and @ (which also covers the empty string), is at
 * least maxIdLength long, or has @ while allowAt is false; the first failing check decides.
 * sanitize rewrites a name toward that form. canRename screens a rename and can show a message for
 * each refusal.
 */
package com.telvifen.core.id

import app.text.lang
import com.telvifen.util.DebugUtil
import com.telvifen.util.NameUtils
import com.telvifen.util.UUOption

object IdValidator {
    /**
     * warnIfUnavailable logs only while this is true.
     */
    private var checkEnabled = false

    fun warnIfUnavailable(name: String) {
        if (checkEnabled && !IdValidator.isAvailable(name, true)) {
            DebugUtil.logMessage("not available id string : \"$name\"")
        }

    }

    fun sanitize(name : String, allowAt : Boolean): String {
        var name = name
        // 先頭が数字の場合は先頭文字を追加
        if (startsWithDigit(name)) {
            // Example: "3d" becomes "_3d", which no longer starts with a digit.
            name = "_$name"
        }
        // 禁止文字をアンダースコアに置換
        if (hasInvalidChars(name)) {
            name = replaceInvalidChars(name)
        }

        // コードが0x80を超える文字をアンダースコアに置換
        if (isNotPortable(name)) {
            val nName = name.toCharArray()
            for (i in nName.indices) {
                // Each character above U+0080 becomes _, so the name keeps its length but loses
                // those characters.
                if (nName[i] > '\u0080') {
                    nName[i] = '_'
                }
            }
            name = String(nName)
        }

        // This is checked only when JVM assertions are enabled; the length check after it always
        // runs and throws instead of truncating.
        assert(!isUnavailable(name, allowAt)) { "wrong : $name" }
        if(isTooLong(name)) {
            throw IllegalStateException(lang("COR3-0008"))
        }
        return name
    }

    fun canRename(
        oldName: String,
        newName: String,
        idManager: IdManager,
        showMessage: Boolean
    ): Boolean {
        // The checks run in order and the first failure returns false: unchanged, blank, malformed
        // with @ allowed, then already known to idManager. A message appears only when showMessage
        // is true, and never for the unchanged case.
        if (oldName == newName) {
            return false
        }
        if (oldName.trim() == "") {
            if (showMessage) {
                UUOption.instance.showInformationOnFrame(lang("COR3-0277"))
            }
            return false
        }
        if (!IdValidator.isAvailable(oldName, true)) {
            if (showMessage) {
                UUOption.instance.showInformationOnFrame(lang("COR3-0278"))
            }
            return false
        }
        if (idManager.containsIdString(oldName)) {
            if (showMessage) {
                UUOption.instance.showInformationOnFrame(lang("CUBI-0929"))
            }
            return false
        }

        return true
    }

    /**
     * Each invalid character becomes _ on its own, so "a-b c" becomes "a_b_c".
     */
    fun replaceInvalidChars(name: String): String = IdPatterns.invalidCharPattern.matcher(name).replaceAll("_")


    /**
     * IDが利用可能な形式かどうかをチェックする
     * チェック項目は下記の通り
     * ・数字から始まらない
     * ・半角英数字、@、_のみで構成
     * ・64文字未満
     * ・[allowAt]がfalseなら@を含まない
     *
     * @param name チェックするID文字列
     * @return 利用可能な形式ならtrue
     */
    fun isAvailable(name: String, allowAt : Boolean): Boolean = !isUnavailable(name, allowAt)

    /**
     * IDが利用不可な形式かどうかをチェックする
     *
     * @param name チェックするID文字列
     * @return 利用不可な形式ならtrue
     */
    fun isUnavailable(name: String, allowAt : Boolean): Boolean {
        if (startsWithDigit(name)) {
            return true
        }
        if (hasInvalidChars(name)) {
            return true
        }
        if(isTooLong(name)) {
            return true
        }

        // @を許可しない場合は@を含むIDも利用不可
        if(allowAt == false && hasAtSign(name)) {
            return true
        }

        return false
    }

    fun hasAtSign(name: String): Boolean = name.contains('@')

    /**
     * 文字列が数字で始まるかを判定
     */
    fun startsWithDigit(name: String): Boolean = IdPatterns.digitStartPattern.matcher(name).find()

    /**
     * 文字列に無効な文字が含まれているかを判定
     * 有効な文字は英数字、アンダースコア、アットマークのみ
     */
    fun hasInvalidChars(name: String): Boolean = !IdPatterns.validIdPattern.matcher(name).find()

    /**
     * NameUtilsで有効な名前と判定されないかを判定
     */
    fun isNotPortable(name: String): Boolean = !NameUtils.isValidName(name)

    /**
     * IDの文字数が上限以上かを判定
     */
    fun isTooLong(name : String) : Boolean {
        // With the limit at 64, 63 characters is the longest length that passes.
        return IdPatterns.maxIdLength <= name.length
    }
}
