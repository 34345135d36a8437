/*
 * Parses a layer record in order: header values and two 2-byte flag arrays, then as many
 * CurvePoints as one flag array allows, then the name, opacity, clipping and a count of CurveData
 * entries, then extraSize. write replays the same order, so read, or setting every lateinit field,
 * must come first. channelFlags is filled while counting, and the same array is handed to each
 * CurveData.
 */
package com.telvifen.graphics.psd.layer.info

import com.telvifen.graphics.psd.PsdReader
import com.telvifen.graphics.psd.io.PsdWriter

internal class LayerRecordInfo(length: Int, key: String) : AdditionalLayerInfo(length, key) {

    private var depth: Int = 0
    private var colorMode: Int = 0
    private var flagsA: ByteArray = ByteArray(2)
    private var flagsB: ByteArray = ByteArray(2)
    private lateinit var channels: Array<CurvePoints?>
    lateinit var name: String
    private var opacity: Int = 0
    private var clipping: Int = 0
    private var blendModeCount: Int = 0
    private lateinit var masks: Array<CurveData?>
    private var extraSize: Int = 0

    private var channelFlags = IntArray(4)

    /**
     * チャンネルの総数を取得する
     * @param flags フラグ
     * @return チャンネルの数
     */
    fun countEnabledChannels(flags: ByteArray): Int {
        // Only the low four bits of flags[1] count, and flags[0] is ignored. For example, flags[1]
        // = 0x0B (binary 1011) sets channelFlags[3], [1] and [0] to 1 and returns 3. Entries are
        // only ever set to 1, never reset.
        var count = 0
        if (((flags[1].toInt() shr 3) and 0x01) == 1) {
            channelFlags[3] = 1
            count++
        }
        if (((flags[1].toInt() shr 2) and 0x01) == 1) {
            channelFlags[2] = 1
            count++
        }
        if (((flags[1].toInt() shr 1) and 0x01) == 1) {
            channelFlags[1] = 1
            count++
        }
        if (((flags[1].toInt() shr 0) and 0x01) == 1) {
            channelFlags[0] = 1
            count++
        }
        return count
    }

    override fun read(reader: PsdReader) {
        depth = reader.size
        colorMode = reader.shortValue
        reader.appendBytes(flagsA)
        reader.appendBytes(flagsB)

        // colorMode 1 takes the count from flagsB and any other value takes it from flagsA; the
        // chosen array also fixes which channelFlags entries the CurveData readers below receive.
        val n: Int = if (colorMode == 1) {
            countEnabledChannels(flagsB)
        } else {
            countEnabledChannels(flagsA)
        }

        channels = arrayOfNulls(n)
        for (i in 0 until n) {
            val cp = CurvePoints()
            cp.read(reader)
            channels[i] = cp
        }

        name = reader.readFixedString(4)
        opacity = reader.shortValue
        clipping = reader.shortValue
        blendModeCount = reader.shortValue

        masks = arrayOfNulls(blendModeCount)
        for (i in 0 until blendModeCount) {
            val cd = CurveData(channelFlags)
            cd.read(reader)
            masks[i] = cd
        }

        extraSize = reader.size
    }

    override fun write(writer: PsdWriter) {
        writer.writeByte(depth)
        writer.writeShort(colorMode)
        writer.writeBytes(flagsA)
        writer.writeBytes(flagsB)

        for (i in channels.indices) {
            channels[i]!!.write(writer)
        }

        writer.writeShiftJisString(name)
        writer.writeShort(opacity)
        writer.writeShort(clipping)
        writer.writeShort(blendModeCount)

        for (i in masks.indices) {
            masks[i]!!.write(writer)
        }
        writer.writeByte(extraSize)
    }
}
