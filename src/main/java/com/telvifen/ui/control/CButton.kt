/*
 * Button widget backed by a UserSizeButton that init creates. The constructors then set text, an
 * icon and a click handler, or attach a CAction, on that Swing button.
 */
package com.telvifen.ui.control

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CIcon
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.event.CAction
import com.telvifen.ui.swingImpl.UserSizeButton

/**
 * ボタン
 */
open class CButton : CAbstractButton {

    /**
     * Property initializers run before the init block, so this flag is already false when init
     * reads it. A plain UserSizeButton is therefore always created.
     */
    private var USE_CUSTOM_JBUTTON = false

    @HideInInspector
    val jButton: UserSizeButton
        /**
         * The JvmName keeps this getter from clashing on the JVM with the explicit getJButton()
         * below.
         */
        @JvmName("jButtonValue") get() = jComponent as UserSizeButton

    fun getJButton(): UserSizeButton = jButton

    init {
        jComponent = if ( USE_CUSTOM_JBUTTON) CustomJButton() else UserSizeButton()
    }

    constructor() : super()

    /**
     * @param text  ボタンに表示する文字
     * @param icon  ボタンに表示するアイコン
     * @param f ボタンクリック時に行う処理
     */
    constructor(
        text: String? = null,
        icon: CIcon? = null,
        f: ( (ActionEventWrapper)-> Unit)? = null) : super() {
        // A null argument leaves the current text or icon unchanged.
        if( text != null) this.text = text
        if( icon != null) this.icon = icon
        // connect action
        if( f != null) {
            // Each Swing ActionEvent is wrapped in an ActionEventWrapper before it is passed to f.
            jAbstractButton.addActionListener{ e-> f(ActionEventWrapper(e)) }
        }
    }

    /**
     * @param icon  ボタンに表示するアイコン
     * @param f ボタンクリック時に行う処理
     */
    constructor(icon: CIcon? = null, f : ((ActionEventWrapper) -> Unit)? = null) : this( null, icon, f)

    constructor(action: CAction) : super() {
        // With a Swing Action set, the button takes properties such as its text and enabled state
        // from the action.
        jAbstractButton.action = action
    }

    override fun toString(): String {
        return "CButton( text='${text}' ) "
    }

    /**
     * Used only when USE_CUSTOM_JBUTTON is true.
     */
    class CustomJButton(text : String?= null ) : UserSizeButton() {
        init {
            if( text != null ) setText(text)
        }
    }

    companion object {
        @JvmStatic
        fun main(ss: Array<String>) {
            CButton( "hello" ) .showDebug("hello frame")
        }
    }
}
