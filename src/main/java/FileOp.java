/*
 * Builds a form for choosing a file path and a text encoding, and copies the text in kkj.sbKakutei
 * to or from that file. setMode picks read or write mode. setPath and setOpenPath take the entry
 * picked in kfd and either copy it into tfFile or ask kfd to open the next folder level. open
 * reads the name and encoding from the form and calls saveFile or readFile; quickSave and
 * quickLoad use a fixed path instead. Both file methods turn kkj.cParaSepa into CR LF when writing
 * and back when reading, and on failure store the exception text in sError and return false.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import setup.KFileDialogClass;

public class FileOp {

    /**
     * Parallel arrays: bEnc[i] is true when the runtime accepts the encoding name sEnc[i].
     */
    private String[] sEnc = {"UTF-8", "UTF-16BE", "UTF-16LE", "Shift_JIS", "ISO-2022-JP",
            "US-ASCII"};
    private boolean[] bEnc = new boolean[sEnc.length];
    public Form mainForm;
    public KFileDialogClass kfd;
    public TextField tfFile;
    public StringItem siFile;
    public ChoiceGroup cgEnc;
    public StringItem siOpen;
    /**
     * Set by setMode; it decides whether setPath accepts folders and whether open saves or reads.
     */
    public boolean write;
    private String enc;
    private String fn;
    private KKJConv kkj;
    /**
     * Null after a successful read or save, otherwise the text of the exception caught there.
     */
    public String sError;

    public FileOp() {
	// Must run before addEnc() below, because addEnc() only offers the encodings that encTest()
	// marked as supported.
	encTest();
	this.kfd = new KFileDialogClass();
	this.mainForm = new Form("ファイルダイアログ");
	this.siFile = new StringItem("ファイル参照ボタン","ファイルもしくはフォルダーの選択",Item.BUTTON);
	this.tfFile = new TextField("ファイル", "",256,TextField.ANY);
	this.cgEnc = new ChoiceGroup("エンコード",Choice.EXCLUSIVE);
	this.addEnc();
	this.mainForm.append(this.siFile);
	this.mainForm.append(this.tfFile);
	this.mainForm.append(this.cgEnc);
	this.sError = null;
    }

    public void setMode(boolean write) {
	this.write= write;
	if (this.write) {
	    this.siFile.setText("保管ファイルもしくはフォルダーの選択");
	} else {
	    this.siFile.setText("読込みファイルの選択");
	}
    }

    /**
     * Parent entries ending in ".." are always rejected, and so are folders ending in "/" in read
     * mode; in write mode a folder path is copied into tfFile so a file name can be typed after
     * it.
     */
    public boolean setPath() {
	String str = this.kfd.getPathName();
	if (str.endsWith("..")) {
	    return false;
	}
	if (false == this.write) {
	    if (str.endsWith("/")) {
		// フォルダの場合
		return false;
	    }
	}
	this.tfFile.setString(str);
	return true;
    }

    /**
     * Folder and ".." entries normally go to kfd.openNext and give false; only a folder chosen
     * with bOpen false in write mode is taken as the path, through setPath.
     */
    public boolean setOpenPath(final boolean bOpen) {
	String str = this.kfd.getPathName();
	if (str.endsWith("..") || str.endsWith("/")) {
	    if (!bOpen && this.write && str.endsWith("/")) {
		// フォルダの場合
		return this.setPath();
	    }
	    // openNext runs on its own thread, so this method returns false without waiting for the
	    // new listing.
	    new Thread(new Runnable() {
		public void run() {
		    kfd.openNext();
		}
	    }).start();
	    return false;
	}
	return this.setPath();
    }

    public boolean open(KKJConv kk) {
	this.sError = null;
	this.enc = this.cgEnc.getString(this.cgEnc.getSelectedIndex());
	this.fn = this.tfFile.getString().trim();
	this.kkj= kk;
	// A blank or whitespace-only name gives false with sError still null, so a caller can tell it
	// apart from a failed read or save.
	if (0 == this.fn.compareTo("")) {
	    return false;
	}
	if (this.write) {
	    return this.saveFile();
	} else {
	    return this.readFile();
	}
    }

    /**
     * Only when kkj.bNokia is set: writes to a fixed path in UTF-16LE and overwrites fn and enc,
     * ignoring the form; otherwise it does nothing and reports success.
     */
    public boolean quickSave(KKJConv kk) {
	this.kkj = kk;
	if (this.kkj.bNokia) {
	    this.fn = "E:/Documents/ptsNotesQuick.txt";
	    this.enc = "UTF-16LE";
	    return this.saveFile();
	}
	return true;
    }

    private boolean saveFile() {
	FileConnection fc = null;
	OutputStream os = null;
	this.sError= null;
	String file;
	boolean ret;

	ret = true;
	try {
	    file = "file:///" + this.fn;
	    fc = (FileConnection)Connector.open(file, Connector.WRITE);
	    // Any existing file is deleted first so create() starts an empty file; the exception from
	    // delete on a missing file is ignored.
	    try {
		fc.delete();
	    } catch (Exception e) {
	    }
	    fc.create();
	    os = fc.openOutputStream();

	    OutputStreamWriter osw = new OutputStreamWriter(os, this.enc);
	    // Each paragraph separator becomes two characters, CR and LF, so "ab", separator, "c" is
	    // written as "ab\r\nc".
	    for (int i= 0; i < this.kkj.sbKakutei.length() ; ++i) {
		char c = this.kkj.sbKakutei.charAt(i);
		if (this.kkj.cParaSepa == c) {
		    osw.write(0x0d); 
		    osw.write(0x0a);
		} else {
		    osw.write(c);
		}
	    }
	    // The writer itself is never closed, only os, so this flush is what pushes its buffered
	    // characters into the stream.
	    osw.flush();
	} catch (Exception e) {
	    this.sError= e+ "";
	    e.printStackTrace();
	    ret = false;
	} finally {
	    try {
		if (null != os) os.close();
		if (null != fc) fc.close();
	    } catch (IOException e) {
	    }
	}
	return ret;
   }

    public boolean quickLoad(KKJConv kk) {
	this.kkj = kk;
	if (this.kkj.bNokia) {
	    this.fn = "E:/Documents/ptsNotesQuick.txt";
	    this.enc = "UTF-16LE";
	    return this.readFile();
	}
	return true;
    }

    /**
     * Replaces kkj.sbKakutei with the file's text, turning CR LF, lone CR and lone LF each into
     * one kkj.cParaSepa.
     */
    private boolean readFile() {
	FileConnection fc = null;
	InputStream is = null;
	this.sError= null;
	String file;
	boolean ret;
	int lf;
	int i;
	int cnt;

	lf= i = cnt = 0;
	ret = true;
	try {
	    file = "file:///" + this.fn;
	    fc = (FileConnection)Connector.open(file, Connector.READ);
	    if (fc.exists()) {
		is = fc.openInputStream();
	    } else {
		throw new IOException("File not found. fn=" + this.fn);
	    }
	    InputStreamReader isr = new InputStreamReader(is, this.enc);
	    // The old text is cleared only after the file has been opened, so a missing file leaves it
	    // unchanged.
	    this.kkj.sbKakutei.delete(0,this.kkj.sbKakutei.length());
	    while (-1 != (i= isr.read())) {
		char c= (char)i;
		switch (c) {
		    // lf is 1 right after a CR, so the LF of a CR LF pair is skipped; "a\r\nb\nc" becomes
		    // a, separator, b, separator, c.
		    case 0x0a:
			if (0 != lf) {
			    lf= 0;
			    continue;
			}
			c = this.kkj.cParaSepa;
			break;
		    case 0x0d:
			c = this.kkj.cParaSepa;
			lf= 1;
			break;
		    default:
			lf= 0;
			break;
		}
		this.kkj.sbKakutei.append(c);
		// Skipped LFs are not counted; the loop stops once 8001 characters have been appended.
		if (8000 < ++cnt) {
		    break;
		}
	    }
	} catch (Exception e) {
	    this.sError= e+ "";
	    e.printStackTrace();
	    ret = false;
	} finally {
	    try {
		if (null != is) is.close();
		if (null != fc) fc.close();
	    } catch (IOException e) {
	    }
	}
	// Runs after the finally block even when reading failed, so the editor is reset and repainted
	// in both cases.
	this.kkj.buffClear();
	KKJConv.edit.repaint();
	return ret;
    }

    /**
     * Only supported names are appended, so choice indexes need not match sEnc indexes; open reads
     * the selected name as a string.
     */
    private void addEnc() {
	Image img= null;
	for (int i = 0; i < this.bEnc.length; i++) {
	    if (this.bEnc[i]) {
		this.cgEnc.append(this.sEnc[i], img);
	    }
	}
    }

    /**
     * Decoding one byte with each name is enough to learn whether the runtime has that charset.
     */
    private void encTest() {
	byte[] buf= {0x0a};
	for (int i = 0; i < this.sEnc.length; i++) {
	    try {
		new String(buf, this.sEnc[i]);
		this.bEnc[i] = true;
	    } catch (UnsupportedEncodingException e) {
		this.bEnc[i] = false;
	    }
	}
    }

}
