package com.telvifen.cubism.view.gl.SGFramework.button

/**
 * ビューウインドウのボタンの種類.
 */
object SGButtonTypes {
    enum class TabButtonType {
        /** The tab of a view area in the strip of its tab box. */
        TABBUTTON;

        /**
         * The id is the ordinal, so reordering the constants changes the ids.
         */
        fun id(): Int = ordinal
    }
}
