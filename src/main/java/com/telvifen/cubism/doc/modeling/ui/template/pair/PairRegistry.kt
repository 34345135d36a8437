/*
 * Holds the pair state for template mapping: same-name pairs from PairBuilder, user custom pairs
 * keyed by destination guid, and the latest candidate results. CandidateFinder reads the first two
 * through lambdas, so edits made before computeCandidates shape its output. Each computeCandidates
 * call replaces the results and clears both lookup maps, which the next lookup rebuilds from those
 * results.
 */
package com.telvifen.cubism.doc.modeling.ui.template.pair

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.modeling.ui.template.DrawableGuidConstants
import com.telvifen.cubism.doc.modeling.ui.template.meshBake.TemplateEditContext
import com.telvifen.type.CDrawableGuid
import com.telvifen.util.DebugUtil
import com.telvifen.util.listOrNullIfEmpty
import com.telvifen.util.log.AppLogger

class PairRegistry(
    private val isDestinationGuid: (CDrawableGuid) -> Boolean,
    private val isTemplateGuid: (CDrawableGuid) -> Boolean
) {
    private val pairBuilder = PairBuilder()
    private var pairs: List<SimpleTemplatePair> = emptyList()
    /**
     * Maps each destination guid to one template guid, and a later add for the same destination
     * overwrites the earlier one. The empty guid marks a destination the user chose to leave
     * unmatched.
     */
    private val userCustomPairs: MutableMap<CDrawableGuid, CDrawableGuid> = HashMap()
    /**
     * The lambdas read the fields when called, so pairs reassigned by buildPairs and later user
     * edits are seen by every search.
     */
    private val candidateSolver =
        CandidateFinder(
            userCustomPairsProvider = { userCustomPairs },
            sameNamePairsProvider = { pairs }
        )
    private var currentResults: List<TemplatePair> = emptyList()
    private val resultByGuid: MutableMap<CDrawableGuid, TemplatePair> = HashMap()
    /**
     * Keyed by template guid, and each value holds every current result that uses that template.
     */
    private val resultsByDestination: MutableMap<CDrawableGuid, List<TemplatePair>> =
        HashMap()

    /**
     * Replaces the whole same-name pair list used by later computeCandidates calls.
     */
    fun buildPairs(
        template: List<CArtMeshSource>,
        destination: List<CArtMeshSource>
    ) {
        pairs = pairBuilder.build(template, destination)
    }

    /**
     * Stores the pair only when both guids pass their predicates. Otherwise it logs an error and
     * returns false, leaving any existing entry untouched.
     */
    fun addUserPair(
        destination: CDrawableGuid,
        template: CDrawableGuid
    ): Boolean {
        val isDestinationValid = isDestinationGuid(destination)
        val isTemplateValid = isTemplateGuid(template)
        return if (isDestinationValid && isTemplateValid) {
            userCustomPairs[destination] = template
            true
        } else {
            AppLogger.error(
                "Invalid Pair: $destination($isDestinationValid), $template($isTemplateValid)"
            )
            false
        }
    }

    /**
     * Returns the live map itself, so later adds and clears show through.
     */
    fun getUserCustomPairs(): Map<CDrawableGuid, CDrawableGuid> = userCustomPairs

    /**
     * Succeeds only if isTemplateGuid accepts the empty guid.
     */
    fun addUnmatchedPair(destination: CDrawableGuid): Boolean =
        addUserPair(destination, DrawableGuidConstants.Defaults.emptyGuid)

    /**
     * The duplicate check runs only in developer mode and only logs. Entries are still applied in
     * order, so the last one for a destination wins.
     */
    fun addCustomDestinations(customDestinations: List<SimpleTemplatePair>) {
        if (DebugUtil.developerMode) {
            val uniqueDestinations = customDestinations
                .mapTo(HashSet(), SimpleTemplatePair::destinationGuid)
                .toList()
            if (uniqueDestinations.size != customDestinations.size) {
                AppLogger.info(
                    "duplicated user custom destination ",
                    true
                )
            }
        }

        for (entry in customDestinations) {
            addPairEntry(entry)
        }
    }

    private fun addPairEntry(entry: SimpleTemplatePair) : Boolean =
        addUserPair(entry.destinationGuid, entry.templateGuid)

    fun getUnmatchedGuids(): List<CDrawableGuid> {
        return userCustomPairs
            .filterValues { it == DrawableGuidConstants.Defaults.emptyGuid }
            .keys
            .toList()
    }

    fun hasUserPairs(): Boolean = userCustomPairs.isNotEmpty()

    fun clearUserPairs() {
        userCustomPairs.clear()
    }

    fun isUserPairMatched(pair: SimpleTemplatePair): Boolean = pair.templateGuid == userCustomPairs[pair.destinationGuid]

    /**
     * Runs the search and stores the results before returning them, so the lookup methods below
     * reflect this call.
     */
    fun computeCandidates(editContext: TemplateEditContext): List<TemplatePair> {
        val host = editContext.host
        // The finder places the meshes of its destination argument with the affine and looks up
        // a candidate among them for each mesh of its template argument, so the template goes in
        // as the former and the model it is applied to as the latter.
        val results = candidateSolver.findCandidates(
            template = editContext.destination,
            destination = editContext.template,
            affine = host.affine,
            nameMatchMode = host.settings.nameMatch,
            host = host,
            onProgress = editContext::setProcessing
        )
        setResults(results)
        return results
    }

    fun getCurrentResults(): List<TemplatePair> = currentResults

    /**
     * Clearing the indexes marks them stale, so the next lookup rebuilds them from these results.
     */
    private fun setResults(results: List<TemplatePair>) {
        currentResults = results
        resultByGuid.clear()
        resultsByDestination.clear()
    }

    fun getPairedGuid(
        destinationGuid: CDrawableGuid
    ): CDrawableGuid? {
        // Indexes are rebuilt lazily after the results change
        if (resultByGuid.isEmpty() && currentResults.isNotEmpty()) {
            rebuildIndexes()
        }
        // A destination with no result in the latest run yields null.
        return resultByGuid[destinationGuid]?.templateGuid
    }

    fun getDestinationCandidates(
        templateGuid: CDrawableGuid
    ): List<CDrawableGuid> {
        // This checks its own index only, but rebuildIndexes refills both.
        if (resultsByDestination.isEmpty() && currentResults.isNotEmpty()) {
            rebuildIndexes()
        }
        return resultsByDestination[templateGuid]?.map { it.destinationGuid } ?: emptyList()
    }

    /**
     * When two results share a destination guid, the later one is kept. Results for each template
     * keep their order from currentResults.
     */
    private fun rebuildIndexes() {
        resultByGuid.clear()
        for (result in currentResults) {
            resultByGuid[result.destinationGuid] = result
        }

        resultsByDestination.clear()
        currentResults.map { it.templateGuid }.distinct().forEach { guid ->
            val results = currentResults.filter { it.templateGuid == guid }
            results.listOrNullIfEmpty()?.let {
                resultsByDestination[guid] = it
            }
        }
    }

    /**
     * True when the latest results pair this destination with this template.
     */
    fun isResultMatched(pair: SimpleTemplatePair): Boolean =
        pair.templateGuid == getPairedGuid(pair.destinationGuid)
}
