package jp.lanlanex.design.layer.core

import java.awt.Graphics2D

/**
 * What a layer draws with: the target graphics, already transformed to canvas coordinates.
 */
class DrawContext(val graphics: Graphics2D)
