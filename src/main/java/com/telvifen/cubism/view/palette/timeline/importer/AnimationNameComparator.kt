/*
 * Orders animation contents by their source file name without extension, or by the animation name
 * when there is no file. compareValues puts null names first, and any element that is not a
 * CAnimationFileContent throws ClassCastException.
 */
package com.telvifen.cubism.view.palette.timeline.importer

import com.telvifen.cubism.doc.animation.CAnimationFileContent

/**
 * [CAnimationFileContent] を名前で比較する比較器。ソースファイル名（拡張子なし）を優先し、
 * 取得できない場合はアニメーション名へフォールバックする。
 */
class AnimationNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val contentA = o1 as CAnimationFileContent
        val nameA: String? =
            contentA.file?.nameWithoutExtension ?: contentA.animation.getName()
        val contentB = o2 as CAnimationFileContent
        val nameB: String? =
            contentB.file?.nameWithoutExtension ?: contentB.animation.getName()
        return compareValues(nameA, nameB)
    }
}
