/*
 * A node in the region-assignment search records the region chosen for the part at its index and
 * links to the node for the previous part, so walking parents yields a whole candidate. The root
 * that PairSearch creates has index -1 and no region. Its children get a null parent, so chains
 * stop at the first assigned part. PairSearch calls child and then updateScore, keeping nodes
 * whose falloff product exceeds 0.01.
 */
package com.telvifen.cubism.doc.modeling.ui.template.face

import com.telvifen.cubism.doc.modeling.ui.template.region.Region
import com.telvifen.cubism.doc.modeling.ui.template.weight.Falloff
import com.telvifen.util.MathUtil

class SearchNode(private val search: PairSearch) {

    private var parent: SearchNode? = null
    private var index = -1
    private var region: Region? = null

    var score: Float = 1f
        private set
    var enabled: Boolean = true

    fun parent(): SearchNode? {
        return parent
    }

    fun index(): Int {
        return index
    }

    fun part(): PartGroup? {
        // Null only for the root; otherwise indexes the same parts list that PairSearch iterates.
        return if (index == -1) null else search.parts[index]
    }

    fun region(): Region? {
        return region
    }

    fun totalScore(): Float {
        // Product of the scores along the chain, e.g. node scores 0.5, 0.8 and 1.0 give 0.4.
        return score * (parent?.totalScore() ?: 1f)
    }

    fun hasNext(): Boolean {
        return index + 1 < search.parts.size
    }

    fun regionFor(name: String): Region? {
        if (index == -1) {
            return null
        } else if (search.parts[index].name == name) {
            return region
        } else return parent?.regionFor(name)
    }

    fun findRegion(name: String): Region? = regionFor(name)

    fun findByName(name: String): Region? = regionFor(name)

    fun contains(target: Region): Boolean {
        // Compares by identity, so expansion skips a region already used anywhere in the chain.
        if (region === target) {
            return true
        }
        parent ?: return false
        return parent!!.contains(target)
    }

    fun child(layer: Int, candidate: Region): SearchNode {
        val child = SearchNode(search)
        if (index == -1) {
            child.parent = null
        } else {
            child.parent = this
        }
        child.index = layer
        child.region = candidate
        child.enabled = false
        return child
    }

    /**
     * True only when this node and every ancestor are enabled, meaning the whole chain agrees with
     * the name index.
     */
    fun canExtend(): Boolean {
        if (enabled) {
            return parent == null || parent!!.canExtend()
        }
        return false
    }

    fun updateScore(log: Boolean) {
        val part: PartGroup = this.part()!!
        val list: List<Falloff> = part.falloffs

        var newScore = 1.0f
        val falloffCount = list.size

        for (i in 0 until falloffCount) {
            val falloff = list[i]
            val f = falloff.evaluate(search, this, part, region!!)
            if (log || search.logLevel >= PairSearch.dumpLevel) {
                System.out.printf("  %15s -> %-15s %6.2f%s   %s\n", part.name, region, f, if (f == 0.0f) "#" else " ", list[i])
            }
            newScore *= f
            // A zero factor fixes the product at zero, so the remaining falloffs are not
            // evaluated.
            if (newScore == 0.0f) {
                break
            }
        }
        score = newScore
    }

    fun dump() {
        if (part() == null) return

        val name = part()!!.name
        var lineToPut = ""
        var depth = 0f

        var current: SearchNode? = this
        while (current != null) {
            depth++
            if (current.part() == null) break
            lineToPut = (current.part()!!.name + String.format("[%2d]", current.region()!!.id)) + " > " + lineToPut
            current = current.parent
        }

        val prefix = if (search.nameIndex == null) " " else if (canExtend()) "o" else "x"

        // The first number is the geometric mean of totalScore over depth, e.g. a total of 0.125
        // over three nodes prints 0.500; the prefix is o or x when a name index exists.
        System.out.printf("%s level %2d [%6.3f] [%6.3f] %s\t\t\t\t\t@@Candidate\n", prefix, depth.toInt(), MathUtil.instance.pow(totalScore(), 1.0f / depth), score, lineToPut)
    }
}
