/*
 * Restores a saved view layout in a tab box. It takes the SGViewArea of ctrl's current view
 * context, moves it to the given tab index, selects the layout node for guid and marks the area
 * active. It then makes the area's own view context current and writes back the camera scale,
 * transform and look-at point before repainting. It returns null if the area or its view context
 * is missing, and Unit once everything is applied.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.gl.SGFramework.Layout.SGLayoutHelper
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewTabBox
import com.telvifen.graphics3d.component.GTransform
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.type.CEViewContextGuid
import com.telvifen.type.Guid

internal class ApplyViewAreaAction(
        private val ctrl: CEAppCtrl,
        private val box: SGViewTabBox,
        private val index: Int,
        private val guid: CEViewContextGuid,
        private val scale: Float,
        private val cameraTransform: GTransform,
        private val lookAt: GVector3
) : Function0<Unit?> {

        override operator fun invoke(): Unit? {
                val area =
                        (ctrl.completePack.currentViewContext?.viewArea as? SGViewArea)
                                ?: return null

                // Removing before inserting at index moves the area instead of leaving a second
                // entry in contentAreas.
                box.contentAreas.remove(area)
                box.contentAreas.add(index, area)

                SGLayoutHelper.LayoutOps.instance.select(
                        ctrl.mainFrameCtrl.viewManager.layoutRoot(),
                        guid as Guid
                )
                area.isActive = true

                val viewContext = area.viewContext__testImpl
                ctrl.currentViewContext = viewContext

                val viewContext_safe = viewContext
                        ?: return null

                // Scale goes through the update manager, while the transform and look-at below are
                // written straight onto the camera objects.
                val cameraWrapper = viewContext_safe.cameraManager.cameraWrapper
                viewContext_safe.completePack.updateManager.setValueCameraScale(
                        cameraWrapper,
                        scale
                )

                cameraWrapper.camera.transform.set(cameraTransform)
                cameraWrapper.cameraLookAt.set(lookAt)

                viewContext_safe.repaintCanvas()
                return Unit
        }
}
