/*
 * Describes a solver that feeds an input grid through an OnnxModelRunner and turns the output into
 * point values. Helpers.computePoints runs these steps in order and yields null if the grid or the
 * run result is null. Data files resolve against the working directory in development mode,
 * otherwise against a directory above the code source location.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.util.DebugUtil
import com.telvifen.util.ResourceUtils
import java.io.File
import java.nio.file.Paths

interface GridSolver {
    // Input grid and the transform applied to it
    fun getGrid(): Array<FloatArray>?
    fun getTransform(): OnnxModelRunner<Array<FloatArray>, Array<FloatArray>>
    // Converts a transformed grid into point values.
    fun toPoints(grid: Array<FloatArray>): List<Float>

    /** Path of the data file [fileName] (see [Helpers.resolveDataPath]). */
    fun resolveResourcePath(fileName: String): String = Helpers.resolveDataPath(this, fileName)

    object Helpers {
        @JvmStatic
        fun computePoints(solver: GridSolver): List<Float>? {
            val grid = solver.getGrid() ?: return null
            val out = solver.getTransform().run(grid) ?: return null
            return solver.toPoints(out)
        }

        @JvmStatic
        fun resolveDataPath(solver: GridSolver, fileName: String): String {
            val baseDir = if (DebugUtil.getCubismDevelopment())
                System.getProperty("user.dir")
            else
                Paths.get(solver.javaClass.protectionDomain.codeSource.location.toURI()).parent.let {
                    // When ResourceUtils.isMacFlagM is set, one level above that location's
                    // directory is used, otherwise two.
                    if (ResourceUtils.isMacFlagM) it.parent.toString() else it.parent.parent.toString()
                }
            return File(File(baseDir), fileName).path
        }
    }
}
