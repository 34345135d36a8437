package com.telvifen.cubism.doc.model.io.settings

/**
 * モデルの読み込み・書き出しの設定（設定の画面が実装し、読み込み・書き出しの処理に渡す）。
 */
interface ModelIoSettings
