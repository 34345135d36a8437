package jp.lanlanex.util

/** [PropertyStore] under the name the physics viewer uses for its layout settings. */
typealias LayoutPrefs = PropertyStore
