/*
 * Exposes the animation's bound saveAnimation method as a File-and-Boolean function object.
 */
package com.telvifen.cubism.doc.animation

import java.io.File
import kotlin.reflect.KFunction2

private class AnimationSaveReference(animation: CAnimation) : KFunction2<File, Boolean, Boolean> by animation::saveAnimation
