/*
 * Gives javax.sound a mixer provider whose one mixer, and every clip it hands out, is a
 * java.lang.reflect.Proxy that answers calls by method name. proxy answers hashCode, equals and
 * toString itself and passes every other call to the given lambda. A method the lambda does not
 * name gets null, which is what void methods such as open or start return. Each clip keeps only
 * its format and its own frame position.
 */
package com.telvifen.cubism.doc.animation

import java.lang.reflect.Proxy
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.Clip
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.spi.MixerProvider

/**
 * The sound device of the test machine, which has none: a mixer that hands out clips in any
 * format. A clip keeps its frame position and plays nothing.
 */
class TestSoundDevice : MixerProvider() {

    /**
     * The Mixer.Info constructor is protected, hence the anonymous subclass; getMixer compares
     * against this very instance.
     */
    private val info = object : Mixer.Info("Test sound device", "tests", "a mixer without sound", "1") {}

    private val mixer: Mixer = proxy(Mixer::class.java) { name, args ->
        when (name) {
            "getMixerInfo" -> info
            "getSourceLineInfo", "getTargetLineInfo" -> arrayOf<Line.Info>(DataLine.Info(Clip::class.java, null))
            "isLineSupported" -> (args[0] as Line.Info).lineClass == Clip::class.java
            "getLine" -> clip(((args[0] as? DataLine.Info)?.formats?.firstOrNull()) ?: AudioFormat(44100f, 16, 2, true, false))
            "getMaxLines" -> -1
            "getSourceLines", "getTargetLines" -> arrayOf<Line>()
            else -> null
        }
    }

    private fun clip(format: AudioFormat): Clip {
        // Captured by this clip's handler alone: setFramePosition(120) makes getFramePosition give
        // 120 and getLongFramePosition 120L.
        var position = 0
        return proxy(Clip::class.java) { name, args ->
            when (name) {
                "getFormat" -> format
                "setFramePosition" -> { position = args[0] as Int; null }
                "getFramePosition" -> position
                "getLongFramePosition" -> position.toLong()
                "getLineInfo" -> DataLine.Info(Clip::class.java, format)
                "isOpen", "isRunning", "isActive", "isControlSupported" -> false
                "getControls" -> arrayOf<javax.sound.sampled.Control>()
                "getFrameLength", "getBufferSize", "available" -> 0
                "getMicrosecondLength", "getMicrosecondPosition" -> 0L
                "getLevel" -> 0f
                else -> null
            }
        }
    }

    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(info)

    /**
     * A null info asks for the default mixer; an info other than this provider's throws
     * IllegalArgumentException.
     */
    override fun getMixer(info: Mixer.Info?): Mixer =
        if (info == null || info == this.info) mixer else throw IllegalArgumentException("no mixer $info")

    /**
     * type.cast checks the proxy's type. A proxy gets null args for a method without parameters,
     * so an empty array is passed on instead. equals is identity with the first argument.
     */
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args?.get(0)
                "toString" -> type.simpleName
                else -> answer(method.name, args ?: arrayOf())
            }
        })
}
