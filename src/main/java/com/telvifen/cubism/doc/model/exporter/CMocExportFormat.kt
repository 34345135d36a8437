/*
 * Lists the model export format versions; toString shows each one as its short version string.
 */
package com.telvifen.cubism.doc.model.exporter

/**
 * モデルを書き出す形式のバージョン。
 *
 * @property versionString 表示用の版
 */
enum class CMocExportFormat(val versionString: String) {
    V3_00_00("3.0"),
    V3_03_00("3.3"),
    V4_00_00("4.0"),
    V4_02_00("4.2"),
    V5_00_00("5.0"),
    V5_03_00("5.3");

    override fun toString(): String = versionString
}
