/*
 * Turns an array of path strings into FileEntry wrappers, dropping every path whose File does not
 * exist, and keeps the rest as a fixed array that getEntries hands out.
 */
package jp.telvifen.anime.start;

import java.io.File;
import java.util.ArrayList;

public class FileList {
	
	
	FileEntry[] entries ; // ファイルエントリー
	

	// 存在するファイルのみエントリーを作成する
	public FileList( String[] fileStrings ){
		
		entries = new FileEntry[ 0 ];
		
		var dataList=new ArrayList<FileEntry>() ;
		for( int i = 0; i < fileStrings.length; ++i ) {
			
			var    file=new File( fileStrings[ i ] ) ;
			// Input order is kept; an empty input gives an empty array.
			if( file.exists()==false ) continue ;		// 無視
			
			dataList.add( new FileEntry( file ) ) ; // データ追加
		}
		
		entries=dataList.toArray( new FileEntry[ 0 ] ) ; // 配列に変換
	}
	
	public FileEntry[] getEntries() {
		
		return entries;
		
	}
	
	static class FileEntry {
		File file;
		
		public FileEntry( File file ) {
			
			this.file = file;
			
		}
		
		public File getFile() {
			
			return file;
			
		}
	}

};
