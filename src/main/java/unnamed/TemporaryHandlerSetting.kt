/*
 * Holds one inspector-editable choice of temporary handler type, starting as SCALE.
 */
package unnamed

import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandlerType
import com.telvifen.inspector.EnumDef
import com.telvifen.inspector.InspectableClass

@InspectableClass
class TemporaryHandlerSetting {
    @EnumDef(order = 300, name = "##CUB3-3015")
    var type: TemporaryHandlerType = TemporaryHandlerType.SCALE

}
