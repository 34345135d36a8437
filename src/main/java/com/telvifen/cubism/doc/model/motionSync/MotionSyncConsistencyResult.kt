/*
 * Links one motion-sync setting source to the outcome of its consistency check.
 */
package com.telvifen.cubism.doc.model.motionSync

data class MotionSyncConsistencyResult(
    var setting: CMotionSyncSettingSource,
    var info: ConsistencyInfo
)
