package jp.lanlanex.framework.debug.inspect;

import java.awt.image.BufferedImage;

/**
 * ツリーノードを選択した際に、選択された対象のプレビュー画像を取得する手段を提供する。<br>
 */
public interface Previewable {
	/**
	 * ツリーノードをクリックしてノードを選択した際に、対象ノードのインスタンスがこのインターフェースを実装している場合は、 getPreviewImageメソッドを通してBufferedImageを取得し、ダイアログを表示する。　 これにより、以って、選択項目のプレビュー画像を見ることが出来る。
	 */
	public BufferedImage getPreviewImage_forDebug();
	
}
