package com.telvifen.graphics3d.type

/**
 * 2次元の位置・回転（Z軸、度）・拡大率。アフィン変換を分解したもの（せん断は持たない）。
 */
class GTransform2(val position: GVector2, val eulerAngle: Float, val scale: GVector2)
