package com.telvifen.cubism.doc.modeling.editor

import app.text.Messages
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout.LayoutSettings
import com.telvifen.inspector.AInspectableObject
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.CInspectableObjectDef
import com.telvifen.inspector.EnumDef
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.StringDef
import com.telvifen.type.CArrayList
import com.telvifen.type.CModelImageGuid
import com.telvifen.ui.CWidget
import com.telvifen.ui.control.CComboBox
import com.telvifen.util.UUConfig

/**
 * Texture atlases of a model: making new atlases, the settings asked for them, and which
 * drawables use each model image.
 */
object Editor_Texture {
    /** Which model images a new atlas takes in when it is made. */
    enum class TextureAtlasAutoInsertType {
        /** None: the atlas starts empty. */
        NONE,

        /** The model images that are in no atlas yet. */
        UNUSED,

        /** Every model image of the model. */
        ALL;

        /**
         * These labels are what the combo box shows.
         */
        override fun toString(): String = when (this) {
            NONE -> Messages.identity("None")
            UNUSED -> Messages.identity("Images not in an atlas")
            ALL -> Messages.identity("All images")
        }
    }

    /** Sizes a texture atlas can have. */
    enum class TextureSizeType(val size: Int) {
        /**
         * Powers of two from 256 to 8192.
         */
        SIZE_256(256), SIZE_512(512), SIZE_1024(1024), SIZE_2048(2048), SIZE_4096(4096), SIZE_8192(8192);

        override fun toString(): String = "$size px"

        companion object {
            /**
             * A size that is not listed, such as 3000, falls back to SIZE_2048.
             */
            fun of(size: Int): TextureSizeType = values().firstOrNull { it.size == size } ?: SIZE_2048
        }
    }

    /** Name and size of a new texture atlas. */
    @InspectableClass
    open class TextureAtlasSetting(textureName: String, widthType: TextureSizeType, heightType: TextureSizeType) {
        /**
         * The order values set the order of the fields in the inspector, with gaps of 100 between
         * them.
         */
        @StringDef(name = "Name", order = 100)
        var textureName: String = textureName

        @EnumDef(name = "Width", order = 200)
        var widthType: TextureSizeType = widthType

        @EnumDef(name = "Height", order = 300)
        var heightType: TextureSizeType = heightType

        companion object {
            /** The settings of a new atlas of [modelSource]: a name not used yet, the last size. */
            fun create(modelSource: CModelSource): TextureAtlasSetting =
                TextureAtlasSetting(newAtlasName(modelSource), savedSize(KEY_WIDTH), savedSize(KEY_HEIGHT))
        }
    }

    /** How the model images of a new atlas are taken in and laid out; edited in a [LayoutSettingsHolder]. */
    class LayoutSetting(insertType: TextureAtlasAutoInsertType, val autoLayout: LayoutSettings) : AInspectableObject() {
        var insertType: TextureAtlasAutoInsertType = insertType

        override fun createInspectableUi(): LayoutSettingsHolder = LayoutSettingsHolder()
    }

    /** The inspector UI of [LayoutSetting]s: the choice of the insert type, applied to all of them. */
    class LayoutSettingsHolder : AInspectableUiFactory<LayoutSetting>() {
        /**
         * The combo lists NONE, UNUSED and ALL, labelled by their toString.
         */
        private val comboBox = CComboBox(TextureAtlasAutoInsertType.values().toList())

        override val widget: CWidget = comboBox

        init {
            comboBox.setOnSelected(InsertTypeChangeHandler(this))
        }

        override fun updateWidget() {
            // Only the first value is shown; with several objects, the combo does not show if
            // their insert types differ.
            values.firstOrNull()?.let { comboBox.setSelectedItem(it.insertType, false) }
        }
    }

    /** Name, size and layout of a new texture atlas. */
    @InspectableClass
    class TextureAtlasSetting_Ext(
        textureName: String,
        widthType: TextureSizeType,
        heightType: TextureSizeType,
        @property:CInspectableObjectDef(name = "Layout", order = 400) val layoutSetting: LayoutSetting
    ) :
        TextureAtlasSetting(textureName, widthType, heightType) {

        /** Keeps the choices, so that the next new atlas starts from them. */
        fun saveSetting() {
            UUConfig.put(KEY_WIDTH, widthType.size)
            UUConfig.put(KEY_HEIGHT, heightType.size)
            // Stored as the enum name so that valueOf in create can read it back.
            UUConfig.put(KEY_INSERT, layoutSetting.insertType.name)
            val layout = layoutSetting.autoLayout
            UUConfig.put("AtlasAutoLayoutSetting.layerMargin", layout.layerMargin)
            UUConfig.put("AtlasAutoLayoutSetting.isModelImageLayout", layout.modelImageLayout)
            UUConfig.put("AtlasAutoLayoutSetting.layoutScale", layout.layoutScale)
            UUConfig.put("AtlasAutoLayoutSetting.isRotateAvailable", layout.rotateAvailable)
        }

        companion object {
            fun create(modelSource: CModelSource): TextureAtlasSetting_Ext {
                // A saved name that is no enum constant, or a value that is not a String, throws
                // inside runCatching and gives UNUSED.
                val insert = runCatching { TextureAtlasAutoInsertType.valueOf(UUConfig.getValue(KEY_INSERT, TextureAtlasAutoInsertType.UNUSED.name) as String) }
                    .getOrDefault(TextureAtlasAutoInsertType.UNUSED)
                return TextureAtlasSetting_Ext(newAtlasName(modelSource), savedSize(KEY_WIDTH), savedSize(KEY_HEIGHT),
                    LayoutSetting(insert, LayoutSettings.createDefault()))
            }
        }
    }

    /** New size of a texture atlas. */
    @InspectableClass
    class TextureAtlasResizeSetting(widthType: TextureSizeType, heightType: TextureSizeType) {
        @EnumDef(name = "Width", order = 100)
        var widthType: TextureSizeType = widthType

        @EnumDef(name = "Height", order = 200)
        var heightType: TextureSizeType = heightType
    }

    private const val KEY_WIDTH = "Editor_Texture.atlasWidth"
    private const val KEY_HEIGHT = "Editor_Texture.atlasHeight"
    private const val KEY_INSERT = "Editor_Texture.insertType"

    /**
     * A missing or non-numeric saved value gives 2048; a number that is not a listed size also
     * ends as SIZE_2048 through of().
     */
    private fun savedSize(key: String): TextureSizeType =
        TextureSizeType.of((UUConfig.getValue(key, TextureSizeType.SIZE_2048.size) as? Number)?.toInt() ?: TextureSizeType.SIZE_2048.size)

    private fun newAtlasName(modelSource: CModelSource): String {
        val used = modelSource.textureManager.textureAtlases.map { it.name }.toSet()
        // Starting at the atlas count: with texture_00 and texture_01, this gives texture_02; if
        // that name is already taken, 03 is tried, and so on. %02d pads only to two digits, so 100
        // gives texture_100.
        var i = modelSource.textureManager.textureAtlases.size
        while ("texture_%02d".format(i) in used) i++
        return "texture_%02d".format(i)
    }

    /**
     * A new atlas [name] of [width] x [height] pixels with the model images [insertType] takes in;
     * it is not added to the model.
     */
    fun createTextureAtlas(modelSource: CModelSource, name: String, width: Int, height: Int, insertType: TextureAtlasAutoInsertType): CTextureAtlas {
        val atlas = CTextureAtlas(name, width, height)
        val textureManager = modelSource.textureManager
        val images = when (insertType) {
            TextureAtlasAutoInsertType.NONE -> emptyList()
            TextureAtlasAutoInsertType.ALL -> textureManager.allModelImages
            TextureAtlasAutoInsertType.UNUSED -> {
                // The guids of the images already in any atlas; an image in several atlases is
                // counted once.
                val inAtlas = textureManager.textureAtlases.flatMap { a -> a.modelImages.map { it.modelImageGuid } }.toSet()
                textureManager.allModelImages.filter { it.guid !in inAtlas }
            }
        }
        for (image in images) {
            // Each entry points back to the new atlas.
            atlas.modelImages.add(CTextureAtlas.ModelImageEntry(image).also { it.atlas = atlas })
        }
        return atlas
    }

    /** Makes a new atlas (see [createTextureAtlas]) and adds it to the model. */
    fun addTextureAtlas(modelSource: CModelSource, name: String, width: Int, height: Int, insertType: TextureAtlasAutoInsertType): CTextureAtlas {
        val atlas = createTextureAtlas(modelSource, name, width, height, insertType)
        // The model instances are updated only after the atlas is in the texture manager.
        modelSource.textureManager.addTextureAtlas(atlas, -1)
        modelSource.updateModelInstances()
        return atlas
    }

    /** The drawables that show each model image (through the model image input of their texture). */
    fun collectModelImageDrawables(modelSource: CModelSource): HashMap<CModelImageGuid, CArrayList<ACDrawableSource>> {
        val result = HashMap<CModelImageGuid, CArrayList<ACDrawableSource>>()
        for (drawable in modelSource.allDrawables) {
            // Drawables without a texture input or a model image input are skipped.
            val guid = drawable.textureInputExtension?.modelImageInput?.modelImageGuid ?: continue
            // A model image shown by several drawables collects all of them, in the order of
            // allDrawables; images no drawable shows get no key.
            result.getOrPut(guid) { CArrayList() }.add(drawable)
        }
        return result
    }
}
