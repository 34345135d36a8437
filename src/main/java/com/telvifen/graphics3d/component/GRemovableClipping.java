/*
 * Adds nothing to GClipping except a constructor that passes the name.
 */
package com.telvifen.graphics3d.component;

/**
 * 設定し直すたびに外して付け替えるクリッピング（パーツの設定から作るもの）。
 */
public class GRemovableClipping extends GClipping {
    public GRemovableClipping(String name) {
        super(name);
    }
}
