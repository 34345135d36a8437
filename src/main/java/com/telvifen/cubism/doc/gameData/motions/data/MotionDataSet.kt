package com.telvifen.cubism.doc.gameData.motions.data

/**
 * The motions loaded together, in load order.
 */
class MotionDataSet : ArrayList<MotionData>()
