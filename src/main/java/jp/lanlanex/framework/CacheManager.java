/*
 * Locates and prepares the folders used for cached data. A single shared instance is created by
 * getInstance. setCacheRoot must be called before the folder getters, because they build every
 * path from cacheRoot and the temp folder it derives. showPathDialog lets the user pick a cache
 * location in a modal PathChooserDialog. That dialog's apply, validateOrCreate and browse handler
 * share pathField and resultPath to normalise the typed path, append an optional subfolder, and
 * create a missing folder once the user confirms.
 */
package jp.lanlanex.framework;

import i18n.Messages;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.lanlanex.io.FileDialogs;
import jp.lanlanex.ui.layout.RowLayout;
import jp.lanlanex.ui.dialog.BaseDialog;
import jp.lanlanex.util.FileUtil;
import jp.lanlanex.util.LayoutUtil;
import jp.lanlanex.util.Platform;
import jp.lanlanex.util.PropertyStore;
import jp.lanlanex.util.SwingUtil;

/**
 * キャッシュフォルダの所在を管理します。<br>
 */
public class CacheManager {
	/**
	 * パス入力:不正パス時のエラーメッセージ
	 */
	final static String invalidPathMessage = Messages.get("CORE-0067");
	/**
	 * キャッシュルートフォルダ
	 */
	File cacheRoot;
	/**
	 * テンポラリフォルダ
	 */
	File tempFolder;

	/** singleton */
	private static CacheManager instance;

	private CacheManager() {
	}

	/** singleton */
	public static synchronized CacheManager requireInstance() throws Exception {
		// Unlike getInstance, this never creates the instance, so it fails until getInstance has
		// been called at least once.
		if (instance == null) throw new Exception(Messages.get("CORE-0068"));
		return instance;
	}

	/** singleton */
	public static synchronized CacheManager getInstance() {
		if (instance == null) instance = new CacheManager();
		return instance;
	}

	public File getCacheRoot() {
		if (cacheRoot == null) {
			System.err.printf("Cache folder is not initialized . @@CacheManager\n");
		}
		return cacheRoot;
	}

	/**
	 * Points tempFolder at the new root before deleting it, so the delete clears the new root's
	 * temp folder and not the previous one. Each call therefore leaves an empty temp folder under
	 * the given root.
	 */
	public void setCacheRoot(File s) {
		cacheRoot = s;
		tempFolder = new File(cacheRoot, ".l2d_tmp__auto_delete");
		deleteTempFolder();
		FileUtil.ensureExists(tempFolder);
	}

	/**
	 * テンポラリフォルダを削除する。
	 */
	public void deleteTempFolder() {
		try {
			if (tempFolder != null && tempFolder.exists()) {
				// Any error while deleting is only printed, so callers continue even when stale
				// temp files remain.
				FileUtil.deleteRecursively(tempFolder);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * テンポラリフォルダを返す（存在しなければ作成する）
	 */
	public File getTempFolder() {
		if (tempFolder == null) {
			System.err.printf("Cache folder is not initialized . @@CacheManager\n");
		}
		if (!tempFolder.exists()) {
			// Recreates the folder if something removed it after setCacheRoot.
			FileUtil.ensureExists(tempFolder);
		}
		return tempFolder;
	}

	/**
	 * ムービー格納フォルダを返す
	 */
	public File getMovieCopyFolder() {
		// A null root only prints a warning; java.io.File then resolves "movie_copy" against the
		// working directory.
		if (cacheRoot == null) {
			System.err.printf("Cache folder is not initialized . @@CacheManager\n");
		}
		File f = new File(cacheRoot, "movie_copy");
		// Runs on every call, so the folder exists even if it was deleted after startup.
		FileUtil.ensureExists(f);
		return f;
	}

	/**
	 * ライブラリフォルダを返す
	 */
	public File getLibraryFolder() {
		if (cacheRoot == null) {
			System.err.printf("Cache folder is not initialized . @@CacheManager\n");
		}
		File f = new File(cacheRoot, "library");
		FileUtil.ensureExists(f);
		return f;
	}

	/**
	 * フォルダ選択ダイアログを出して、パスを設定します。
	 * 
	 * @param dialog0
	 *            親ウィンドウ
	 * @param currentPath
	 *            現在設定されているディレクトリ
	 * @param description
	 *            選択対象についての説明文
	 * @param subFolder
	 *            選択後に追加するSubfolder(ex:movie_copy,library)
	 * 
	 * @return ユーザーが選択した値を返す(キャンセル時はnull)<br>
	 */
	public File showPathDialog(Window dialog0, File currentPath, String description,
			String subFolder) {
		try {
			String title = Messages.get("CORE-0023");
			// Picks the constructor by the parent's type. A Window that is neither a Frame nor a
			// Dialog fails the cast, which the catch turns into a null result.
			PathChooserDialog dialog = dialog0 instanceof Frame
					? new PathChooserDialog((Frame) dialog0, title)
					: new PathChooserDialog((Dialog) dialog0, title);
			dialog.setResizeEnabled(true);
			dialog.setModalEnabled(true);
			dialog.pathLabel.setText(description);
			dialog.subFolder = subFolder;

			// Canonicalising through the text field makes the fallback return value the same
			// normalised path the user saw.
			dialog.pathField.setText(currentPath.getCanonicalPath());
			currentPath = new File(dialog.pathField.getText()).getCanonicalFile();
			PropertyStore.register("jp.lanlanex.animator.cache.CacheManager", "cache_dialog4", dialog,
					600, 300);

			// The outcome is read after setVisible returns. An approved path counts only if it is
			// an existing directory. An unapproved dialog that is still active returns the
			// original path. Every other case returns null, as cancel does.
			dialog.setVisible(true);
			if (dialog.isActive() && !dialog.isApproved()) {
				return currentPath;
			} else if (dialog.isApproved()) {
				currentPath = new File(dialog.resultPath).getCanonicalFile();
				if (currentPath.exists() && currentPath.isDirectory()) { // 存在するフォルダならヨシ
					return currentPath;
				} else { // 存在フォルダでないならキャンセル扱い
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Wraps each char with a code above 127 in a red font tag so it stands out in an HTML label.
	 * ASCII chars are copied unchanged, so "ab" stays "ab".
	 */
	private static String highlightNonAscii(String text) {
		char[] cc = text.toCharArray();
		String result = "";
		for (int i = 0; i < cc.length; i++) {
			if (cc[i] > 127) {
				result += "<font color=red>" + cc[i] + "</font>";
			} else {
				result += cc[i];
			}
		}
		return result;
	}

	/**
	 * OSごとのルート直下にある指定名のフォルダを返す
	 */
	public File getRootFolder(String name) {
		try {
			// Windows uses "c:/" + name and Mac uses "/" + name. Any other OS prints a warning and
			// falls back to "./" + name, and an exception yields "." alone.
			if (Platform.isWindows()) {
				return new File("c:/", name);
			}
			if (Platform.isMac()) {
				return new File("/", name);
			}
			System.err.printf("Unsupported OS :: %s\t\t\t\t@@CacheManager\n", System.getProperty("os.name"));
			return new File(".", name);
		} catch (Exception ex) {
			System.out.printf("%s\t@@CacheManager", ex.getLocalizedMessage());
			return new File(".");
		}
	}

	/**
	 * フォルダ選択ダイアログ<br>
	 * 指定したフォルダ以外のフォルダも指定できる。<br>
	 */
	class PathChooserDialog extends BaseDialog {
		/**
		 * パス表示
		 */
		final JTextField pathField = new JTextField();
		/**
		 * フォルダ選択ボタン
		 */
		final JButton browseButton = new JButton(Messages.get("CORE-0069"));
		/**
		 * ファイルパス不正時のエラーメッセージ
		 */
		final JLabel statusLabel = new JLabel();
		/**
		 * パス入力:説明ラベル
		 */
		final JLabel pathLabel = new JLabel();
		/**
		 * 選択後に追加するSubfolder
		 */
		String subFolder;
		/**
		 * 結果：パス
		 */
		String resultPath;

		/**
		 * コンストラクタ
		 * 
		 * @param parent
		 */
		public PathChooserDialog(Frame parent, String title) {
			super(parent, title);
			buildUi();
		}

		/**
		 * コンストラクタ
		 * 
		 * @param parent
		 */
		public PathChooserDialog(Dialog parent, String title) {
			super(parent, title);
			buildUi();
		}

		/**
		 * UIをビルドする。
		 */
		private void buildUi() {
			// Lays out four rows: the description label, the path field with the browse button,
			// the status label, and after a 20-pixel space the fixed invalid-path message.
			pathField.setMargin(LayoutUtil.insets(3));
			RowLayout _ly = new RowLayout(500, 300);
			JPanel main = new JPanel(_ly);
			_ly.row("20,[400], 20");
			main.add(pathLabel);
			_ly.row("20,[100%], 5,[62],20");
			main.add(pathField);
			main.add(browseButton);
			_ly.flush();
			_ly.row("20,[100%], 20");
			main.add(statusLabel);
			_ly.space(20);
			_ly.row("20,[100%], 20");
			main.add(new JLabel(invalidPathMessage));
			browseButton.addActionListener(new ActionListener() {
				/** イベントハンドラ */
				@Override
				public void actionPerformed(ActionEvent e) {
					// Browsing writes its result into pathField, so apply later reads it like
					// typed text.
					chooseFileInto(pathField, PathChooserDialog.this);
				}
			});
			setMainPanel(main);
		}

		/**
		 * (override)実行ボタンを押されたときの処理
		 * 
		 * @return 入力が正しくないときはfalse
		 */
		@Override
		protected boolean apply(boolean isPreview) {
			try {
				// Sets resultPath, which validateOrCreate reads afterwards.
				resolveSelectedPath();
				// パスの有効性チェック
				if (!FileUtil.isValidPath(resultPath)) {
					return false;
				}
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			} finally {
				// Runs on success, failure and exception alike, so the status label always shows
				// the last resolved path, with non-ASCII chars marked in red.
				String message = "<html>" + highlightNonAscii(resultPath);
				statusLabel.setText(message);
			}
		}

		/**
		 * ファイル選択結果を解析
		 */
		private void resolveSelectedPath() throws IOException {
			String path = pathField.getText();
			// Removes at most one trailing backslash and then one slash. For example "C:/cache/"
			// with subFolder "library" becomes "C:/cache", which does not end in "library", so
			// resultPath is the canonical form of "C:/cache/library".
			if (path.endsWith("\\")) {
				path = path.substring(0, path.length() - 1);
			}
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			if (subFolder != null) {
				if (!path.endsWith(subFolder)) {
					resultPath = new File(path, subFolder).getCanonicalPath();
				} else {
					// A path that already ends with the subfolder is kept as typed and is not
					// canonicalised.
					resultPath = path;
				}
			} else {
				resultPath = path;
			}
		}

		/**
		 * (override)OKボタンを押されたときの処理
		 * 
		 * @return 入力が正しくないときはfalse
		 */
		@Override
		protected boolean validateOrCreate() {
			try {
				String path = resultPath;
				File selectedFile = new File(path);
				// An existing directory passes at once. An existing non-directory fails. A missing
				// path is created only after the user answers yes.
				if (selectedFile.isDirectory()) {
					return true; // 既に存在する
				} else if (selectedFile.exists()) {
					return false; // フォルダ以外のものが選択されている ⇒　ありえないはず・・
				}
				// ユーザ問い合わせ
				if (JOptionPane.showConfirmDialog(SwingUtil.activeWindow(), Messages.get("CORE-0070") + path,
						Messages.get("CORE-0023"),
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return false;
				} else {
					// Folder作成
					FileUtil.ensureExists(selectedFile);
					// The existence check, not ensureExists, decides success. The created path is
					// written back into pathField.
					if (selectedFile.exists()) {
						pathField.setText(path);
						return true;
					} else {
						JOptionPane.showMessageDialog(SwingUtil.activeWindow(), Messages.get("CORE-0071"));
						return false;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}

		/**
		 * ファイルを開くダイアログを表示して、選択された項目のパスをプロパティに入れる。<br>
		 * 
		 * @param pathField
		 *            プロパティと結びつくテキストフィールド
		 * @param parentFrame
		 *            親フレーム
		 */
		private void chooseFileInto(JTextField pathField, BaseDialog parentFrame) {
			try {
				JFileChooser fc = FileDialogs.create();
				File currentFile = new File(pathField.getText());
				// The dialog opens beside the path currently typed, with that path preselected.
				fc.setCurrentDirectory(currentFile.getParentFile());
				fc.setSelectedFile(currentFile);
				// 選択ループ
				File selectedFile;
				// Repeats the chooser until the user cancels or a usable folder is set. An invalid
				// path, a declined create or a failed create all reopen it.
				while (true) {
					if ((selectedFile = FileDialogs.choose(parentFrame, fc)) == null)  {
						return;
					}
					if (selectedFile != null) {
						String path = selectedFile.getCanonicalPath();
						if (!FileUtil.isValidPath(path)) { // パスが利用できなければ
							JOptionPane.showMessageDialog(parentFrame, invalidPathMessage + "\n\n"
									+ path);
							continue;
						} else if (selectedFile.exists()) {
							pathField.setText(path);
							return;
						} else {
							if (JOptionPane.showConfirmDialog(
									SwingUtil.activeWindow(),
									Messages.get("CORE-0070") + path,
									Messages.get("CORE-0023"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
								continue;
							}
							FileUtil.ensureExists(selectedFile);
							if (selectedFile.exists()) {
								pathField.setText(path);
								return;
							}
							else {
								JOptionPane.showMessageDialog(SwingUtil.activeWindow(), Messages.get("CORE-0071"));
								continue;
							}
						}
					}
				} // while
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
