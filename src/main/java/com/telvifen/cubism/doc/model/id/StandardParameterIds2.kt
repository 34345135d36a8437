/*
 * Gathers a fixed set of parameter ids as properties of a singleton object, each a CParameterId
 * made from a constant string name. Because it is a Kotlin object, each id is built once, on first
 * access, and all callers share those instances. Only the public properties are reachable from
 * other code; the private ones, such as armLA, handL or eyeBallForm, can be read only inside this
 * object. Nothing here looks ids up or lists them, so callers name the property they need.
 */
package com.telvifen.cubism.doc.model.id

// 標準パラメーターID
public object StandardParameterIds2
{
    /// 角度X
    public val angleX: CParameterId = CParameterId("ParamAngleX")

    /// 角度Y
    public val angleY: CParameterId = CParameterId("ParamAngleY")

    /// 角度Z
    public val angleZ: CParameterId = CParameterId("ParamAngleZ")

    /// 左腕A
    private val armLA: CParameterId = CParameterId("ParamArmLA")

    /// 右腕A
    public val armRA: CParameterId = CParameterId("ParamArmRA")

    /// 左腕B
    public val armLB: CParameterId = CParameterId("ParamArmLB")

    /// 右腕B
    private val armRB: CParameterId = CParameterId("ParamArmRB")

    /// 左手
    private val handL: CParameterId = CParameterId("ParamHandL")

    /// 右手
    private val handR: CParameterId = CParameterId("ParamHandR")

    /// 左目の開き
    public val eyeLOpen: CParameterId = CParameterId("ParamEyeLOpen")

    /// 右目の開き
    public val eyeROpen: CParameterId = CParameterId("ParamEyeROpen")

    /// 口の開き
    public val mouthOpenY: CParameterId = CParameterId("ParamMouthOpenY")

    /// 呼吸
    public val breath: CParameterId = CParameterId("ParamBreath")

    /// 視線X
    public val eyeBallX: CParameterId = CParameterId("ParamEyeBallX")

    /// 視線Y
    public val eyeBallY: CParameterId = CParameterId("ParamEyeBallY")

    /// 笑顔(左)
    public val eyeLSmile: CParameterId = CParameterId("ParamEyeLSmile")

    /// 笑顔(右)
    public val eyeRSmile: CParameterId = CParameterId("ParamEyeRSmile")

    /// 瞳の形
    private val eyeBallForm: CParameterId = CParameterId("ParamEyeBallForm")

    /// 左眉 上下
    public val browLY: CParameterId = CParameterId("ParamBrowLY")

    /// 右眉 上下
    public val browRY: CParameterId = CParameterId("ParamBrowRY")

    /// 左眉 左右
    public val browLX: CParameterId = CParameterId("ParamBrowLX")

    /// 右眉 左右
    public val browRX: CParameterId = CParameterId("ParamBrowRX")

    /// 左眉角度
    public val browLAngle: CParameterId = CParameterId("ParamBrowLAngle")

    /// 右眉角度
    public val browRAngle: CParameterId = CParameterId("ParamBrowRAngle")

    /// 左眉の形
    public val browLForm: CParameterId = CParameterId("ParamBrowLForm")

    /// 右眉の形
    public val browRForm: CParameterId = CParameterId("ParamBrowRForm")

    /// 口の形
    public val mouthForm: CParameterId = CParameterId("ParamMouthForm")

    /// ほっぺ
    public val cheek: CParameterId = CParameterId("ParamCheek")

    /// 体のX軸角度
    public val bodyAngleX: CParameterId = CParameterId("ParamBodyAngleX")

    /// 体のY軸角度
    public val bodyAngleY: CParameterId = CParameterId("ParamBodyAngleY")

    /// 体のZ軸角度
    public val bodyAngleZ: CParameterId = CParameterId("ParamBodyAngleZ")

    /// 前髪パラメーター
    public val hairFront: CParameterId = CParameterId("ParamHairFront")

    /// 横髪パラメーター
    public val hairSide: CParameterId = CParameterId("ParamHairSide")

    /// 後ろ髪パラメーター
    public val hairBack: CParameterId = CParameterId("ParamHairBack")

    // From here to the end the ids have no doc comment and all are private, so any outside use of
    // one needs its visibility changed here.
    private val hairFluffy: CParameterId = CParameterId("ParamHairFluffy")

    private val shoulderY: CParameterId = CParameterId("ParamShoulderY")

    // bustX and bustY, like baseX and baseY below, are X/Y pairs built the same way as the public
    // angleX and angleY.
    private val bustX: CParameterId = CParameterId("ParamBustX")

    private val bustY: CParameterId = CParameterId("ParamBustY")

    private val baseX: CParameterId = CParameterId("ParamBaseX")

    // The object keeps no collection of its ids, so a new id is added simply as another property.
    private val baseY: CParameterId = CParameterId("ParamBaseY")
}
