/*
 * Searches breadth-first for an assignment of regions to parts. search grows the queue one part
 * per level, and expand scores every unused region for the next part through SearchNode and that
 * part's falloffs, keeping only children above 0.01. Once every queued node covers all parts,
 * findBest ranks them with the parts' weights, using only the parts whose region differs among
 * candidates. The winner is stored in best, which bestAssignment turns into a name-to-region map,
 * so search must run first. An optional name index marks the nodes that agree with it and triggers
 * diagnostic dumps.
 */
package com.telvifen.cubism.doc.modeling.ui.template.face

import com.telvifen.cubism.doc.modeling.ui.template.region.Region
import com.telvifen.cubism.doc.modeling.ui.template.region.RegionGroup
import com.telvifen.cubism.doc.modeling.ui.template.region.RegionNameIndex
import com.telvifen.cubism.doc.modeling.ui.template.weight.Weight

class PairSearch(private val source: PartSource, private val group: RegionGroup, val nameIndex: RegionNameIndex?) {

    /**
     * The group must already hold its regions, because every level of the search tries each of
     * them.
     */
    private val regions: List<Region> = group.regions!!
    /**
     * Fetched once; SearchNode indices point into this list, so its order is the order in which
     * parts get regions.
     */
    val parts: List<PartGroup> = source.asList()

    private var queue = ArrayList<SearchNode>()
    private var best: SearchNode? = null

    var logLevel = LEVEL_TWO
        private set

    /**
     * Returns how many complete candidates remain: with 0, best is null; with 1, that node is
     * taken directly; with more, findBest chooses.
     */
    fun search(): Int {
        val head = SearchNode(this)
        queue.clear()
        queue.add(head)
        var level = -1

        // Breadth-first expansion: each level assigns a region to the next part.
        while (queue.size > 0) {
            val parent = queue[0]
            level = parent.index() + 1
            // Queue entries stay in level order, so once the front node covers the last part every
            // queued node does too. With no parts, the root itself is left as the single result.
            if (level >= parts.size) {
                break
            }
            queue.removeAt(0)
            val part = parts[level]

            val nodes = expand(parent) ?: continue
            if (nodes.size > 0) {
                queue.addAll(nodes)
            }
        }

        if (queue.size > 1) {
            best = findBest()
            if (logLevel >= LEVEL_THREE)
                System.out.printf("--- best pair ---\t\t\t\t\t@@AzManager\n")
            best!!.dump()
        } else if (queue.size == 1) {
            this.best = queue[0]
        } else {
            best = null
        }
        return queue.size
    }

    private fun findBest(): SearchNode {
        var bestIndex = -1
        var bestScore = 0f
        val scores = FloatArray(queue.size)
        val usedRegions: HashMap<String, HashSet<Region>> = collectNodes()
        // Weights are only computed for parts whose region differs between candidates.
        val partRegionMaxMap: HashMap<String, HashMap<Region, Float>> = HashMap()
        for (name in usedRegions.keys) {
            val regionSet: HashSet<Region> = usedRegions[name]!!
            val regionArray: Array<Region> = regionSet.toTypedArray()
            if (regionArray.size < 2) {
                continue
            }
            val part = findPart(name)
            val weights = part!!.weights
            val maxMap = HashMap<Region, Float>()
            // Each contested region starts at a factor of 1.0, and the part's weights are then
            // given this map together with region usage for every part.
            for (region: Region in regionArray) {
                maxMap[region] = 1.0f
            }
            for (weight: Weight in weights) {
                weight.apply(this, usedRegions, part, regionArray, maxMap)
            }
            partRegionMaxMap[name] = maxMap
        }
        val size = queue.size
        for (i in 0 until size) {
            val head = queue[i]
            // A candidate's score is the product of its factors for contested parts, e.g. 0.8 and
            // 0.5 give 0.4. Parts that got the same region in every candidate add nothing.
            var score = 1f
            var current: SearchNode? = head
            while (current != null) {
                val part = current.part()!!
                val partName = part.name
                val region = current.region()
                val regionSet = usedRegions[partName]!!
                if (regionSet.toTypedArray().size >= 2) {
                    val maxMap = partRegionMaxMap[partName]!!
                    val max = if (region != null) maxMap[region] else null
                    if (max != null) {
                        score *= max
                    }
                }
                current = current.parent()
            }
            // The strict comparison means that ties keep the earliest candidate in the queue.
            if (bestScore < score) {
                bestScore = score
                bestIndex = i
            }
            scores[i] = score
        }
        return queue[bestIndex]
    }

    fun expand(parent: SearchNode): ArrayList<SearchNode>? {
        if (!parent.hasNext()) {
            return null
        }
        val index = parent.index() + 1
        val part = parts[index]
        val regions = this.regions

        if (logLevel >= dumpLevel) {
            System.out.printf("  -- start dump --\t\t\t\t\t@@Candidate\n")
            parent.dump()
        }

        val list = ArrayList<SearchNode>()
        val regionSize = regions.size
        for (i in 0 until regionSize) {
            val region = regions[i]

            // Regions already used higher in the chain are skipped, so no region goes to two
            // parts.
            if (parent.contains(region)) {
                continue
            }

            val node = parent.child(index, region)
            node.updateScore(false)
            // Keeps only children whose falloff product exceeds 0.01, e.g. 0.2 * 0.04 = 0.008 is
            // dropped.
            if (node.score > 0.01) {
                list.add(node)
                if (nameIndex != null) {
                    // Children start disabled; only a name-index match between the part name and
                    // the region id enables them, and canExtend and dump read that flag later.
                    if (nameIndex.matches(part.name, region.id)) {
                        node.enabled = true
                    }
                }
                if (logLevel >= LEVEL_THREE) {
                    node.dump()
                }
            } else if (nameIndex != null && parent.canExtend()) {
                if (nameIndex.matches(part.name, region.id) && logLevel >= LEVEL_THREE) {
                    System.out.printf("-------- analyze failed : %s != %d\t\t\t\t\t@@AzManager\n", part.name, region.id)
                    parent.dump()
                    node.updateScore(true)
                }
            }
        }

        return list
    }

    /**
     * Appends a newline and formats with printf; ERROR and WARNING go to standard error, anything
     * else to standard output.
     */
    fun log(level: LogLevel, message: String, vararg args: Any) {
        when (level) {
            LogLevel.LOG -> System.out.printf(message + "\n", *args)
            LogLevel.ERROR, LogLevel.WARNING -> System.err.printf(message + "\n", *args)
            else -> System.out.printf(message + "\n", *args)
        }
    }

    fun findPart(name: String): PartGroup? {
        // PartGroup interns its names, so interning the query allows an identity comparison.
        val name2 = name.intern()
        val size = parts.size
        for (i in 0 until size) {
            val part = parts[i]
            if (part.name === name2) {
                return part
            }
        }
        return null
    }

    /**
     * Maps each part name to the distinct regions it receives across all queued candidates;
     * findBest uses the size of each set to spot the parts that differ.
     */
    fun collectNodes(): HashMap<String, HashSet<Region>> {
        val usedNodes = HashMap<String, HashSet<Region>>()
        for (head in queue) {
            var current: SearchNode? = head
            while (current != null && current.part() != null) {
                val part = current.part()!!
                val name = part.name
                var set = usedNodes[name]
                if (set == null) {
                    set = HashSet()
                    usedNodes[name] = set
                }
                val region = current.region()!!
                set.add(region)
                current = current.parent()
            }
        }
        return usedNodes
    }

    /**
     * Empty until search has stored a best node; otherwise maps every assigned part name to its
     * region in that chain.
     */
    fun <T : Region> bestAssignment(): HashMap<String, T?> {
        val assignments = HashMap<String, T?>()
        if (best == null) {
            return assignments
        }
        var current: SearchNode? = best
        while (current != null && current.part() != null) {
            val part = current.part()!!
            val name = part.name
            val region = current.region() as? T
            assignments[name] = region
            current = current.parent()
        }
        return assignments
    }

    enum class LogLevel {
        ERROR, WARNING, LOG
    }

    companion object {
        private val LEVEL_ONE = 1
        private val LEVEL_TWO = 2
        private val LEVEL_THREE = 3
        /**
         * updateScore prints every falloff line once logLevel reaches this value, and expand dumps
         * each parent.
         */
        val dumpLevel = 100
    }
}
