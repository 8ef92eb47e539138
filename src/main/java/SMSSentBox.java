/*
 * Lists sent SMS records stored in files named "KKJSMS.", a four-character year, "." and a number,
 * under dir. disp works out today's year and month/day from Date.toString, shows mainList and
 * starts dispSMS, which reads the newest file on a background thread. Choosing the list's last row
 * reads the next older file. vData keeps each raw record at the same index as its row in mainList,
 * and a trailing row follows them. Choosing a record shows it in SMSDisp, whose copy command puts
 * its text, number and name into kkj and switches to KKJConv.edit.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 送信済みSMS一覧
 */
public class SMSSentBox implements CommandListener {
    private final Command exitCommand = new Command("戻る", Command.EXIT, 1);
    private final Command copyCommand = new Command("コピー(漢字入力画面)", Command.ITEM, 1);
    private Display disp;
    private List mainList;
    private KKJConv kkj;
    private Displayable home;
    private String dir;
    private String yyyy;
    private String mmdd;
    private String sFname;
    /**
     * Every record file is decoded as UTF-8.
     */
    private static final String enc = "UTF-8";
    /**
     * Raw records, each the file's year, "/" and one line, in the same order as the rows of
     * mainList.
     */
    private Vector vData;
    private SMSDisp smsdisp= null;

    public SMSSentBox(KKJConv kk, Displayable home, String dir) {
	this.kkj = kk;
	this.disp = Display.getDisplay(this.kkj);
	this.home = home;
	this.dir = dir;
	this.vData = new Vector();
	this.mainList = new List("送信済みSMSリスト",List.IMPLICIT);
	this.mainList.setFitPolicy(Choice.TEXT_WRAP_OFF);
	this.mainList.addCommand(exitCommand);
	this.mainList.setCommandListener(this);
    }

    public void disp() {
	String tmp= new Date().toString().trim();
	// Date.toString ends with the year and has the month abbreviation at 4–6 and the day at 8–9.
	this.yyyy= tmp.substring(tmp.length() -4);
	String month= SMSSentBox.getMonth(tmp.substring(4,7));
	// Characters 8–10 include the space after the day, so mmdd is the two-digit month, "/", the
	// day and a space.
	this.mmdd= month + "/" + tmp.substring(8,11);
	this.disp.setCurrent(this.mainList);
	this.dispSMS(true);
    }

    /**
     * Exit from mainList returns to home, and exit from the record form returns to mainList.
     */
    public void commandAction(Command command, Displayable displayable) {
	if (command == this.exitCommand) {
	    if ( displayable == this.mainList) {
		this.disp.setCurrent(this.home);
	    } else {
		this.disp.setCurrent(this.mainList);
	    }
	} else if (command == this.copyCommand) {
	    if (null != this.smsdisp) {
		this.kkj.sbKakutei.delete(0,this.kkj.sbKakutei.length());
		this.kkj.buffClear();
		this.kkj.sbKakutei.append(this.smsdisp.text);
		this.kkj.sSMSNumber= this.smsdisp.tel;
		this.kkj.sSMSName= this.smsdisp.name;
		this.disp.setCurrent(KKJConv.edit);
	    }
	} else if ( command == List.SELECT_COMMAND) { 
	    // 表示データ選択
	    int size= this.vData.size();
	    int sel= this.mainList.getSelectedIndex();
	    // Indexes below vData's size are records; the only other row is the trailing one.
	    if (sel < size) {
		if (null == this.smsdisp) {
		    this.smsdisp= new SMSDisp();
		}
		this.smsdisp.disp((String)this.vData.elementAt(sel));
		this.smsdisp.mainForm.addCommand(this.exitCommand);
		this.smsdisp.mainForm.addCommand(this.copyCommand);
		this.smsdisp.mainForm.setCommandListener(this);
	    } else {
		// When the list is empty except for the no-data row at 0, choosing it does nothing.
		if (0 != sel) {
		    this.dispSMS(false);
		}
	    }
	}
    }

    private void dispSMS(final boolean init) {
	// スレッド開始
	new Thread(
		new Runnable() {
		    public void run() {
			FileConnection fc = null;
			InputStreamReader rd = null;
			StringBuffer sb = new StringBuffer();
			int start = 0;
			String path;
			// The first call starts at the newest file, and later calls step to the next older
			// name.
			sFname = (init)? SMSSentBox.getCurrent(dir,yyyy) : getPrev(sFname);
			// Removes the trailing row, so the new records are inserted where it stood; if no
			// older file exists it is not replaced.
			if (!init) {
			    mainList.delete(mainList.size() -1);
			}
			if (null != sFname) {
			    try {
				path = "file:///" + dir + sFname;
				fc = (FileConnection)Connector.open(path, Connector.READ);
				// getCurrent gives the ".000" name when none is listed, so a missing file falls
				// back once to the next older one.
				if (!fc.exists()) {
				    fc.close();
				    fc= null;
				    sFname= getPrev(sFname);
				    if (null != sFname) {
					path = "file:///" + dir + sFname;
					fc = (FileConnection)Connector.open(path, Connector.READ);
				    }
				}
				if (null != fc) {
				    InputStream is = fc.openInputStream();
				    rd = new InputStreamReader(is, enc);
				    // "KKJSMS." has seven characters, so characters 7–10 are the file's year,
				    // which prefixes each record.
				    sb.append(sFname.substring(7, 11) + "/");
				    start = vData.size();
				    int x;
				    int cnt = 0;
				    while (-1 != (x = rd.read())) {
					char c = (char)x;
					switch (c) {
					    case '\n':
						// A line is kept only when it is longer than 16 characters with its prefix
						// and has exactly three tabs.
						if (16 < sb.length() && 3 == cnt) {
						    // Each record is inserted at start, so later lines of a file come
						    // first in the list.
						    vData.insertElementAt(sb.toString(), start);
						}
						sb.delete(0, sb.length());
						sb.append(sFname.substring(7, 11) + "/");
						cnt= 0;
						break;
					    // Falls through, so the tab is kept in the record for later splitting.
					    case '\t':
						cnt++;
					    default:
						sb.append(c);
					}
				    }
				}
			    } catch (Exception e) {
				e.printStackTrace();
			    } finally {
				try {
				    if (null != rd) rd.close();
				    if (null != fc) fc.close();
				} catch (IOException e) {
				}
			    }
			    // start is vData's size before this file, so only the new records get rows, at the
			    // same indexes.
			    int size = vData.size();
			    for (int i = start; i < size; i++) {
				sb.delete(0, sb.length());
				String s = (String) vData.elementAt(i);
				// d is the record's first 11 characters after the year prefix.
				String d = s.substring(5, 16);
				int n, m;
				n = s.indexOf("\t");
				m = s.indexOf("\t", n + 1);
				String tel = (0 <= n && m >= 0) ? s.substring(n + 1, m) : "";
				n = s.indexOf("\t", m + 1);
				String name = (0 <= n && m >= 0) ? s.substring(m + 1, n) : "";
				String text = (0 <= n) ? s.substring(n + 1) : "";
				sb.delete(0, sb.length());
				// Records from today show characters 6–10 of d; other records show characters 0–4.
				if (s.startsWith(yyyy) && d.startsWith(mmdd)) {
				    sb.append(d.substring(6, 11));
				} else {
				    sb.append(d.substring(0, 5));
				}
				// The name is shown in brackets when present, otherwise the number.
				if (0 == name.compareTo("")) {
				    sb.append(" [" + tel + "] ");
				} else {
				    sb.append(" [" + name + "] ");
				}
				sb.append(text);
				mainList.insert(i, sb.toString(), null);
				mainList.setFont(i, kkj.font);
			    }
			    // size counts all records so far, so the read-more row appears once any file has
			    // given records.
			    if (0 < size) {
				mainList.append("次のデータを読む",null);
			    } else {
				mainList.insert(0, "データがありません", null);
			    }
			    mainList.setFont(mainList.size() -1, kkj.font);
			}
		    }
		}).start();
    }

    /**
     * Maps English month abbreviations to "01"–"12"; any other text gives "er".
     */
    public static String getMonth(String s) {
	if (0 == s.compareTo("Jan")) {
	    s = "01";
	} else if (0 == s.compareTo("Feb")) {
	    s = "02";
	} else if (0 == s.compareTo("Mar")) {
	    s = "03";
	} else if (0 == s.compareTo("Apr")) {
	    s = "04";
	} else if (0 == s.compareTo("May")) {
	    s = "05";
	} else if (0 == s.compareTo("Jun")) {
	    s = "06";
	} else if (0 == s.compareTo("Jul")) {
	    s = "07";
	} else if (0 == s.compareTo("Aug")) {
	    s = "08";
	} else if (0 == s.compareTo("Sep")) {
	    s = "09";
	} else if (0 == s.compareTo("Oct")) {
	    s = "10";
	} else if (0 == s.compareTo("Nov")) {
	    s = "11";
	} else if (0 == s.compareTo("Dec")) {
	    s = "12";
	} else {
	    s = "er";
	}
	return s;
    }

    /**
     * Lists entries beginning "KKJSMS", hidden ones included; an IOException gives null.
     */
    private static Enumeration readDir(String dir) {
	FileConnection fc = null;
	try {
	    String path = "file:///" + dir;
	    fc = (FileConnection)Connector.open(path, Connector.READ);
	    return fc.list("KKJSMS*", true);
	} catch (IOException e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (null != fc) {
		    fc.close();
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	return null;
    }

    /**
     * Among the current year's files it keeps the highest suffix after the last '.', compared as
     * strings.
     */
    public static String getCurrent(String dir, String yyyy) {
	String tmpStr = null;
	String sVer = "0";
	Enumeration e = readDir(dir);
	if (null != e) {
	    while (e.hasMoreElements()) {
		tmpStr = (String)e.nextElement();
		if (tmpStr.startsWith("KKJSMS." + yyyy)) {
		    tmpStr = tmpStr.substring(tmpStr.lastIndexOf('.') + 1);
		    if (0 < tmpStr.compareTo(sVer)) {
			sVer = tmpStr;
		    }
		}
	    }
	}
	// If no suffix is above "0", the name with suffix ".000" is used.
	if (0 == sVer.compareTo("0")) {
	    tmpStr = "KKJSMS." + yyyy + ".000";
	} else {
	    tmpStr = "KKJSMS." + yyyy + "." + sVer;
	}
	return tmpStr;
    }

    /**
     * Returns the largest "KKJSMS." name sorting below sMin, so it can reach earlier years; null
     * when there is none or sMin is null.
     */
    private String getPrev(String sMin) {
	String tmpStr = null;
	if (null != sMin) {
	    String sMax = "KKJSMS.0000.000";
	    boolean bFlg = false;
	    Enumeration e = readDir(dir);
	    if (null != e) {
		while (e.hasMoreElements()) {
		    tmpStr = (String)e.nextElement();
		    if (tmpStr.startsWith("KKJSMS.") && 0 > tmpStr.compareTo(sMin)) {
			if (0 < tmpStr.compareTo(sMax)) {
			    sMax = tmpStr;
			    bFlg = true;
			}
		    }
		}
	    }
	    if (bFlg) {
		tmpStr = sMax;
	    } else {
		tmpStr = null;
	    }
	}
	return tmpStr;
    }

    class SMSDisp {
	public Form mainForm= new Form("");
	public String text;
	public String tel;
	public String name;
	private TextField tfTel;
	private TextField tfName;

	public SMSDisp() {
	}

	/**
	 * The title is the first 19 characters; the number lies between the first and second tab, the
	 * name between the second and third, the text after the third.
	 */
	public void disp(String s) {
	    // 日付
	    this.mainForm.setTitle(s.substring(0, 19));
	    this.mainForm.deleteAll();
	    int n, m;
	    n= s.indexOf("\t");
	    m= s.indexOf("\t", n+1);
	    this.tel = (0<=n && m>=0)? s.substring(n+1, m) : "";
	    n= s.indexOf("\t", m+1);
	    // Two adjacent tabs give an empty name.
	    this.name = (m+1<n && n>=0 && m>=0)? s.substring(m+1, n) : "";
	    this.text= (0<=n)? s.substring(n+1) : "";
	    // tel
	    this.tfTel = new TextField("",this.tel,this.tel.length(),TextField.UNEDITABLE);
	    this.mainForm.append(this.tfTel);
	    // name
	    this.tfName = new TextField("",this.name,Math.max(1, this.name.length()),TextField.UNEDITABLE);
	    this.tfName.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
	    this.mainForm.append(this.tfName);
	    this.mainForm.append(this.text);
	    disp.setCurrent(this.mainForm);
	}
    }
}
