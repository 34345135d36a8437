package com.telvifen.graphics3d.shader

import com.telvifen.util.ResourceUrls
import res.Core_Res
import java.io.BufferedReader
import java.io.StringReader
import java.util.regex.Pattern

/**
 * 頂点シェーダ・フラグメントシェーダのテキストに対するプリプロセッサ。
 *
 * マクロ変数を置換し、import pragma を解釈する。
 */
class ShaderPreprocessor(private val shader: GShader) {

    private val pragmaPattern = Pattern.compile("^#\\s*pragma\\s+cubism:\\s+(\\w+)\\((.*)\\)")
    /**
     * Splits only on commas followed by an even number of double quotes, so commas inside quoted
     * arguments are kept; e.g. "a,b", c yields two parts.
     */
    private val commaPattern = Pattern.compile(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")
    private val macroPattern = Regex("\\$\\{\\w+}")

    fun preprocess(source: String): String {
        val strBuilder = StringBuilder()
        val reader = BufferedReader(StringReader(source))
        var line = reader.readLine()
        while (line != null) {
            line = substituteMacros(line)
            val m = pragmaPattern.matcher(line)
            if (m.find()) {
                val type = m.group(1)
                val params = commaPattern.split(m.group(2))
                when (type) {
                    "import" -> line = resolveImport(params)
                }
            }
            strBuilder.append(line).append("\n")
            line = reader.readLine()
        }
        return strBuilder.toString()
    }

    private fun substituteMacros(source: String): String {
        var result = source
        for (match in macroPattern.findAll(source)) {
            val varName = match.value.substring(2, match.value.length - 1)
            // An unset variable stops preprocessing with an IllegalStateException instead of
            // leaving the macro text in place.
            val data = shader.macroVariableMap[varName] ?: error("$varName is not set")
            // replace swaps every occurrence, so a macro repeated on one line is fully replaced on
            // its first match.
            result = result.replace(match.value, data)
        }
        return result
    }

    private fun resolveImport(params: Array<String>): String {
        val filePath = params[0].trim()
        if (!(filePath.startsWith("\"") && filePath.endsWith("\""))) {
            error("not string value")
        }
        val resource = Core_Res.getResource(filePath.trim('"'))
        // Imported text goes through preprocess as well, so its macros and nested imports are
        // expanded too.
        return preprocess(ResourceUrls.readUrlText(resource))
    }
}
