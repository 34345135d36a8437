/*
 * Flags which size and usage limits a model source goes over, and returns them as a list of
 * Feature values in a fixed order. detectFeatures runs each has-check against the same
 * CModelSource. Each check takes a count or a maximum from the source and passes it to a matching
 * threshold predicate. Most predicates take an optional offset that is added to the count before
 * the comparison. The object keeps no state, so the checks can run in any order.
 */
package com.telvifen.cubism.view.check

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource

object ModelFeatureDetector {
    /**
     * The result follows the order of the checks below, and each Feature appears at most once; an
     * empty list means no limit was exceeded.
     */
    fun detectFeatures(source: CModelSource): List<Feature> {
        val result = ArrayList<Feature>()
        if (hasMultipleTextures(source)) {
            result.add(Feature.TextureNum)
        }
        if (hasLargeTexture(source)) {
            result.add(Feature.TextureSize)
        }
        if (hasManyParameters(source)) {
            result.add(Feature.ParameterNum)
        }
        if (hasManyParts(source)) {
            result.add(Feature.PartsNum)
        }
        if (hasManyArtMeshes(source)) {
            result.add(Feature.ArtMeshNum)
        }
        if (hasManyArtPaths(source)) {
            result.add(Feature.ArtPathNum)
        }
        if (hasManyDeformers(source)) {
            result.add(Feature.DeformerNum)
        }
        if (hasLargeWarpDeformer(source)) {
            result.add(Feature.DeformerDivision)
        }
        if (hasManyKeyformBindings(source)) {
            result.add(Feature.ParameterBindingNum)
        }
        if (hasDrawOrderGroups(source)) {
            result.add(Feature.DrawOrderGroupNum)
        }
        if (hasRepeatParameters(source)) {
            result.add(Feature.RepeatNum)
        }
        if (usesMultiplyColor(source)) {
            result.add(Feature.MultilyColorUse)
        }
        if (usesScreenColor(source)) {
            result.add(Feature.ScreenColorUse)
        }
        if (hasBlendShapes(source)) {
            result.add(Feature.BlendShapeNum)
        }
        if (hasAliases(source)) {
            result.add(Feature.AliasNum)
        }
        return result
    }

    fun hasMultipleTextures(source: CModelSource): Boolean {
        val textureCount = source.textureManager.textureAtlases.size
        return isAboveThreshold(textureCount)
    }

    /**
     * True only when the count plus the offset reaches two or more, e.g. 2 atlases with offset 0
     * gives 2 > 1.
     */
    fun isAboveThreshold(textureCount: Int, offset: Int = 0): Boolean =
        (textureCount + offset > 1)

    fun hasLargeTexture(source: CModelSource): Boolean {
        // Starts below any real size so the first atlas always replaces it; with no atlases it
        // stays Int.MIN_VALUE and the size check returns false.
        var maxSize = Int.MIN_VALUE
        for (texture in source.textureManager.textureAtlases){
            val textureWidth: Int = texture.width
            val textureHeight: Int = texture.height
            // Uses the longer side of the atlas, e.g. a 4096x1024 atlas gives 4096, which is above
            // 2048.
            val currentSize = if (textureWidth > textureHeight) textureWidth else textureHeight
            if (currentSize > maxSize) {
                maxSize = currentSize
            }
        }
        return isTextureSizeLarge(maxSize)
    }

    fun isTextureSizeLarge(size: Int): Boolean {
        return size > 2048
    }

    fun hasManyParameters(source: CModelSource): Boolean {
        val parameterCount = source.parameterSourceSet.sources.size
        return isParameterCountHigh(parameterCount)
    }

    fun isParameterCountHigh(parameterCount: Int, offset: Int = 0): Boolean {
        return parameterCount + offset > 30
    }

    fun hasManyParts(source: CModelSource): Boolean {
        val partsCount = source.allParts.size
        return isPartCountHigh(partsCount)
    }

    /**
     * When temp is false the count is first reduced by one, so 31 parts give 30 and pass, while 32
     * parts go over the limit; with temp true the raw count is compared.
     */
    fun isPartCountHigh(partsCount: Int, offset: Int = 0, temp: Boolean = false): Boolean {
        return adjustCount(partsCount, temp) + offset > 30
    }

    fun adjustCount(count: Int, temp: Boolean): Int {
        return if (temp) count else count - 1
    }

    fun hasManyArtMeshes(source: CModelSource): Boolean {
        val artMeshCount = source.allArtMeshes.size
        return isArtMeshCountHigh(artMeshCount)
    }

    fun isArtMeshCountHigh(artMeshCount: Int, offset: Int = 0): Boolean {
        return artMeshCount + offset > 100
    }

    fun hasManyArtPaths(source: CModelSource): Boolean {
        val artPathCount = source.allArtPaths.size
        return isArtPathCountHigh(artPathCount)
    }

    fun isArtPathCountHigh(artPathCount: Int, offset: Int = 0): Boolean {
        // The limit is three, so the fourth art path is the first to trip it.
        return artPathCount + offset > 3
    }

    fun hasManyDeformers(source: CModelSource): Boolean {
        val deformerCount = source.allDeformers.size
        return isDeformerCountHigh(deformerCount)
    }

    fun isDeformerCountHigh(deformerCount: Int, offset: Int = 0): Boolean {
        return deformerCount + offset > 50
    }

    fun hasLargeWarpDeformer(source: CModelSource): Boolean {
        // Only warp deformers have col and row, so the other deformer types are filtered out
        // first.
        val warpDeformers = ArrayList<CWarpDeformerSource>()
        for (deformer in source.allDeformers){
            if (deformer is CWarpDeformerSource) {
                warpDeformers.add(deformer)
            }
        }
        // largest column or row division among all warp deformers
        var maxDivision = Int.MIN_VALUE
        for (warpDeformer in warpDeformers) {
            val width = warpDeformer.col
            val height = warpDeformer.row
            // Takes the larger of col and row, e.g. a 10x4 grid gives 10, which passes the limit
            // of 9; with no warp deformers the maximum stays Int.MIN_VALUE and the result is
            // false.
            val currentDivision = if (width > height) width else height
            if (currentDivision > maxDivision) {
                maxDivision = currentDivision
            }
        }
        return isWarpGridLarge(maxDivision)
    }

    fun isWarpGridLarge(gridSize: Int): Boolean {
        return gridSize > 9
    }

    fun isProductOver(width: Int, height: Int, coefficient: Int): Boolean {
        // Widens to Long before multiplying, so large dimensions cannot overflow Int.
        return width.toLong() * height > coefficient
    }

    fun hasManyKeyformBindings(source: CModelSource): Boolean {
        // Compares the largest binding count held by any single object, not a total; e.g. objects
        // with 1, 3 and 2 bindings give 3, which is above the limit of 2; with no objects the
        // result is false.
        var maxBindings = Int.MIN_VALUE
        for (deformer in source.allObjects){
            val bindingCount = deformer.keyformGridSource.keyformBindings.size
            if (bindingCount > maxBindings) {
                maxBindings = bindingCount
            }
        }
        return isKeyformBindingHigh(maxBindings)
    }

    fun isKeyformBindingHigh(bindingCount: Int): Boolean {
        return bindingCount > 2
    }

    fun hasDrawOrderGroups(source: CModelSource): Boolean {
        // Counts only the parts whose draw order group is enabled; a third such part trips the
        // limit.
        val groupCount = source.allParts.count { it.enableDrawOrderGroup }
        return isDrawOrderGroupHigh(groupCount)
    }

    fun isDrawOrderGroupHigh(groupCount: Int, offset: Int = 0): Boolean {
        return groupCount + offset > 2
    }

    fun hasRepeatParameters(source: CModelSource): Boolean {
        // Counts only the parameters flagged as repeating; three or more trip the limit.
        val repeatCount = source.parameterSourceSet.count { it.isRepeat }
        return isRepeatCountHigh(repeatCount)
    }

    fun isRepeatCountHigh(repeatCount: Int, offset: Int = 0): Boolean {
        return repeatCount + offset > 2
    }

    fun usesMultiplyColor(source: CModelSource): Boolean {
        // Delegates to the source, so no count or threshold applies here or in usesScreenColor.
        return source.containMultiplyColor()
    }

    fun usesScreenColor(source: CModelSource): Boolean {
        return source.containScreenColor()
    }

    fun hasBlendShapes(source: CModelSource): Boolean {
        // Counts the parameters marked as morph targets; four or more trip the limit.
        val blendShapeCount = source.parameterSourceSet.count { it.isMorphTarget }
        return isBlendShapeCountHigh(blendShapeCount)
    }

    fun isBlendShapeCountHigh(blendShapeCount: Int, offset: Int = 0): Boolean {
        return blendShapeCount + offset > 3
    }

    fun hasAliases(source: CModelSource): Boolean {
        val aliasCount = source.aliasSourceSet.count()
        return isAliasCountHigh(aliasCount)
    }

    fun isAliasCountHigh(aliasCount: Int, offset: Int = 0): Boolean {
        return aliasCount + offset > 2
    }

    /**
     * Each constant matches one check in detectFeatures.
     */
    enum class Feature {
        TextureNum, TextureSize, ParameterNum, PartsNum, ArtMeshNum, ArtPathNum, DeformerNum, DeformerDivision, ParameterBindingNum, DrawOrderGroupNum, RepeatNum, MultilyColorUse, ScreenColorUse, BlendShapeNum, AliasNum
    }
}
