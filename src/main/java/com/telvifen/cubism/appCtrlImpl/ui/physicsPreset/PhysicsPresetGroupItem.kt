package com.telvifen.cubism.appCtrlImpl.ui.physicsPreset

import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.gameData.physics.CPhysicsInput
import com.telvifen.type.CParameterGuid

/**
 * An input preset group made usable for one model: each entry becomes a [CPhysicsInput] on the
 * model's parameter of that id (the counterpart of [PhysicsPresetGroup] for inputs). Entries
 * whose parameter the model does not have are left out.
 *
 * @param parameterGuidOf the guid of the model's parameter with the given id, or null
 */
class PhysicsPresetGroupItem(
    group: CPhysicsPreset.Group,
    parameterGuidOf: (String) -> CParameterGuid?,
    val isEnabled: Boolean = false
) : PhysicsPresetInput {

    override val name: String = group.name

    /**
     * Only Entry items become inputs, and entries whose source id has no parameter in the model
     * are dropped, so the list can be shorter than the group.
     */
    override val inputs: List<CPhysicsInput> = group.items.filterIsInstance<CPhysicsPreset.Entry>().mapNotNull { entry ->
        val guid = parameterGuidOf(entry.source) ?: return@mapNotNull null
        CPhysicsInput().apply {
            source = guid
            type = entry.type
            // The scale goes only to the field of the entry's type; the other scale fields keep
            // the values a new CPhysicsInput starts with.
            when (entry.type) {
                CPhysicsController.CPhysicsSourceType.SRC_TO_X -> translationScale.x = entry.scale
                CPhysicsController.CPhysicsSourceType.SRC_TO_Y -> translationScale.y = entry.scale
                CPhysicsController.CPhysicsSourceType.SRC_TO_G_ANGLE -> angleScale = entry.scale
            }
            weight = entry.weight
            isReverse = entry.reflect
        }
    }

    override fun toString(): String = name
}
