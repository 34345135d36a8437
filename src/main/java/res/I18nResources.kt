/*
 * Opens UTF-8 readers over the bundled i18n text files chosen by file name and language, and
 * gathers lines from every combination so keys can be looked up by their value.
 */
package res

import java.io.InputStreamReader

object I18nResources {

    private val languages = arrayOf("en", "ja", "ko", "zh")
    private val fileNames = arrayOf(
            "cubism3",
            "core3",
            "cn_cubism_proto",
            "cn_lib_core",
            "cn_lib_design",
            "cn_lib_flash",
            "cn_lib_image",
            "cn_lib_movie"
    )

    fun openI18nReader(fileName: String, language: String): InputStreamReader {
        // Bad arguments raise a plain Throwable, so a catch (Exception) block will not catch them.
        if (!fileNames.contains(fileName)) {
            throw Throwable("File $fileName does not exist.")
        }
        if (!languages.contains(language)) {
            throw Throwable("Language $language is not supported.")
        }
        // For example, ("core3", "ja") opens "i18n/I18N_core3_ja.txt", and ("cn_lib_image", "en")
        // opens "i18n/cubism21/I18N_cn_lib_image.txt"; without a leading slash the path resolves
        // relative to this class's package.
        val key = if (language == "en") "I18N_$fileName" else "I18N_${fileName}_$language"
        val cubism3Dirs = arrayOf("cubism3", "core3")
        val dir = if (cubism3Dirs.contains(fileName)) "" else "cubism21/"
        val stream = javaClass.getResourceAsStream("i18n/$dir$key.txt")
        return InputStreamReader(stream, "utf-8")
    }

    fun readAllLines(): List<String> {
        // The set drops files whose line lists are identical, and distinct then removes repeated
        // lines, keeping the first one in language-then-file order.
        val set = mutableSetOf<List<String>>()
        for (language in languages) {
            for (fileName in fileNames) {
                val reader = openI18nReader(fileName, language)
                reader.use {
                    set.add(it.readLines())
                }
            }
        }
        return set.flatten().distinct()
    }

    fun collectKeysWithValue(key: String, lines: List<String>): Set<String> {
        val resultKeys = mutableSetOf<String>()
        // Only the text after the last "=" is compared, and the text before the first "=" is kept;
        // "A=B=Hello" with key "Hello" yields "A".
        lines.filter { it.split("=").last() == key }.forEach {
            resultKeys.add(it.split("=").first())
        }
        return resultKeys
    }

}
