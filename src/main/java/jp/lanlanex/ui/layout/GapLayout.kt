package jp.lanlanex.ui.layout

import java.awt.FlowLayout

/**
 * 間隔を空けて左から並べるレイアウト (a left-aligned flow with the given gaps).
 *
 * @param hgap 横の間隔
 * @param vgap 縦の間隔
 */
class GapLayout(hgap: Int, vgap: Int) : FlowLayout(LEFT, hgap, vgap)
