/*
 * Holds the pair of sliders for one face part: a primary and a secondary RefreshTask built with
 * the same owner, edit mode and part type. Values are read straight from each slider, not from the
 * task's last applied value. The optional parent tasks are passed through, so after applying, a
 * slider can copy its value into a disabled parent.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main

class FaceContext(
    owner: FaceDeformer,
    editMode: CModelingEditMode_Main,
    val partType: FaceSliderPart,
    isPrimaryEnabled: Boolean,
    isSecondaryEnabled: Boolean,
    primaryInitialValue: Int,
    secondaryInitialValue: Int,
    primaryParent: RefreshTask? = null,
    secondaryParent: RefreshTask? = null
) {
    private val primarySlider: RefreshTask = RefreshTask(
        owner = owner,
        editMode = editMode,
        type = partType,
        isPrimary = true,
        enabled = isPrimaryEnabled,
        value = primaryInitialValue,
        parent = primaryParent
    )

    private val secondarySlider: RefreshTask = RefreshTask(
        owner = owner,
        editMode = editMode,
        type = partType,
        isPrimary = false,
        enabled = isSecondaryEnabled,
        value = secondaryInitialValue,
        parent = secondaryParent
    )

    fun getPrimarySlider(): RefreshTask = primarySlider

    fun getSecondarySlider(): RefreshTask = secondarySlider

    fun getPrimaryValue(): Int = primarySlider.slider.value

    fun getSecondaryValue(): Int = secondarySlider.slider.value

    /**
     * Without the JvmName, this property's getter would compile to getPrimaryValue() and clash on
     * the JVM with the function of that name.
     */
    @get:JvmName("primaryValue_")
    val primaryValue: Int get() = getPrimaryValue()

    @get:JvmName("secondaryValue_")
    val secondaryValue: Int get() = getSecondaryValue()

    fun setPrimaryEnabled(enabled: Boolean) {
        primarySlider.slider.isEnabled = enabled
    }

    fun setPrimaryValue(value: Int) {
        primarySlider.slider.value = value
    }
}
