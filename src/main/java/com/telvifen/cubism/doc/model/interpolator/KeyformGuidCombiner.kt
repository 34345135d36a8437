/*
 * Lists every combination of candidate values for the parameters on a source's keyform grid axes
 * and collects the GUIDs of keyforms found there. findCombinations checks that the targets cover
 * every axis parameter and drops unused targets. collectCombinations then recurses, building one
 * valued copy per axis in a shared LinkedList and querying the grid once the list is full. For
 * example, axes with values [0, 1] and [-1, 0, 1] give six lookups.
 */
package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.type.CFormGuid
import java.util.ArrayList
import java.util.LinkedList

/**
 * KeyformGridと指定パラメータの値の組み合わせから、実際につかうキーフォームのGUIDを探す。
 *
 * 利用可能なフォームがない場合は何も返さない
 */
object KeyformGuidCombiner {
    fun findCombinations(source: ACParameterControllableSource, targets: List<Pair<CParameter, List<Float>>>): List<CFormGuid> {
        val keys = source.keyformGridSource.keyformBindings.map { it.parameter }
        val targetKeys = targets.map { it.first.source }

        // Matching is by each parameter's source, so one missing axis yields an empty list.
        if (!targetKeys.containsAll(keys)) return arrayListOf<CFormGuid>()

        // 利用対象のみ抜き出す
        val params = targets.filter { keys.contains(it.first.source) }

        // paramsのすべての組み合わせでfindKeyformできるならそれ
        val collected = arrayListOf<CFormGuid>()
        collectCombinations(params, source, 0, LinkedList<CParameter>(), collected)
        return collected
    }

    private fun collectCombinations(organizingTargets: List<Pair<CParameter, List<Float>>>, grid: ACParameterControllableSource, index: Int, organizingParamSet: LinkedList<CParameter>, out: ArrayList<CFormGuid>) {
        // The list is full when every target holds a value; with no targets, one lookup runs with
        // an empty set.
        if (organizingParamSet.size >= organizingTargets.size) {
            // 最後まで到達したので、このパラメータセットでキーフォームあるか調べる
            val param = CParameterSet()
            organizingParamSet.forEach { param.add(it) }
            val keyform = grid.keyformGridSource.findKeyform(param)
            if (keyform != null) {
                out.add(keyform.guid)
            }
            return
        }

        // Indexのパラメータにつき、テンプレートのすべての値パターンについて
        val targetParam = organizingTargets[index]
        // A target with no candidate values stops this branch, so nothing is collected.
        for (i in targetParam.second.indices) {
            // Each value gets its own copy, so the template parameters in targets are never
            // changed.
            val valueTargetParam = targetParam.first.reflectCopy() as CParameter
            // すべて複製して、テンプレートパラメータの各パターンの値を描き込む
            valueTargetParam.value = targetParam.second[i]
            organizingParamSet.add(valueTargetParam)
            collectCombinations(organizingTargets, grid, index + 1, organizingParamSet, out)
            // Removing the last copy backtracks, so the next value reuses this depth; without it,
            // later lookups would use the wrong sets.
            organizingParamSet.removeLast()
        }
    }
}
