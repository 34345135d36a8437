/*
 * Pairs a pass or fail flag with the consistency category it describes.
 */
package com.telvifen.cubism.doc.model.motionSync

data class ConsistencyInfo(
    val isVerified: Boolean,
    val type: ConsistencyType
)
