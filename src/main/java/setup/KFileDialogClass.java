package setup;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * ファイル選択クラス
 */
public class KFileDialogClass {
	/* 選択中のファイルリスト */
	public List fileList;
	/* パス候補名 */
	private StringBuffer sbDirName;
	/**
	 * Static, so the title given to the most recently built instance is the one every instance
	 * uses.
	 */
	private static String sTitle;

	/**
	 * 初期化
	 * @param fileListTitle	表示タイトル
	 */
	public KFileDialogClass(String fileListTitle) {
		sTitle = fileListTitle;
		init();
	}

    public KFileDialogClass() {
    	sTitle = "File List";
    	init();
    }

    private void init(){
    	this.sbDirName = new StringBuffer();
		this.fileList = new List (sTitle, List.IMPLICIT);
    }

	/**
	 * 選択中のパスを取得
	 * @return パス名
	 */
    public String getPathName(){
    	// The entry is appended directly, so sbDirName must be empty or end in '/'.
    	return this.sbDirName + fileList.getString(fileList.getSelectedIndex()).trim();
    }

	/**
	 * 選択項目がディレクトリなら展開する
	 */
	public void openNext(){
		int index = fileList.getSelectedIndex();
	    // Only entries ending in "/" and ".." are opened; plain files are ignored.
	    if(fileList.getString(index).endsWith("/") || 0==fileList.getString(index).compareTo("..")) {
			open(fileList.getString(index).trim());
		}
	}

	/**
	 * ルートリスト出力(リストが空の時のみ)
	 */
	public void openRoot2(){
		// Keeps the current directory if the list is already filled.
		if( 0 == fileList.size() ) openRoot();
	}

	/**
	 * ルートリスト出力(設定変更)
	 */
	public void openRoot(){
	    Enumeration roots = FileSystemRegistry.listRoots();
	    Image icon = null;
	    // Empty fileList
	    fileList.deleteAll();
	    // Populate the list with all roots (of all types)
	    while(roots.hasMoreElements()) {
	      String currRoot = (String)roots.nextElement();
	      fileList.append (currRoot, icon);
	    }
	    // echo path
	    if( sbDirName.length() > 0 ) sbDirName.delete(0, sbDirName.length());
	    fileList.setTitle(sTitle);
	}

	/**
	 * ファイルリストを展開する
	 * @param currDir	リスト展開対象名
	 */
    public void open(String currDir) {
        String currentFile;
        Image icon = null;
        FileConnection currFileConnection = null;
        Enumeration e = null;
        // A failed open or list keeps the path of the list still shown.
        String sOldDir = sbDirName.toString();

        try {
        	// 一つ上
        	if( 0 == currDir.compareTo("..") ){
        		// 一番上
        		int idx = sbDirName.toString().lastIndexOf('/', this.sbDirName.length()-2);
        		// ルートリスト出力(設定変更)
        		if( 0 > idx ) {
        			this.openRoot();
        			return;
        		}
        		// 名前削除
        		this.sbDirName.delete(idx+1, this.sbDirName.length());
        		// generate a connection
        		currFileConnection = (FileConnection) Connector.open("file:///" + this.sbDirName, Connector.READ);
        	// 現在のディレクトリ
        	} else if( 0 == currDir.compareTo("") ){
        		if( 0 == this.sbDirName.length()){
        			// ルートリスト出力(設定変更)
        			this.openRoot();
        			return;
        		}
        		// generate a connection
        		currFileConnection = (FileConnection) Connector.open("file:///" + this.sbDirName, Connector.READ);
        	// 移動先ディレクトリ
        	} else {
        		currFileConnection = (FileConnection) Connector.open("file:///" + this.sbDirName + currDir, Connector.READ);
        		// Appended only after the open succeeds, so a failed open leaves the path
        		// unchanged.
        		this.sbDirName.append(currDir);
        	}

        	// Get an enumeration of files
        	e = currFileConnection.list();

        	currFileConnection.close();

        	// Iterate through the file names and add each one to the listbox.
        	fileList.deleteAll();
        	// ".." always comes first, so even a root directory can step back to the root list.
        	fileList.append("..", icon);
        	int cnt = 0;
        	while(e.hasMoreElements()) {
        		currentFile = (String)e.nextElement();
        		fileList.append (currentFile , icon);
        		// At most 1000 names are listed besides "..".
        		if( ++cnt > 1000 ) break;
        	}
        	// echo
        	fileList.setTitle(sbDirName.toString());
        } catch(IOException e1) {
        	e1.printStackTrace();
        	sbDirName.delete(0, sbDirName.length());
        	sbDirName.append(sOldDir);
        	try {
        		if(null != currFileConnection) currFileConnection.close();
        	} catch(IOException e2) {
        	}
        }
    }
}
