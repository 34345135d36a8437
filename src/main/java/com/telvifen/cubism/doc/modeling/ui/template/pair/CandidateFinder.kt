/*
 * Finds, for each art mesh of the template argument, a matching mesh among the destination
 * argument's meshes, which are first placed with the given affine. A destination already tied to a
 * template by a user custom pair or, unless names are treated as meaningless, by a same-name pair
 * takes that template directly. A tie to the empty guid leaves the mesh unmatched. Otherwise the
 * finder scores every valid template. It ranks the best ones and chooses by weighted score, or
 * falls back to the nearest template by distance when even the lowest score is too high. Both
 * providers are read again on each findCandidates call, so they reflect the caller's current
 * state.
 */
package com.telvifen.cubism.doc.modeling.ui.template.pair

import com.telvifen.cubism.doc.modeling.ui.template.settings.NameMatch
import com.telvifen.cubism.doc.modeling.ui.template.ArtMeshWrapper
import com.telvifen.cubism.doc.modeling.ui.template.DrawableGuidConstants
import com.telvifen.cubism.doc.modeling.ui.template.ModelTemplate
import com.telvifen.cubism.doc.modeling.ui.template.TemplateHost
import com.telvifen.type.CAffine
import com.telvifen.type.CDrawableGuid
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger

class CandidateFinder(
    private val userCustomPairsProvider: () -> Map<CDrawableGuid, CDrawableGuid>,
    private val sameNamePairsProvider: () -> List<SimpleTemplatePair>,
) {
    /**
     * onProgress is called once, with false, after the destination meshes are placed and before
     * any candidate search starts.
     */
    fun findCandidates(
        template: ModelTemplate,
        destination: ModelTemplate,
        affine: CAffine,
        nameMatchMode: NameMatch,
        host: TemplateHost,
        onProgress: (Boolean) -> Unit,
    ): List<TemplatePair> {
        val pairMap = buildPairMap(model = destination, affine = affine)
        onProgress(false)
        return collectCandidates(
            template = template,
            pairMap = pairMap,
            nameMatchMode = nameMatchMode,
            host = host,
        )
    }

    /**
     * Keyed by drawable guid; if two wrappers share a guid, associateTo keeps the later one.
     */
    private fun buildPairMap(
        model: ModelTemplate,
        affine: CAffine,
    ): Map<CDrawableGuid, ArtMeshTemplatePair> =
        model.artMeshes.associateTo(HashMap()) { wrapper ->
            wrapper.drawableGuid to ArtMeshTemplatePair.create(model, wrapper, affine = affine)
        }

    private fun collectCandidates(
        template: ModelTemplate,
        pairMap: Map<CDrawableGuid, ArtMeshTemplatePair>,
        nameMatchMode: NameMatch,
        host: TemplateHost,
    ): List<TemplatePair> {
        val preConnectedDestinations = getSameNameMatches(nameMatchMode)

        // An empty template mesh list yields an empty result, and only pairs whose template is
        // valid are ever searched or pre-connected.
        return template.artMeshes
            .takeIf(List<ArtMeshWrapper>::isNotEmpty)
            ?.let {
                pairMap.filterValues { it.template.isValid() }
            }
            ?.let { validTemplatePairs ->
                template.artMeshes.mapNotNull { wrapper ->
                    findCandidate(
                        destination = wrapper,
                        templateModel = template,
                        templates = validTemplatePairs,
                        sameNamePairs = preConnectedDestinations,
                        host = host,
                    )
                }
            }
            ?: emptyList()
    }

    /**
     * Builds the pre-connected list: user pairs first, then automatic pairs whose destination no
     * user pair claims. Duplicates are only logged, not removed, and findCandidate uses the first
     * match, so the earlier entry wins.
     */
    private fun getSameNameMatches(nameMatchMode: NameMatch): List<SimpleTemplatePair> {
        val userCustomPairs = SimpleTemplatePair.createPairs(userCustomPairsProvider())

        // The same-name provider is not consulted at all in this mode.
        if (nameMatchMode == NameMatch.NAME_IS_MEANINGLESS) return userCustomPairs

        // User pairs take precedence over automatic same-name pairs
        val autoMatchPairs = sameNamePairsProvider()
            .filterNot { autoPair ->
                userCustomPairs.any { it.destinationGuid == autoPair.destinationGuid }
            }

        val allPairs = userCustomPairs + autoMatchPairs

        // Because clashes with user pairs were filtered out, a duplicate here comes from within
        // one source list. A guid seen twice logs two warnings.
        for (pair in allPairs) {
            if (allPairs.count { it.destinationGuid == pair.destinationGuid } != 1) {
                AppLogger.warn(
                    "pre-connected destination is duplicated: ${pair.destinationGuid}",
                    DebugUtil.developerMode
                )
            }
        }
        return allPairs
    }

    private fun findCandidate(
        destination: ArtMeshWrapper,
        templateModel: ModelTemplate,
        templates: Map<CDrawableGuid, ArtMeshTemplatePair>,
        sameNamePairs: List<SimpleTemplatePair>,
        host: TemplateHost,
    ): TemplatePair? {
        val templatePairs = templates.values.toList()
        val destinationPair = ArtMeshTemplatePair.create(templateModel, destination)

        // The first pre-connected entry for this destination decides; later duplicates are
        // ignored.
        val nameAssignedTemplateGuid: CDrawableGuid? = sameNamePairs.firstOrNull {
            it.destinationGuid == destination.drawableGuid
        }?.templateGuid

        val nameAssignedTemplate: ArtMeshTemplatePair? =
            nameAssignedTemplateGuid?.let(templates::get)

        // A destination tied to the empty guid, as addUnmatchedPair stores it, is deliberately
        // left without a pair and skips scoring.
        if (nameAssignedTemplateGuid == DrawableGuidConstants.Defaults.emptyGuid) return null
        // A pre-connected template that is missing or invalid is not in templates, so the mesh
        // falls through to normal scoring.
        if (nameAssignedTemplateGuid != null && nameAssignedTemplate != null) {
            return TemplatePair.create(
                host = host,
                destination = destinationPair,
                template = nameAssignedTemplate,
            )
        }

        return pickCandidate(
            destinationPair = destinationPair,
            templates = templatePairs,
            host = host,
        )
    }

    private fun pickCandidate(
        destinationPair: ArtMeshTemplatePair,
        templates: List<ArtMeshTemplatePair>,
        host: TemplateHost,
    ): TemplatePair? {
        val candidates = rankCandidates(
            destinationPair = destinationPair,
            templates = templates,
            host = host,
        )

        // No template produced a pair, so there is nothing to choose.
        candidates
            .firstOrNull()
            ?: return null

        // Candidates are ordered lowest score first, so only the best score is tested. For
        // example, a best score of 0.05 exceeds 0.01, and the ranked list is abandoned for a plain
        // distance search over all templates.
        if (candidates.first().score > MINIMUM_DISTANCE) {
            return findNearestCandidate(destinationPair, templates, host)
        }

        return selectBestCandidate(candidates, host)
    }

    /**
     * Pairs that TemplatePair.create rejects are skipped. Each new candidate's adjustedScore is
     * compared against the stored score of entries already ranked.
     */
    private fun rankCandidates(
        destinationPair: ArtMeshTemplatePair,
        templates: List<ArtMeshTemplatePair>,
        host: TemplateHost,
    ): List<TemplatePair> {
        val ranked = ArrayList<TemplatePair>()

        for (template in templates) {
            val candidate = TemplatePair.create(
                host = host,
                destination = destinationPair,
                template = template,
            ) ?: continue

            // Insert so that the list stays sorted by ascending score
            val candidateScore = candidate.adjustedScore(host)
            // The walk starts at the last entry, capped at index 9. For example, with ranked
            // scores [1, 3, 5], a new 4 stops at index 1 and is inserted at 2, giving [1, 3, 4,
            // 5]. Because the test uses >=, an equal score lands after existing equals.
            var insertIndex = (ranked.size - 1).coerceAtMost(CANDIDATE_LIMIT - 1)
            while (insertIndex >= 0 && !(candidateScore >= ranked[insertIndex].score)) {
                insertIndex--
            }

            // Only the first ten positions are compared, and a candidate that would land beyond
            // the tenth is dropped.
            if (insertIndex + 1 < CANDIDATE_LIMIT) {
                ranked.add(insertIndex + 1, candidate)
            }
        }

        return ranked
    }

    /**
     * Strict < keeps the first template of any tie in distance.
     */
    private fun findNearestCandidate(
        destinationPair: ArtMeshTemplatePair,
        templates: List<ArtMeshTemplatePair>,
        host: TemplateHost,
    ): TemplatePair? {
        var nearest: ArtMeshTemplatePair? = null
        var nearestDistance = Float.POSITIVE_INFINITY

        for (template in templates) {
            val distance = TemplatePair.distance(
                host = host,
                destination = destinationPair,
                template = template,
            )

            if (distance < nearestDistance) {
                nearestDistance = distance
                nearest = template
            }
        }

        // pickCandidate calls this only after at least one candidate was built, so templates is
        // non-empty here. The returned pair may still be null if create rejects it.
        return TemplatePair.create(
            host = host,
            destination = destinationPair,
            template = nearest!!,
        )
    }

    /**
     * Reached only when the best score is at most 0.01. Among the first ten candidates, the walk
     * stops at the first one whose score is at least 20 times its predecessor's. From the ones
     * before that point, it keeps the lowest weight times score, with ties going to the earlier
     * one. For example, with scores 0.002, 0.004, 0.1, the third is cut off because 0.1 >= 0.08.
     */
    private fun selectBestCandidate(
        candidates: List<TemplatePair>,
        host: TemplateHost,
    ): TemplatePair {
        var chosen = candidates.first()
        val limit = CANDIDATE_LIMIT.coerceAtMost(candidates.size)
        var bestWeightedScore = chosen.weight(host) * chosen.score

        for (i in 1 until limit) {
            val candidate = candidates[i]
            val candidateScore = candidate.score

            // Stop once a score jumps far above the previous one
            if (candidateScore >= candidates[i - 1].score * OUTLIER_SCORE_RATIO) {
                return chosen
            }

            val weightedScore = candidate.weight(host) * candidate.score
            if (weightedScore < bestWeightedScore) {
                bestWeightedScore = weightedScore
                chosen = candidate
            }
        }

        return chosen
    }

    companion object {
        /**
         * Compared against the lowest ranked score, not against a distance value.
         */
        private const val MINIMUM_DISTANCE = 0.01
        private const val CANDIDATE_LIMIT = 10
        private const val OUTLIER_SCORE_RATIO = 20.000000
    }
}
