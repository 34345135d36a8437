package com.telvifen.graphics.cachedImage

import com.telvifen.serialize.SerializableClass

/**
 * What a user asks of [CCachedImageManager.getCachedImage]: the reduction it needs.
 */
@SerializableClass
class CachedImageParam(private val type: CachedImageType) {

    /** A request for the image reduced by [reductionRatio] */
    constructor(reductionRatio: Int) : this(CachedImageType.forReductionRatio(reductionRatio))

    /**
     * May be DEFAULT; resolve it before calling getScale, which throws for DEFAULT.
     */
    fun getType(): CachedImageType = type
}
