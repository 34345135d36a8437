package com.telvifen.inspector

/**
 * 独自の編集UIを持つインスペクタ対象. A property of this type marked [CInspectableObjectDef] is
 * edited in the UI its [createInspectableUi] makes.
 */
abstract class AInspectableObject {
    /** Makes the UI that edits objects of this kind. */
    abstract fun createInspectableUi(): AInspectableUiFactory<*>
}
