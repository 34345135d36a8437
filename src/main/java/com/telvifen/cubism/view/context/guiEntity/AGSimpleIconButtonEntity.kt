/*
 * Image button drawn as a textured quad in component pixels. The shown state in selected is
 * derived from the enable flag, the toggle selection and the mouse, and every assignment to it
 * runs updateImage, which asks the icon set for that state's image and gets a texture cached per
 * image. setBoundsOnComponent builds the quad. updateMouse turns pointer input into pressed and
 * rollover states and calls onAction on a completed click.
 */
package com.telvifen.cubism.view.context.guiEntity

import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.geometry.GSimpleMeshEntity
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh3
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import java.util.WeakHashMap

/**
 * 画面（コンポーネント座標、左上原点、ピクセル）に置く画像のボタン。
 *
 * 状態 [selected] に応じた [icon] の画像を [rectOnComponent] に描く。マウスの位置と押下を
 * [updateMouse] で渡すと、ロールオーバー・押下の表示を変え、矩形の中で離したときに [onAction] を呼ぶ。
 */
abstract class AGSimpleIconButtonEntity(name: String, sortingLayer: SortingLayer, icon: GIconSet) :
    GSimpleMeshEntity(name, GMaterial(name).apply { shader = BuiltinShaders.simpleTextureTransparent }) {

    /** ボタンの表示状態 */
    enum class ButtonState {
        NORMAL,
        DISABLED,
        ROLLOVER,
        PRESSED,
        SELECTED,
        SELECTEDROLLOVER,
        SELECTEDDISABLED
    }

    init {
        meshRenderer.sortingLayer = sortingLayer
    }

    /** 状態ごとの画像 */
    @get:JvmName("icon_")
    val icon: GIconSet = icon

    // Java-style accessor; the property getter is renamed through JvmName so this signature does
    // not clash with it.
    fun getIcon(): GIconSet = icon

    /** 今表示している状態 */
    @get:JvmName("selected_")
    @set:JvmName("selected_")
    var selected: ButtonState = ButtonState.NORMAL
        set(v) {
            field = v
            // Every assignment, even of the same state, reloads the image.
            updateImage()
        }

    fun getSelected(): ButtonState = selected

    fun setSelected(state: ButtonState) {
        selected = state
    }

    /** トグルの選択状態 */
    @get:JvmName("isButtonSelected_")
    @set:JvmName("setButtonSelected_")
    var isButtonSelected: Boolean = false
        set(v) {
            field = v
            // Recomputing the resting state drops any rollover or pressed look until the next
            // updateMouse call.
            selected = restingState()
        }

    fun isButtonSelected(): Boolean = isButtonSelected

    fun setButtonSelected(b: Boolean) {
        isButtonSelected = b
    }

    private var buttonEnabled: Boolean = true

    /** 押せるか */
    val isButtonEnabled: Boolean
        get() = buttonEnabled

    fun setButtonEnabled(b: Boolean) {
        buttonEnabled = b
        // As with selection, switching enablement resets the shown state to the resting one.
        selected = restingState()
    }

    private var locked: Boolean = false

    /** 押しても選択状態を変えない（トグルのとき） */
    val isLocked: Boolean
        get() = locked

    fun setLock(b: Boolean) {
        locked = b
    }

    /** 押されたときの処理（ボタンとマウスのイベント） */
    @set:JvmName("onAction_")
    var onAction: ((ActionContext, AGSimpleIconButtonEntity) -> Unit)? = null

    fun setOnAction(action: (ActionContext, AGSimpleIconButtonEntity) -> Unit) {
        onAction = action
    }

    /** コンポーネント上の矩形 */
    @get:JvmName("rectOnComponent_")
    var rectOnComponent: GRectF = GRectF(0f, 0f, 0f, 0f)
        private set

    fun getRectOnComponent(): GRectF = rectOnComponent

    @get:JvmName("boundsOnComponent_testImpl_")
    val boundsOnComponent_testImpl: GRectF
        get() = rectOnComponent

    fun getBoundsOnComponent_testImpl(): GRectF = rectOnComponent

    /**
     * コンポーネント上の矩形を設定する。scale は画面の拡大率で、大きさにだけ掛ける。
     */
    fun setBoundsOnComponent(rect: GRectF, scale: Float = 1f) {
        // Only the size is scaled: rect (10, 20, 16, 16) with scale 2 becomes (10, 20, 32, 32).
        rectOnComponent = GRectF(rect.x, rect.y, rect.width * scale, rect.height * scale)
        val r = rectOnComponent
        meshContainer.mesh = GMesh3().apply {
            // Vertices are top left, top right, bottom left, bottom right. The uvs put v = 0 on
            // the top row, matching y growing downward.
            positions = floatArrayOf(r.x, r.y, 0f, r.x + r.width, r.y, 0f, r.x, r.y + r.height, 0f, r.x + r.width, r.y + r.height, 0f)
            uvs = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
            indices = intArrayOf(0, 1, 2, 1, 3, 2)
        }
        // Needed because the renderer stays off while the width is zero.
        updateImage()
    }

    private var pressedInside = false

    /**
     * マウスの状態を渡す。矩形の中で押して中で離すと押したことになる。矩形の中なら true を返す。
     *
     * @param event [onAction] に渡すイベント
     */
    fun updateMouse(point: GVector2, pressed: Boolean, released: Boolean, event: ActionContext? = null): Boolean {
        // The entity's own enabled flag differs from buttonEnabled. When it is off, the mouse is
        // ignored and false is returned.
        if (!enabled) return false
        val r = rectOnComponent
        // Half-open test: with x = 10 and width 20, x = 10 is inside and x = 30 is not.
        val inside = point.x >= r.x && point.y >= r.y && point.x < r.x + r.width && point.y < r.y + r.height
        if (!isButtonEnabled) {
            // A disabled button still reports whether the pointer is over it, but its state does
            // not change.
            return inside
        }
        when {
            // A press is checked before a release, so a call with both set counts as a press.
            pressed && inside -> {
                pressedInside = true
                selected = ButtonState.PRESSED
            }
            released -> {
                // Fires only if both the press and the release were inside. Leaving and coming
                // back before release still fires.
                val fire = pressedInside && inside
                pressedInside = false
                if (fire) {
                    // The selection flips before onAction runs, so the handler sees the new value.
                    // The setter's resting state is then overwritten.
                    if (isToggleButton() && !isLocked) {
                        isButtonSelected = !isButtonSelected
                    }
                    // Without an event the toggle still flips, but onAction is not called.
                    if (event != null) onAction?.invoke(event, this)
                }
                selected = if (inside) rolloverState() else restingState()
            }
            // While the button is held, it shows pressed only as long as the pointer stays inside.
            pressedInside -> selected = if (inside) ButtonState.PRESSED else restingState()
            else -> selected = if (inside) rolloverState() else restingState()
        }
        return inside
    }

    /** 押すたびに選択状態が変わるボタンか */
    protected open fun isToggleButton(): Boolean = false

    private fun restingState(): ButtonState = when {
        !isButtonEnabled -> if (isButtonSelected) ButtonState.SELECTEDDISABLED else ButtonState.DISABLED
        // The icon set chooses the selected resting state. IconButtonImages returns NORMAL here.
        isButtonSelected -> icon.getSelectedState()
        else -> icon.getNormalState()
    }

    private fun rolloverState(): ButtonState = if (isButtonSelected) ButtonState.SELECTEDROLLOVER else ButtonState.ROLLOVER

    /** 今の状態の画像をマテリアルに設定する（画像のない状態では描かない） */
    protected fun updateImage() {
        val image = icon.getImage(selected)
        // The quad is hidden when the state has no image or the bounds are still empty.
        meshRenderer.isEnabled = image != null && rectOnComponent.width > 0f
        meshRenderer.curMaterial.mainTexture = image?.let { textureOf(it) }
    }

    companion object {
        /**
         * Textures are shared by every button showing the same image. Access is synchronized
         * because WeakHashMap is not.
         */
        private val textures = WeakHashMap<CWritableImage, GTexture2D>()

        private fun textureOf(image: CWritableImage): GTexture2D =
            synchronized(textures) { textures.getOrPut(image) { GTexture2D(CImageResource(image, null, false)) } }
    }
}
