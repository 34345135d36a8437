package com.telvifen.graphics3d.view.glWrapper

/**
 * GLコンポーネントの描画コールバック（初期化・大きさの変更・描画・破棄）。
 */
interface GLCallback : GLRenderCallback
