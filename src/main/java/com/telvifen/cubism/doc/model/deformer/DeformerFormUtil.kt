/*
 * Reads and writes opacity, multiply color and screen color on a form that is either a deformer
 * form or a drawable form. The public functions at the end only delegate to the private helpers,
 * which check the form's type. Any other form type reads as null and ignores writes.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.drawable.ACDrawableForm
import com.telvifen.type.CFloatColor

/**
 * Formの読み込み
 * @param form [ACForm]
 */
private fun readOpacity(form: ACForm): Float? {
    if (form is ACDeformerForm) {
        return form.opacity
    }
    if (form is ACDrawableForm) {
        return form.opacity
    }
    // A form that is neither a deformer form nor a drawable form has no opacity here.
    return null
}

/**
 * Formの書き込み
 */
private fun writeOpacity(form: ACForm, n: Float?) {
    // A null value leaves the form unchanged rather than clearing its opacity.
    if (n != null) {
        if (form is ACDeformerForm) {
            form.opacity = n
        }
        if (form is ACDrawableForm) {
            form.opacity = n
        }
    }
}

/**
 * Formの読み込み
 */
private fun readMultiplyColor(form: ACForm): CFloatColor? {
    if (form is ACDeformerForm) {
        return form.multiplyColor
    }
    if (form is ACDrawableForm) {
        return form.multiplyColor
    }
    return null
}

/**
 * Formの読み込み
 */
private fun readScreenColor(form: ACForm): CFloatColor? {
    if (form is ACDeformerForm) {
        return form.screenColor
    }
    if (form is ACDrawableForm) {
        return form.screenColor
    }
    return null
}

fun getOpacity2(form: ACForm): Float? = readOpacity(form)

fun setOpacity2(form: ACForm, n: Float?) = writeOpacity(form, n)

fun getMultiplyColor2(form: ACForm): CFloatColor? = readMultiplyColor(form)

fun getScreenColor2(form: ACForm): CFloatColor? = readScreenColor(form)
