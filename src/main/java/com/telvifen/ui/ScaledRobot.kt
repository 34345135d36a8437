/*
 * A Robot that moves the mouse and reads pixel colours while correcting for display scaling. When
 * ResourceUtils.isMacFlagI is set it uses the plain Robot calls, and a mouse move may also run an
 * action registered through setPendingAction, at most once for the whole process. Otherwise
 * moveMouse shortens the move by the standard 96 dpi over the screen dpi, and getPixelColorScaled
 * maps logical coordinates to device pixels of the monitor that contains them.
 */
package com.telvifen.ui

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.ResourceUtils
import java.awt.Color
import java.awt.Dimension
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Robot
import java.awt.Toolkit

class ScaledRobot : Robot() {
    /**
     * マウスを移動させる（画面のスケーリングを補正する）
     */
    fun moveMouse(x: Int, y: Int) {
        if (ResourceUtils.isMacFlagI) {
            this.mouseMove(x, y)

            invokePending()

            return
        }

        //画面の解像度(dpi)を取得
        val toolkit = Toolkit.getDefaultToolkit()
        val dpi = toolkit.screenResolution
        // Example: at 144 dpi, scale = 1 − 1/(144/96) = 1/3, so moving from x 0 toward 300 lands
        // at 300 − 300 × 1/3 = 200; at 96 dpi scale is 0 and the pointer lands exactly on the
        // target.
        val stdDpi = 96
        // 150%表示の場合dpi=144 , 125% -> 120
        // dpi / stdDpi で今の画面と標準環境のサイズ比が求められる(150% : 1.5, 125%: 1.25)
        val scale = 1 - (1 / (dpi.toFloat() / stdDpi))

        //マウスの現在値を取得
        val oldPos = MouseInfo.getPointerInfo().location

        // 現在位置から目標位置までの距離を stdDpi / dpi 倍した位置へ移動する
        val dstX = x - (x - oldPos.x) * scale
        val dstY = y - (y - oldPos.y) * scale
        // toInt truncates toward zero; the toolkit sync that follows flushes pending display
        // state.
        this.mouseMove(dstX.toInt(), dstY.toInt())

        toolkit.sync()
    }

    /**
     * Runs the action only if it has not run yet, the permission dialog is not ignored and
     * ResourceUtils reports accessibility as not enabled; invoked is set only once an action has
     * actually run, so an action registered later can still fire.
     */
    private fun invokePending(){
        if(invoked){
            return
        }

        if(PermissionDialogConfig.isIgnorePermissionDialog()){
            return
        }

        val utils = ResourceUtils

        if(utils.isAccessibilityEnabled()){
            return
        }

        if(pendingAction != null){
            pendingAction!!()

            invoked = true
        }
    }

    @Deprecated("#-#Java9以降ではHiDPI時に意図した位置の色を取得できない")
    fun getPixelColorScaled(x: Int, y: Int): Color{
        if(ResourceUtils.isMacFlagI){
            return this.getPixelColor(x, y)
        }

        //引数で指定された位置を含むモニターからスケール情報等を取得する
        val gd: GraphicsDevice? = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.firstOrNull {
            it.defaultConfiguration.bounds.contains(x, y)
        }

        // When no screen contains the point, no pixel is read and pink is returned.
        if (gd == null) {
            // 該当するモニターが無い場合
            return Color.pink
        }

        //開始座標を取得する
        val location = gd.defaultConfiguration.bounds.location
        val size: Dimension = gd.defaultConfiguration.bounds.size

        //実解像度とディスプレイ上のサイズの比
        val ddsX = gd.displayMode.width.toFloat() / size.width
        // Device pixels per logical unit on that screen, for example a 2560-pixel display mode
        // over a 1280 logical width gives 2.0.
        val ddsY = gd.displayMode.height.toFloat() / size.height

        val graphicsDevices =
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        // The screen with the smallest width ratio supplies the factor for the screen origin; the
        // 1.0 fallback applies only when no screens are listed.
        val minScale = graphicsDevices.minByOrNull {
            (it.displayMode.width.toFloat() / it.defaultConfiguration.bounds.width)
        }

        //スケールが最も小さいモニターの変換係数（モニターが無ければ等倍）
        val transformCoef: GVector2 =
            minScale?.run {
                GVector2(
                    displayMode.width.toFloat() / defaultConfiguration.bounds.width,
                    displayMode.height.toFloat() / defaultConfiguration.bounds.height,
                )}?:GVector2(1.0f, 1.0f)

        // Example: for a screen at logical x 1920 with ddsX 2 and an origin factor of 1, x 2000
        // maps to 1920 × 1 + (2000 − 1920) × 2 = 2080.
        val tmpX = (location.x * transformCoef.x).toInt() + ((x.toFloat() - location.x) * ddsX).toInt()
        val tmpY = (location.y * transformCoef.y).toInt() + ((y.toFloat() - location.y) * ddsY).toInt()

        val color = this.getPixelColor(tmpX, tmpY)

        Toolkit.getDefaultToolkit().sync()

        return color
    }

    companion object{
        /**
         * Companion state, so the once-only flag and the action are shared by every ScaledRobot
         * instance.
         */
        private var invoked = false
        private var pendingAction: (()->Unit)? = null

        fun setPendingAction(action: (()->Unit)?){
            pendingAction = action
        }
    }
}
