/*
 * Holds a default sorting layer and three ordering values that move upward as advance is called.
 * Each value sits one, two or three below baseValue plus a shared mutable offset, so they keep a
 * fixed spacing. reset restores the starting offset.
 */
package com.telvifen.cubism.view.pose

import com.telvifen.graphics3d.component.sorting.SortingLayer

object ViewConstants {
    object TimingOffset {
        private val defaultValue: SortingLayer.Layer = SortingLayer.Layer.Base
        private const val baseValue = -100 - 4
        private var offset: Int = -50
        fun getDefault(): SortingLayer.Layer {
            return defaultValue
        }

        fun getBaseValue(): Int {
            return baseValue
        }

        fun getFirstOffset(): Int {
            return baseValue - 1 + offset
        }

        fun getSecondOffset(): Int {
            return baseValue - 2 + offset
        }

        fun getThirdOffset(): Int {
            return baseValue - 3 + offset
        }

        fun reset() {
            offset = -50
        }

        /**
         * Adds three per call, capped at zero; baseValue is -104, so the first offset goes from
         * -155 to -152, and reaches -105 after seventeen calls.
         */
        fun advance() {
            offset += 3
            if (offset > 0) {
                offset = 0
            }
        }
    }
}
