/*
 * Stores sparse square matrices in compressed row storage and solves linear systems with them by
 * Jacobi iteration. SparseMatrixBuilder fills one row at a time and records where each row ends.
 * The result is a SparseMatrix that can multiply a vector. The first solve lazily splits the
 * matrix into an inverted diagonal, a strictly lower part and a strictly upper part. Each later
 * iteration reuses that split.
 */
package com.telvifen.util

import com.jogamp.opengl.math.FloatUtil

object MathUtil2 {

    /**
     * Element-wise difference that throws IllegalArgumentException when the lengths differ. The
     * solver uses it to form j − Lx − Ux and the change between iterates.
     */
    private fun subtract(v1: FloatArray, v2: FloatArray): FloatArray {
        require(v1.size == v2.size) { "Vector size is different" }
        val length = v1.size
        return FloatArray(length) { v1[it] - v2[it] }
    }

    /**
     * Sparse matrix optimized with Compressed Row Storage.
     */
    class SparseMatrix(
        val size:     Int,
        val values:   FloatArray,
        val colIndices:   IntArray,
        val rowNums: IntArray
    ) {
        /**
         * Each row sums values[k] * v[colIndices[k]] for k from rowNums[row] up to rowNums[row +
         * 1]. A row with no entries yields 0. Example: rowNums [0,2,3], values [2,1,4], cols
         * [0,1,1] and v [1,3] give [2·1+1·3, 4·3] = [5,12].
         */
        fun multiply(v: FloatArray): FloatArray {
            require(size == v.size) { "Matrix size is different" }
            return FloatArray(size) { row->
                FloatArray(rowNums[row + 1] - rowNums[row]) { index->
                    values[rowNums[row] + index] * v[colIndices[rowNums[row] + index]]
                }.sum()
            }
        }

        /**
         * Here v is the starting guess and j the right-hand side. Each step computes x' = D⁻¹(j −
         * Lx − Ux). If no step brings every component within epsilon, the last iterate is returned
         * after maxIteration steps, with nothing to mark that the tolerance was missed.
         */
        fun solve(v: FloatArray, j: FloatArray, epsilon: Float, maxIteration: Int = 1000): FloatArray {
            var x_i = v
            repeat(maxIteration) { i->
                val x_i1 = dlu.diagonal.multiply(subtract(subtract(j, dlu.lower.multiply(x_i)), dlu.upper.multiply(x_i)))
                val error   = subtract(x_i, x_i1)
                // Stops as soon as every component changed by less than epsilon since the previous
                // iterate.
                if (error.all { FloatUtil.abs(it) < epsilon }) return x_i1

                x_i = x_i1
            }
            return x_i
        }

        // Splits the matrix into the inverted diagonal, the strictly lower and the strictly upper parts.
        val dlu: DluData by lazy {
            // Built once, on the first access to dlu. That first access usually comes from solve,
            // and every later iteration reuses the result.
            val diagonalValues = mutableListOf<Float>()
            val diagonalCols = mutableListOf<Int>()
            val diagonalRows = IntArray(size + 1)
            val lowerValues = mutableListOf<Float>()
            val lowerCols = mutableListOf<Int>()
            val lowerRows = IntArray(size + 1)
            val upperValues = mutableListOf<Float>()
            val upperCols = mutableListOf<Int>()
            val upperRows = IntArray(size + 1)

            for (row in 0 until size) {
                for (k in rowNums[row] until rowNums[row + 1]) {
                    when {
                        colIndices[k] == row -> {
                            // The diagonal is stored inverted, so solve multiplies by it rather
                            // than dividing. A row with no diagonal entry leaves that row empty,
                            // and multiply then yields 0 for it.
                            diagonalValues.add(1 / values[k])
                            diagonalCols.add(row)
                        }
                        colIndices[k] < row -> {
                            lowerValues.add(values[k])
                            lowerCols.add(colIndices[k])
                        }
                        else -> {
                            upperValues.add(values[k])
                            upperCols.add(colIndices[k])
                        }
                    }
                }
                // Each running count is stored as the end offset of this row, which keeps the
                // three parts in valid row storage form.
                diagonalRows[row + 1] = diagonalValues.size
                lowerRows[row + 1] = lowerValues.size
                upperRows[row + 1] = upperValues.size
            }

            DluData(
                diagonal = SparseMatrix(size, diagonalValues.toFloatArray(), diagonalCols.toIntArray(), diagonalRows),
                lower    = SparseMatrix(size, lowerValues.toFloatArray(), lowerCols.toIntArray(), lowerRows),
                upper    = SparseMatrix(size, upperValues.toFloatArray(), upperCols.toIntArray(), upperRows)
            )
        }

        data class DluData(
            val diagonal: SparseMatrix, // D(1/I1, 1/I2, ...)
            val lower:    SparseMatrix, // L(L1, ,...)
            val upper:    SparseMatrix  // U(U1, ,...)
        ) {
            override fun toString(): String {
                return "DLUData(DI=$diagonal, L=${lower}, U=$upper)"
            }
        }
    }

    /**
     * Call append once per row, in row order, exactly size times, and only then call build.
     */
    class SparseMatrixBuilder(private val size: Int) {
        private val values   = mutableListOf<Float>()
        private val colIndices= mutableListOf<Int>()
        private val rowNums  = IntArray(size + 1)
        private var count    = 0

        fun append(values: List<Float>, colIndices: List<Int>) {
            this.values.addAll(values)
            this.colIndices.addAll(colIndices)
            // Records the total number of stored entries so far as the end offset of the row just
            // added.
            rowNums[count + 1] = this.values.size
            count++
        }

        /**
         * The values and columns are copied into arrays, but rowNums is passed as the same array.
         * An append after build would therefore change the built matrix.
         */
        fun build() = SparseMatrix(size, values.toFloatArray(), colIndices.toIntArray(), rowNums)
    }
}
