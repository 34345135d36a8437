package com.telvifen.cubism.doc.model.deformer.autoface

/**
 * 头部摇晃的3种类型
 */
enum class HeadAxis {
    /** 向左右摇摆*/
    ANGLE_X,
    /** 上下旋转*/
    ANGLE_Y,
    /**
     * Third type besides the two rotation axes.
     */
    CORNER
}
