/*
 * Converts resource URLs to local files and delegates path resolution and text reading to
 * ColorText. Only URLs with a "file:" scheme yield a File. In those URLs, "%20" is the only escape
 * that gets decoded.
 */
package com.telvifen.util

import jp.lanlanex.util.ColorText
import java.io.File
import java.net.URL

//================================================================
/**
 * リソースファイルと関連機能。
 */
object ResourceUrls {
	/** 
	 * リソースのURLが返る
	 */
	fun getResourceUrl(c: Class<*>, s: String): URL? {
		return c.getResource(s)
	}
	/** 
	 * リソースのURLからファイルを得る。失敗時はnullを返す。
	 */
	fun urlToFile(uri: URL): File? {
		// Any failure is printed and turned into a null result.
		try {
			val s = uri.toExternalForm();
			return urlStringToFile(s);
		} catch (th: Throwable) {
			th.printStackTrace();
		}
		return null;
	}
	/**
	 * リソースのURL文字列からファイルを得る。「file:」で始まらない場合はnullを返す。
	 */
	fun urlStringToFile(s0: String): File? {
		val s = s0.replace("%20".toRegex(), " ");
		if (!s.startsWith("file:")) {
			return null;
		}

		val s2 = if ( s.startsWith("file://localhost/" )) {
			// 「file://localhost/Volumes/...」
			s.substring(16);
		} else {
		// 「file:///Users/」
		// 「file:/Users/」
			s.substring(5);
		}
		return File(s2);
	}
	/**
	 * リソースのURLと相対パスをもとに絶対リソース・パスを取得する。
	 */
	fun resolveUrl(pathUrlOrData: URL, relativePath: String): String {
		return ColorText.resolvePath(pathUrlOrData,relativePath);
	}
	//================================================================
	/** リソースのURLから読みとって文字列で返す */
	fun readUrlText(url: URL): String {
		return ColorText.readText(url);
	}
	//================================================================
}
