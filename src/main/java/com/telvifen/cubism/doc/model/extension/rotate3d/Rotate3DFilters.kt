/*
 * Supplies Matchable predicates that sort keyform grids by the rotate-3D extension's two mapped
 * parameters. The parameter-0 and parameter-1 filters accept grids keyed on their own parameter,
 * provided the other parameter is unmapped, absent or at its default. NeitherMappedFilter accepts
 * whatever both reject, and AlwaysMatchFilter accepts everything.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d

import com.telvifen.cubism.doc.model.interpolator.KeyformOnGrid
import com.telvifen.cubism.pack.CECompletePack

object Rotate3DFilters {
    class AlwaysMatchFilter : Matchable {
        override fun matches(grid: KeyformOnGrid): Boolean {
            return true
        }
    }

    class MappedParameter0Filter(
        private val pack: CECompletePack,
        private val extension: CRotate3DExtension
    ) : Matchable {
        override fun matches(grid: KeyformOnGrid): Boolean {
            // With no parameter 0 mapped, every grid is rejected.
            val mappedParameter0 = extension.mappedParameter0 ?: return false

            val param0 = grid.gridKey().parameterKeys().firstOrNull {
                it.parameterGuid == mappedParameter0.guid
            } ?: return false

            // If parameter 1 is unmapped or not in this grid's key, the parameter-0 key alone
            // decides.
            val mappedParameter1 = extension.mappedParameter1 ?: return true

            val param1 = grid.gridKey().parameterKeys().firstOrNull {
                it.parameterGuid == mappedParameter1.guid
            } ?: return true

            // Example: parameter 0 off default and parameter 1 at default matches; both off
            // default fails here and in MappedParameter1Filter, so NeitherMappedFilter takes that
            // grid.
            return param1.value == mappedParameter1.defaultValue
        }
    }

    class MappedParameter1Filter(
        private val pack: CECompletePack,
        private val extension: CRotate3DExtension
    ) : Matchable {
        override fun matches(grid: KeyformOnGrid): Boolean {
            // This mirrors MappedParameter0Filter, so a grid with both parameters at their
            // defaults matches both filters.
            val mappedParameter1 = extension.mappedParameter1 ?: return false

            val param1 = grid.gridKey().parameterKeys().firstOrNull {
                it.parameterGuid == mappedParameter1.guid
            } ?: return false

            val mappedParameter0 = extension.mappedParameter0 ?: return true

            val param0 = grid.gridKey().parameterKeys().firstOrNull {
                it.parameterGuid == mappedParameter0.guid
            } ?: return true

            return param0.value == mappedParameter0.defaultValue
        }
    }

    class NeitherMappedFilter(
        private val pack: CECompletePack,
        private val extension: CRotate3DExtension
    ) : Matchable {
        private val mappedParameter0Filter = MappedParameter0Filter(pack, extension)

        private val mappedParameter1Filter = MappedParameter1Filter(pack, extension)

        // Matches only grids that neither single-parameter filter accepts
        override fun matches(grid: KeyformOnGrid): Boolean {
            return !mappedParameter0Filter.matches(grid) && !mappedParameter1Filter.matches(grid)
        }
    }
}
