package com.telvifen.cubism.view.gl.SGFramework.Panel;

import com.telvifen.cubism.view.gl.SGFramework.FrameworkListener;

/**
 * パネルからのイベントリスナーです。
 * 
 */
public interface PanelListener extends FrameworkListener
{
}
