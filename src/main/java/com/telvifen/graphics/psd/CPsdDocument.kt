/*
 * Holds a PSD document as five sections: header, color mode data, image resources, layer and mask
 * info, and image data. They are read in that order from one PsdReader, and PsdWriter writes them
 * in the same order. A document comes from load, parse or create, and create can also add one
 * transparent default layer. addLayer, addLayers and writeLayerPixels change the layer records and
 * then patch the stored section lengths, so a later save writes sizes that match the content. The
 * lateinit sections must be set before any accessor or edit runs.
 */
package com.telvifen.graphics.psd

import com.telvifen.graphics.psd.colormode.ColorModeData
import com.telvifen.graphics.psd.header.Header
import com.telvifen.graphics.psd.io.RleCodec
import com.telvifen.graphics.psd.layer.ChannelImageData
import com.telvifen.graphics.psd.layer.ImageData
import com.telvifen.graphics.psd.layer.ImageResource
import com.telvifen.graphics.psd.layer.ImageResources
import com.telvifen.graphics.psd.layer.Layer
import com.telvifen.graphics.psd.layer.LayerAndMaskInfo
import com.telvifen.graphics.psd.layer.LayerBlendingRangeData
import com.telvifen.graphics.psd.layer.LayerInfo
import com.telvifen.graphics.psd.layer.LayerList
import com.telvifen.graphics.psd.layer.LayerMask
import com.telvifen.graphics.psd.layer.info.BlendClippedElements
import com.telvifen.graphics.psd.layer.info.BlendInteriorElements
import com.telvifen.graphics.psd.layer.info.FlagsInfo
import com.telvifen.graphics.psd.layer.info.GlobalLayerMaskInfo
import com.telvifen.graphics.psd.layer.info.KnockoutEffect
import com.telvifen.graphics.psd.layer.info.MetadataBlock
import com.telvifen.graphics.psd.layer.info.RawData
import com.telvifen.graphics.psd.layer.info.ReferencePointInfo
import com.telvifen.graphics.psd.layer.info.SolidColorBlock
import com.telvifen.graphics.psd.layer.info.UnicodeLayerName

import app.text.Messages

import java.awt.image.BufferedImage
import java.io.File

import javax.swing.event.EventListenerList

import jp.telvifen.type_editor.LDRect
import jp.lanlanex.graphics.ImageTools
import jp.lanlanex.util.DebugFlags
import jp.lanlanex.util.FileUtil
import jp.lanlanex.util.TimeLogger
import jp.lanlanex.util.Tracer

class CPsdDocument {

    /**
     * Reads through to the header, so it throws if header has not been set yet.
     */
    val width: Int
        get() = header.width

    val height: Int
        get() = header.height

    lateinit var header: Header

    lateinit var colorModeData: ColorModeData

    /**
     * Holds the image resources section, the third one read and written.
     */
    lateinit var layerInfo: ImageResources

    lateinit var layerMaskInfo: LayerAndMaskInfo

    lateinit var imageData: ImageData

    /**
     * Only load sets this, so reading it on a document from parse or create throws.
     */
    lateinit var file: File

    private var listenerList = EventListenerList()

    /**
     * The order of these reads must match the file layout, because each section reader continues
     * from wherever the previous one left the shared reader. Tracer.reset is called before any
     * section is read.
     */
    private fun readSections(reader: PsdReader) {
        Tracer.reset()

        header = Header.read(reader)
        colorModeData = ColorModeData.read(reader)
        layerInfo = ImageResources.read(reader)
        layerMaskInfo = LayerAndMaskInfo.read(reader)
        imageData = ImageData.read(reader)
    }


    /**
     * The layer-and-mask length is refreshed after each single record, so it stays in step with
     * every call.
     */
    fun addLayer(layer: Layer) {
        layerMaskInfo.layerInfo.addLayerRecord(layer)
        layerMaskInfo.updateDataLength()
    }

    fun addLayers(layers: LayerList) {
        // Records are added from the last layer of the list back to the first, and the length is
        // refreshed only once, after all of them.
        val rIter = layers.getLayers().reversed()
        for (layer in rIter) {
            layerMaskInfo.layerInfo.addLayerRecord(layer)
        }
        layerMaskInfo.updateDataLength()
    }


    /**
     * 画像を指定した位置に書き込み
     */
    fun setLayerImage(bufferedImage: BufferedImage, layer: Layer, offsetX: Int, offsetY: Int, defaultColor: Int) {
        // Only int ARGB images pass, because alpha is taken from the top byte of each int pixel.
        // The assert only runs when the JVM has assertions enabled.
        val canWriteRGBA = bufferedImage.type == BufferedImage.TYPE_INT_ARGB || bufferedImage.type == BufferedImage.TYPE_INT_ARGB_PRE
        assert(canWriteRGBA)

        val pixels = ImageTools.getPixels(bufferedImage)

        val w = bufferedImage.width
        val h = bufferedImage.height

        // Holds one byte per pixel in row-major order, at index x + y * w.
        val alphaChannelData = ByteArray(w * h)

        // アルファチャンネルを取り出す
        for (y in h - 1 downTo 0) {
            for (x in w - 1 downTo 0) {
                // Example: pixel 0x80FF0000 gives alpha 0x80, which is 128. The colour bytes are
                // dropped, and only this alpha channel is written.
                val t = 0xFF and (pixels[x + y * w] shr 24)

                alphaChannelData[x + y * w] = t.toByte()
            }
        }
        writeLayerPixels(alphaChannelData, layer, offsetX, offsetY, bufferedImage.width, bufferedImage.height, defaultColor)
    }

    /**
     * Channel画像書き込み
     */
    fun writeLayerPixels(channelImageBytes: ByteArray, layer: Layer, offsetX: Int, offsetY: Int, width: Int, height: Int, defaultColor: Int) {
        // The target rectangle must lie within the document, but these checks only bind when
        // assertions are enabled.
        val rect = LDRect(offsetX, offsetY, width, height)
        assert(rect.getMaxX() <= this.width)
        assert(rect.getMaxY() <= this.height)

        // マスクの追加情報の伸びを計算するため、元のサイズを記録
        val oldMaskInfoLength = layer.getRecord()!!.getExtraDataLength()

        // マスク情報を変更
        val mask = LayerMask()
        mask.defaultColor = defaultColor
        mask.bounds = rect
        mask.dataSize = 20

        layer.setMask(mask)

        val record = layer.getRecord()!!
        // The record's additional-info count grows by one on every call.
        record.setAdditionalInfoCount(record.getAdditionalInfoCount() + 1)

        // Captured before appending, so the difference below is exactly the bytes this call adds.
        val oldImageDataLength = layer.getChannelImageData()!!.getTotalSize()

        layer.getChannelImageData()!!.appendChannel(channelImageBytes, width)

        // Runs after appendChannel so the record picks up the appended channel, and
        // recalculateLength then works on the updated record.
        layer.getRecord()!!.applyChannelImageData(layer.getChannelImageData()!!, 5)
        layer.getRecord()!!.recalculateLength()

        // 差分計算
        val totalAdditionalSize = (layer.getChannelImageData()!!.getTotalSize() - oldImageDataLength) +
                (layer.getRecord()!!.getExtraDataLength() - oldMaskInfoLength)

        // レイヤー情報データ長さを上書き
        val layerInfoSection = layerMaskInfo.layerInfo
        // Both enclosing lengths grow by the same delta. Example: channel data going from 4000 to
        // 5000 bytes and extra data from 40 to 60 adds 1020 to each.
        layerInfoSection.dataLength += totalAdditionalSize
        layerMaskInfo.dataLength += totalAdditionalSize

        // The layer is marked not dirty only after all lengths are patched.
        layer.setDirty(false)
    }


    fun save(file: File) {
        TimeLogger.start("save @PSDDocument")

        // A new writer is used for each save; write errors are printed there and passed on.
        val writer = PsdWriter()
        writer.write(this, file)

        TimeLogger.stop("save @PSDDocument")
    }


    fun toLayerArray(): Array<Layer> {
        // Any failure while reaching the records, including a section that was never set, is
        // wrapped in PsdException.
        try {
            return layerMaskInfo.layerInfo.layerRecords.toTypedArray()
        } catch (e: Throwable) {
            throw PsdException(e)
        }
    }

    /**
     * Debug aid: a PsdException from toLayerArray is printed here rather than thrown.
     */
    fun dumpLayers(msg: String) {
        try {
            this.printLayers(this.toLayerArray(), msg)
        } catch (e: PsdException) {
            e.printStackTrace()
        }
    }

    private fun printLayers(layers: Array<Layer>, msg: String) {
        // Each layer prints as its name followed by its summary in brackets, between two marker
        // lines.
        System.out.printf("----------- $msg ----------\t\t\t\t\t@@PSDDocument\n")
        for (l in layers) {
            System.out.printf("%s [%s]\n", l.getName(), l.getSummary())
        }
        System.out.printf("----------------------------\t\t\t\t\t@@PSDDocument\n")
    }

    companion object {
        private var debugEnabled = false

        init {
            if (debugEnabled && DebugFlags.isEnabled()) {
                println(" < DEBUG : jp.lanlanex.design.psd.PSDDocument > ")
            }
        }

        /**
         * Reads the whole file into memory, parses it, then records the file. RleCodec.trimBuffer
         * is only reached after a parse that returned.
         */
        fun load(file: File, silent: Boolean, strict: Boolean): CPsdDocument {
            TimeLogger.start("load @PSDDocument")

            val data = FileUtil.readBytes(file)
            val ret = parse(data, silent, strict)
            ret.file = file

            TimeLogger.stop("load @PSDDocument")
            RleCodec.trimBuffer()

            return ret
        }

        /**
         * silent and strict are copied to the reader before any section is read.
         */
        fun parse(data: ByteArray, silent: Boolean, strict: Boolean): CPsdDocument {
            val document = CPsdDocument()
            val reader = PsdReader(data, document)
            reader.strict = strict

            // silent 指定がなければ読み込み中の詳細ログを抑止する
            if (!silent) {
                reader.silent = true
            }
            // Any parse error propagates from here, so no partly read document is returned.
            document.readSections(reader)

            reader.silent = false
            return document
        }

        /**
         * 色系統とサイズを指定して新規作成
         */
        fun create(width: Int, height: Int, colorDepth: Int, addEmptyLayer: Boolean): CPsdDocument {
            // Builds every section in file order, so the result can be saved without loading
            // anything.
            val document = CPsdDocument()

            document.header = Header(
                    width, height, colorDepth,
                    1, 8, 3
            )

            document.colorModeData = ColorModeData()

            // The single resource carries two zero bytes, and its declared size and info length
            // both match those two bytes.
            document.layerInfo = ImageResources()
            val i = ImageResource()
            i.id = 0x0400
            i.name = "TargetLayer"
            i.dataSize = 2

            i.info = RawData()
            i.info.data = ByteArray(2)
            i.info.setLength(2)

            document.layerInfo.resources.add(i)
            // Computed only after the resource is added, so the length covers it.
            document.layerInfo.dataLength = document.layerInfo.computeSize() - 4

            document.layerMaskInfo = LayerAndMaskInfo()
            document.layerMaskInfo.layerInfo = LayerInfo()
            document.layerMaskInfo.globalMaskInfo = GlobalLayerMaskInfo()


            document.imageData = ImageData(width, height, colorDepth)

            // The layer is added last, after layerMaskInfo exists, because addLayer writes into
            // it.
            if (addEmptyLayer) {
                addDefaultLayer(width, height, colorDepth, document)
            }

            return document
        }

        /**
         * Builds a full-canvas layer from a new ARGB image, whose pixels start at 0 and so are
         * fully transparent.
         */
        private fun addDefaultLayer(width: Int, height: Int, colorDepth: Int, document: CPsdDocument) {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            val channelImageData = ChannelImageData(image, colorDepth)

            val layer = Layer(
                    Messages.translate("CUBI-1290"),
                    width,
                    height, colorDepth, channelImageData, 1
            )

            layer.getRecord()!!.setFlags(9)

            run {
                val IGNORE = byteArrayOf(0x62.toByte(), 0x67.toByte(), 0x6e.toByte(), 0x64.toByte())//bgnd
                layer.getRecord()!!.getAdditionalInfos().add(UnicodeLayerName(4, "lnsr", IGNORE))
            }

            layer.getRecord()!!.getAdditionalInfos().add(BlendClippedElements.create(1))
            layer.getRecord()!!.getAdditionalInfos().add(BlendInteriorElements.create(0))
            layer.getRecord()!!.getAdditionalInfos().add(KnockoutEffect.create(0))
            layer.getRecord()!!.getAdditionalInfos().add(FlagsInfo.create(0x0D))

            val solider = ByteArray(8)
            layer.getRecord()!!.getAdditionalInfos().add(SolidColorBlock.create(solider))
            layer.getRecord()!!.getAdditionalInfos().add(MetadataBlock.create(1))
            val ref = IntArray(8)
            layer.getRecord()!!.getAdditionalInfos().add(ReferencePointInfo.create(ref))

            layer.getRecord()!!.setBlendingRanges(LayerBlendingRangeData.createDefault())
            // Runs after every additional info and the blending ranges are attached, so the length
            // covers them, and before the layer is handed to addLayer.
            layer.getRecord()!!.recalculateLength()

            document.addLayer(layer)
        }

    }
}
