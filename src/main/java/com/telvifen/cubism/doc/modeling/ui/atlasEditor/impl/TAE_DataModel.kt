package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.modelImageList.TAE_ModelImageList
import com.telvifen.type.CAffine
import com.telvifen.type.CModelImageGuid
import java.awt.Component

/**
 * What the texture atlas editor edits: the atlases of [modelSource], each as an [AtlasList] with
 * its placed model images, read from the model when the editor opens and written back by
 * [RebuildAtlasAction] when it is confirmed.
 */
class TAE_DataModel(val modelSource: CModelSource) {

    /**
     * Same order as the model's atlases.
     */
    private val atlases: MutableList<AtlasList> = ArrayList()

    /** The drawables that show each model image. */
    val drawablesByModelImage: Map<CModelImageGuid, HashSet<ACDrawableSource>> =
        ModelImageAtlasHelper.collectModelImageDrawables(modelSource).mapValues { HashSet(it.value) }

    /** The canvas showing the selected atlas, redrawn when the placements change. */
    var atlasView: Component? = null

    /** The list of model images, brought up to date when the placements change. */
    var modelImageList: TAE_ModelImageList? = null

    /** Whether the textures of the rebuilt atlases are made at once (else when first drawn). */
    var textureSettings: Boolean = true

    /**
     * Runs after the property initializers above it, so drawablesByModelImage is already filled
     * when createLayer reads it. Keep it below them.
     */
    init {
        for (atlas in modelSource.textureManager.textureAtlases) {
            val list = AtlasList(this, atlas, atlas.name, atlas.width, atlas.height)
            for (entry in atlas.modelImages) {
                // Entries whose model image cannot be found are left out of the editor.
                val image = entry.modelImageOrNull ?: continue
                // The entry's transform takes pixels of the image to pixels of the atlas.
                list.addLayer(createLayer(image, entry), entry.calcModelImageLocalToAtlasTransform())
            }
            atlases.add(list)
        }
    }

    /** The atlases being edited, in the order of the model. */
    fun atlases(): MutableList<AtlasList> = atlases

    /** The atlases with their placed images, for rebuilding the model's atlases. */
    val atlasRoots: List<AtlasList>
        get() = atlases

    /** A layer for [image], placed from [entry] (null for a placement made in the editor). */
    fun createLayer(image: CModelImage, entry: com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas.ModelImageEntry?): TAE__EditLayer_ModelImage =
        TAE__EditLayer_ModelImage(image, entry, drawablesByModelImage[image.guid].orEmpty())

    /** Places [image] on [atlas] at its top left corner, at full size. */
    fun placeModelImage(atlas: AtlasList, image: CModelImage): TAE__EditLayer_ModelImage {
        val layer = createLayer(image, null)
        // A new transform for each call, so two placements never share one transform object.
        atlas.addLayer(layer, CAffine())
        return layer
    }

    /** The model images of the model. */
    val modelImages: List<CModelImage>
        get() = modelSource.textureManager.allModelImages
}
