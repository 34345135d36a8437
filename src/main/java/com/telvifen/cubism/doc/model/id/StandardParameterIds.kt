package com.telvifen.cubism.doc.model.id

/*************************************************
 * Defines standard parameter ids.
 */

object StandardParameterIds {
    /** アングルX  */
    val angleX = CParameterId("PARAM_ANGLE_X")
    /** アングルY  */
    val angleY = CParameterId("PARAM_ANGLE_Y")
    /** アングルZ  */
    val angleZ = CParameterId("PARAM_ANGLE_Z")
    /** 腕R上  */
    val armRA = CParameterId("PARAM_ARM_R_A")
    /** 腕L下  */
    val armLB = CParameterId("PARAM_ARM_L_B")
    /** 左目開閉  */
    val eyeLOpen = CParameterId("PARAM_EYE_L_OPEN")
    /** 右目開閉  */
    val eyeROpen = CParameterId("PARAM_EYE_R_OPEN")
    /** 口開き  */
    val mouthOpenY = CParameterId("PARAM_MOUTH_OPEN_Y")
    /** 呼吸  */
    val breath = CParameterId("PARAM_BREATH")
    /** 黒目X  */
    val eyeBallX = CParameterId("PARAM_EYE_BALL_X")
    /** 黒目Y  */
    val eyeBallY = CParameterId("PARAM_EYE_BALL_Y")
    /** 左目笑顔  */
    private val eyeLSmile = CParameterId("PARAM_EYE_L_SMILE")
    /** 右目笑顔  */
    private val eyeRSmile = CParameterId("PARAM_EYE_R_SMILE")
    /** 黒目の形  */
    private val eyeBallForm = CParameterId("PARAM_EYE_BALL_FORM")
    /** 左眉Y  */
    private val browLY = CParameterId("PARAM_BROW_L_Y")
    /** 右眉Y  */
    private val browRY = CParameterId("PARAM_BROW_R_Y")
    /** 左眉X  */
    private val browLX = CParameterId("PARAM_BROW_L_X")
    /** 右眉X  */
    private val browRX = CParameterId("PARAM_BROW_R_X")
    /** 左眉角度  */
    private val browLAngle = CParameterId("PARAM_BROW_L_ANGLE")
    /** 右眉角度  */
    private val browRAngle = CParameterId("PARAM_BROW_R_ANGLE")
    /** 左眉の形  */
    private val browLForm = CParameterId("PARAM_BROW_L_FORM")
    /** 右眉の形  */
    private val browRForm = CParameterId("PARAM_BROW_R_FORM")
    /** 口の形  */
    private val mouthForm = CParameterId("PARAM_MOUTH_FORM")
    /** ほほ  */
    private val cheek = CParameterId("PARAM_CHEEK")
    /** 体回転X  */
    val bodyAngleX = CParameterId("PARAM_BODY_ANGLE_X")
    /** 体回転Z  */
    private val bodyAngleZ = CParameterId("PARAM_BODY_ANGLE_Z")
    /** 髪前後  */
    private val hairFront = CParameterId("PARAM_HAIR_FRONT")
    /** 髪左右  */
    private val hairSide = CParameterId("PARAM_HAIR_SIDE")
    /** 髪後ろ  */
    private val hairBack = CParameterId("PARAM_HAIR_BACK")
    /** 揺れ毛  */
    private val hairFluffy = CParameterId("PARAM_HAIR_FLUFFY")
    /** 肩上下  */
    private val shoulderY = CParameterId("PARAM_SHOULDER_Y")
    /** 胸X  */
    private val bustX = CParameterId("PARAM_BUST_X")
    /** 胸Y  */
    private val bustY = CParameterId("PARAM_BUST_Y")
    /** 固定パラメータ X  */
    private val baseX = CParameterId("PARAM_BASE_X")
    /** 固定パラメータ Y  */
    private val baseY = CParameterId("PARAM_BASE_Y")
}
