package jp.lanlanex.util

import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.lang.reflect.Modifier

/**
 * Locale-independent names of keys and modifiers, as used in saved shortcuts: a key is the name
 * of its KeyEvent.VK_ constant without the prefix ("A", "F1", "PAGE_UP"), modifiers are written
 * in front of it as "CTRL+", "META+", "ALT+", "SHIFT+", e.g. "CTRL+SHIFT+Z".
 */
object KeyNames {
    val instance get() = this

    private val codeToName = HashMap<Int, String>()
    private val nameToCode = HashMap<String, Int>()

    init {
        for (f in KeyEvent::class.java.fields) {
            // Only static int VK_ constants count; KeyEvent has other public fields.
            if (!f.name.startsWith("VK_") || f.type != Int::class.javaPrimitiveType || !Modifier.isStatic(f.modifiers)) continue
            val code = f.getInt(null)
            val name = f.name.substring(3)
            // Several names can share one code. The first name reflection returns is kept for
            // output, while every name still parses.
            codeToName.putIfAbsent(code, name)
            nameToCode[name] = code
        }
    }

    /** The key's name, or null for a code that has none. */
    @JvmStatic
    fun nameOf(keyCode: Int): String? = codeToName[keyCode]

    /** The key's name, "" for a code that has none. */
    @JvmStatic
    fun keyText(keyCode: Int): String = nameOf(keyCode) ?: ""

    /** The key code named by the last part of [text] ("CTRL+Z" gives VK_Z), VK_UNDEFINED if unknown. */
    @JvmStatic
    fun codeOf(text: String): Int {
        // Only the text after the last '+' is the key, so "ctrl+vk_z" and "Z" both give VK_Z. Text
        // ending in '+' gives VK_UNDEFINED.
        val key = text.substringAfterLast('+').trim().uppercase().removePrefix("VK_")
        return nameToCode[key] ?: KeyEvent.VK_UNDEFINED
    }

    @JvmStatic
    fun parseKeyCode(text: String): Int = codeOf(text)

    /** The modifier prefix for [modifiers] (old-style or extended masks), e.g. "CTRL+SHIFT+". */
    @JvmStatic
    fun modifiersText(modifiers: Int): String {
        val sb = StringBuilder()
        // Both mask families are tested, so getModifiers and getModifiersEx values give the same
        // text.
        if (modifiers and (InputEvent.CTRL_MASK or InputEvent.CTRL_DOWN_MASK) != 0) sb.append("CTRL+")
        if (modifiers and (InputEvent.META_MASK or InputEvent.META_DOWN_MASK) != 0) sb.append("META+")
        if (modifiers and (InputEvent.ALT_MASK or InputEvent.ALT_DOWN_MASK) != 0) sb.append("ALT+")
        if (modifiers and (InputEvent.SHIFT_MASK or InputEvent.SHIFT_DOWN_MASK) != 0) sb.append("SHIFT+")
        // The order is always CTRL, META, ALT, SHIFT, whatever bits were set.
        return sb.toString()
    }

    /** The modifier prefix for [modifiers]; the same text as [modifiersText]. */
    @JvmStatic
    fun strictNameOf(modifiers: Int): String = modifiersText(modifiers)

    /**
     * The old-style modifier mask written in front of the key in [text]; COMMAND and CMD count as
     * META, OPTION as ALT, CONTROL as CTRL.
     */
    @JvmStatic
    fun parseModifiers(text: String): Int {
        var mask = 0
        // dropLast(1) leaves out the key itself, so "SHIFT" alone gives 0. "CTRL+SHIFT+Z" gives
        // CTRL_MASK | SHIFT_MASK, and unknown words are ignored.
        for (token in text.uppercase().split('+').dropLast(1)) {
            when (token.trim()) {
                "CTRL", "CONTROL" -> mask = mask or InputEvent.CTRL_MASK
                "META", "COMMAND", "CMD" -> mask = mask or InputEvent.META_MASK
                "ALT", "OPTION" -> mask = mask or InputEvent.ALT_MASK
                "SHIFT" -> mask = mask or InputEvent.SHIFT_MASK
            }
        }
        return mask
    }
}
