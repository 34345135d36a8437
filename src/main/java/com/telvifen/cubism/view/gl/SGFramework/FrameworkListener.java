package com.telvifen.cubism.view.gl.SGFramework;

import java.util.EventListener;

/**
 * The common type of the listeners of the scene-graph framework's events (panels, layouts).
 */
public interface FrameworkListener extends EventListener
{
}
