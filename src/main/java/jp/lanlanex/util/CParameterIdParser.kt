package jp.lanlanex.util

/**
 * The debug switch under the name the docking workspace uses; it is [C], the grid code's debug
 * helper (not the parameter id parser of the animation tracks).
 */
typealias CParameterIdParser = C
