/*
 * Runs a settings editor as a MIDlet: the constructor detects the platform, builds a main list and
 * one form per settings group, then loads saved values from the record stores "KKJConfig",
 * "KKJUdic" and "KKJShortCut" into the public fields of KKJSetup. Each inner class owns one form.
 * Its refresh() copies those shared fields into the form's controls, and its saveConfig() copies
 * the controls back into the fields. Choosing a row in the main list refreshes the matching form
 * and shows it; the form's exit command saves into the fields, and any other command only returns
 * to the list. The main list's exit command writes all fields back to the record stores and ends
 * the MIDlet, while its cancel command ends the MIDlet without writing anything.
 */
package setup;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class KKJSetup
extends MIDlet
implements CommandListener, ItemCommandListener
{
	/**
	 * Shared by the main list, every form and each key editor: on a form it keeps the edits in the
	 * fields, on the main list it also writes them to the record stores.
	 */
	public Command exitCommand;
	public Command canCommand;
	/**
	 * Default command of the dictionary path button; handled in commandAction(Command, Item),
	 * where it opens the file dialog.
	 */
	public Command udicCommand;
	/**
	 * scCommand opens a key editor for one shortcut button, and scDefCommand resets all shortcut
	 * buttons to the built-in codes.
	 */
	public Command scCommand;
	public Command scDefCommand;
	public Command smsCommand;
	/**
	 * Added only to the file dialog's list, so it reaches UserDict.commandAction rather than this
	 * class.
	 */
	public Command saveCommand;
	
	public Display disp;

	private List mainList;

	private FontSel fsel;
	private TextSave ts;
	private OtherSel osel;
	private UserDict udic;
	private KFileDialogClass kfd;
	private TbMenu tbmenu;
	private KjMenu kjmenu;
	private IModeMenu imode;
	private E61KeyTop e61key;
	public ShortCut sc;
	private KKeyEdit kke;
	private SmsSetting sms;

	/**
	 * bE61 decides whether the main list gets a tenth entry and the E61 form exists, and whether
	 * the input mode form has six entries or four.
	 */
	public boolean bE61;
	public boolean bSonyEricsson;
	/**
	 * storeConfig writes each byte below at a fixed index (bKJFont at 0 through bSms at 11), and
	 * loadConfig reads it back from the same index.
	 */
	public byte bKJFont;
	public byte bSPFont;
	public byte bTextSave;
	public byte bOtherFlag;
	public byte bUserDict;
	/**
	 * Holds 1..127 directly, and 128..255 as negative values (see UserDict).
	 */
	public byte bNumUdic;
	/**
	 * In both menu masks a set bit means the matching menu entry is unchecked.
	 */
	public byte bTbMenuItem;
	public byte bKjMenuItem;
	public byte bIMode;
	public byte bE61key;
	/**
	 * Zero shows as off, and any other value shows as on; OtherSel saves either 0 or 3.
	 */
	public byte bListConv;
	public byte bSms;
	public String sUserDictPath;
	/**
	 * Key codes, kept in "KKJShortCut" as four base-128 bytes each.
	 */
	public int iSpChr;
	public int iInsKey;
	public int iAddKey;
	public int iCopyKey;
	public int iModeKey;
	public int iKJModeKey;
	public int iQuickLoadKey;
	public int iQuickSaveKey;

	/**
	 * Makes the SMS notice alert appear only the first time the SMS button is used in a run.
	 */
	private boolean bSMSInfo = false;

	/**
	 * 12 is 0x04 | 0x08, so by default the last two toolbar entries start unchecked, and on the
	 * kanji menu the entries at indexes 3 and 4 do.
	 */
	public static byte bTbMenuDefault = 12;
	public static byte bKjMenuDefault = 12;

	public KKJSetup(){
		String platform = System.getProperty("microedition.platform");
		// A missing property becomes an empty string, so the startsWith checks below simply fail.
		if(null == platform) platform = "";
		bE61 = platform.startsWith("NokiaE61");
		bSonyEricsson = platform.startsWith("SonyEricsson");
		disp = Display.getDisplay(this);
		String itm[];
		// The order of these entries must match the cases 0..9 in commandAction(Command,
		// Displayable).
		if(bE61){
			itm = new String[]{"フォント", "テキスト保管", "ユーザー辞書", "コピペ画面メニュー", "漢字入力画面メニュー", "文字種", "ショートカット", "その他の設定", "SMS設定", "E61キーレイアウト"};
		}else{
			itm = new String[]{"フォント", "テキスト保管", "ユーザー辞書", "コピペ画面メニュー", "漢字入力画面メニュー", "文字種", "ショートカット", "その他の設定", "SMS設定"};
		}
		mainList = new List("KKJConv設定", List.IMPLICIT, itm, null);

	    exitCommand = new Command("保管", Command.EXIT, 1);
	    saveCommand = new Command("保管", Command.ITEM, 1);
	    canCommand = new Command("キャンセル", Command.CANCEL, 1);
	    mainList.addCommand(exitCommand);
	    mainList.addCommand(canCommand);
	    mainList.setCommandListener(this);

	    // Each form constructor runs refresh() before loadConfig, so at first the controls show
	    // the fields' initial values; commandAction refreshes a form again before showing it, and
	    // that is when the loaded values appear.
	    fsel = new FontSel();
	    fsel.fontForm.addCommand(exitCommand);
	    fsel.fontForm.addCommand(canCommand);
	    fsel.fontForm.setCommandListener(this);

	    ts = new TextSave();
	    ts.textForm.addCommand(exitCommand);
	    ts.textForm.addCommand(canCommand);
	    ts.textForm.setCommandListener(this);

	    udic = new UserDict();
	    udicCommand = new Command("ファイル選択", Command.ITEM, 1);
	    udic.udicForm.addCommand(exitCommand);
	    udic.udicForm.addCommand(canCommand);
	    udic.siUdicPath.setDefaultCommand(udicCommand);
	    udic.siUdicPath.setItemCommandListener(this);
	    udic.udicForm.setCommandListener(this);
	    
	    osel = new OtherSel();
	    osel.otherForm.addCommand(exitCommand);
	    osel.otherForm.addCommand(canCommand);
	    osel.otherForm.setCommandListener(this);

	    tbmenu = new TbMenu();
	    tbmenu.tbForm.addCommand(exitCommand);
	    tbmenu.tbForm.addCommand(canCommand);
	    tbmenu.tbForm.setCommandListener(this);

	    kjmenu = new KjMenu();
	    kjmenu.kjForm.addCommand(exitCommand);
	    kjmenu.kjForm.addCommand(canCommand);
	    kjmenu.kjForm.setCommandListener(this);

	    imode = new IModeMenu();
	    imode.imForm.addCommand(exitCommand);
	    imode.imForm.addCommand(canCommand);
	    imode.imForm.setCommandListener(this);

	    sms = new SmsSetting();
	    sms.smsForm.addCommand(exitCommand);
	    sms.smsForm.addCommand(canCommand);
	    sms.smsForm.setCommandListener(this);
	    smsCommand = new Command("保管設定", Command.ITEM, 1);
	    sms.siSMSsent.setDefaultCommand(smsCommand);
	    sms.siSMSsent.setItemCommandListener(this);

	    // On other devices e61key stays null, and the main list has no index 9 that would open it.
	    if(bE61){
		    e61key = new E61KeyTop();
		    e61key.e61Form.addCommand(exitCommand);
		    e61key.e61Form.addCommand(canCommand);
		    e61key.e61Form.setCommandListener(this);
	    }else{
	    	e61key=null;
	    }
		
	    sc = new ShortCut();
	    scCommand = new Command("キー選択", Command.ITEM, 1);
	    scDefCommand = new Command("規定値", Command.ITEM, 2);
	    sc.scForm.addCommand(exitCommand);
	    sc.scForm.addCommand(canCommand);
	    // The shortcut form's own commands go to ShortCut.commandAction, while its buttons still
	    // report to this class.
	    sc.scForm.setCommandListener(sc);
	    sc.siSpChr.setDefaultCommand(scCommand);
	    sc.siSpChr.setItemCommandListener(this);
	    sc.siKanji.setDefaultCommand(scCommand);
	    sc.siKanji.setItemCommandListener(this);
	    sc.siMode.setDefaultCommand(scCommand);
	    sc.siMode.setItemCommandListener(this);
	    sc.siIns.setDefaultCommand(scCommand);
	    sc.siIns.setItemCommandListener(this);
	    sc.siAdd.setDefaultCommand(scCommand);
	    sc.siAdd.setItemCommandListener(this);
	    sc.siCopy.setDefaultCommand(scCommand);
	    sc.siCopy.setItemCommandListener(this);
	    sc.siQuickLoad.setDefaultCommand(scCommand);
	    sc.siQuickLoad.setItemCommandListener(this);
	    sc.siQuickSave.setDefaultCommand(scCommand);
	    sc.siQuickSave.setItemCommandListener(this);
	    sc.siDefault.setDefaultCommand(scDefCommand);
	    sc.siDefault.setItemCommandListener(this);

	    // Both loads run after every form exists, because loadShortCut calls sc.setDefaultValue
	    // and sc.refresh.
	    loadConfig();
	    loadShortCut();

	    disp.setCurrent(mainList);

	}

	/**
	 * The store is opened without creating it, so a missing store or record throws, and the catch
	 * installs the default codes.
	 */
	private void loadShortCut(){

		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("KKJShortCut", false);
			byte[] buff = rs.getRecord(1);
			// Defaults are applied first, so a 24-byte record (six keys) leaves the two quick-file
			// keys at their defaults, and a record of any other length leaves all eight at their
			// defaults.
			sc.setDefaultValue();
			if(0x18 == buff.length){

				iSpChr = ba2int(buff, 0);
				iKJModeKey = ba2int(buff, 1);
				iModeKey = ba2int(buff, 2);
				iInsKey = ba2int(buff, 3);
				iAddKey = ba2int(buff, 4);
				iCopyKey = ba2int(buff, 5);

			}else if(0x20 == buff.length){

				iSpChr = ba2int(buff, 0x0);
				iKJModeKey = ba2int(buff, 0x1);
				iModeKey = ba2int(buff, 0x2);
				iInsKey = ba2int(buff, 0x3);
				iAddKey = ba2int(buff, 0x4);
				iCopyKey = ba2int(buff, 0x5);
				iQuickLoadKey = ba2int(buff, 0x6);
				iQuickSaveKey = ba2int(buff, 0x7);

			}

			// Copies the fields into the working codes k0..k7 and the button texts.
			sc.refresh();

		}catch(Exception e){
			sc.setDefaultValue();
			sc.refresh();

		}finally{
			try{
				if(null != rs) rs.closeRecordStore();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	// Reads the ofs-th value: 4 bytes, base 128, lowest digit first
	private int ba2int(byte[] b, int ofs){
		// Reads from the highest byte down, multiplying by 128 each step. For ofs 1 with b[4..7] =
		// {72,1,0,0}, val goes 0, 0, 1, then 1*128+72 = 200.
		int val = 0;
		for(int i = (ofs * 4) + 3; (ofs * 4) <= i; i--){
			val *= 0x80;
			val += b[i];
		}
		return val;
	}

	/**
	 * Every field gets its default first, so a missing store or a short record leaves the
	 * remaining settings at these values; bIMode has no default here and keeps its current value.
	 */
	private void loadConfig(){

		RecordStore rs = null;
		RecordStore rsu = null;

		bE61key = 1;
		bSPFont = 1;
		bKJFont = 1;
		bSms = 0;
		bUserDict = 0;
		bTextSave = 0;
		bOtherFlag = 0;
		bKjMenuItem = bKjMenuDefault;
		bTbMenuItem = bTbMenuDefault;
		bListConv = 3;
		bNumUdic = 100;
		sUserDictPath = (bSonyEricsson) ? "E:/Document/KKJConv/KKJUser.dic" : "E:/KKJConv/KKJUser.dic";

		try{

			rs = RecordStore.openRecordStore("KKJConfig", false);
			byte[] buff = rs.getRecord(1);
			// Older, shorter records only carry the leading settings
			switch(buff.length){
			// Example: a 9-byte record enters at case 0x9 and falls through to buff[0], leaving
			// bListConv 3, bNumUdic 100 and bSms 0; a record longer than 12 bytes matches only
			// default and loads nothing.
			case 0xC: bSms = buff[0xB];
			case 0xB: bNumUdic = buff[0xA];
			case 0xA: bListConv = buff[0x9];
			case 0x9: bE61key = buff[0x8];
			case 0x8: bIMode = buff[0x7];
			case 0x7: bKjMenuItem = buff[0x6];
			case 0x6: bTbMenuItem = buff[0x5];
			case 0x5: bUserDict = buff[0x4];
			case 0x4: bOtherFlag = buff[0x3];
			case 0x3: bTextSave = buff[0x2];
			case 0x2: bSPFont = buff[0x1];
			case 0x1: bKJFont = buff[0x0];
					
			default:
			}

			// This is reached only if the config record was read; if either store fails to open or
			// read, the empty catch keeps the default dictionary path.
			rsu = RecordStore.openRecordStore("KKJUdic", false);
			byte[] baPath = rsu.getRecord(0x1);
			sUserDictPath = new String(baPath, "UTF-8");

		}catch(Exception e){

		}finally{

			try{
				if(null != rs) rs.closeRecordStore();
				if(null != rsu) rsu.closeRecordStore();
			}catch(Exception e){
				e.printStackTrace();
			}

		}

	}

	/**
	 * Always writes the 32-byte layout with eight keys, so the next load takes the 0x20 branch.
	 */
	private void storeShortCut(){

		byte[] buff = new byte[0x20];

		int2ba(buff, 0x0, iSpChr);
		int2ba(buff, 0x1, iKJModeKey);
		int2ba(buff, 0x2, iModeKey);
		int2ba(buff, 0x3, iInsKey);
		int2ba(buff, 0x4, iAddKey);
		int2ba(buff, 0x5, iCopyKey);
		int2ba(buff, 0x6, iQuickLoadKey);
		int2ba(buff, 0x7, iQuickSaveKey);

		try{
			try{
				// Deleting and recreating the store puts the new record in a fresh store, where
				// MIDP gives the first record ID 1, the ID loadShortCut reads.
				RecordStore.deleteRecordStore("KKJShortCut");
			}catch(RecordStoreNotFoundException e){
			}

			RecordStore rs = RecordStore.openRecordStore("KKJShortCut", true);
			rs.addRecord(buff, 0, buff.length);
			rs.closeRecordStore();
		}catch(Exception e){
			e.printStackTrace();

		}
	}

	// Writes val as the ofs-th value: 4 bytes, base 128, lowest digit first
	private void int2ba(byte[] b, int ofs, int val){
		// Example: 200 is written as 200 % 128 = 72, then 1 % 128 = 1, then 0 and 0, so each byte
		// holds one digit from 0 to 127 for a non-negative value.
		for(int i = ofs * 4; i < (ofs * 4) + 4; i++){
			b[i] = (byte)(val % 0x80);
			val /= 0x80;
		}
	}

	/**
	 * Twelve bytes is the longest layout loadConfig recognises, so every setting survives the next
	 * load.
	 */
	private void storeConfig(){

			byte[] buff = new byte[12];
			buff[0] = bKJFont;
			buff[1] = bSPFont;
			buff[2] = bTextSave;
			buff[3] = bOtherFlag;
			buff[4] = bUserDict;
			buff[5] = bTbMenuItem;
			buff[6] = bKjMenuItem;
			buff[7] = bIMode;
			buff[8] = bE61key;
			buff[9] = bListConv;
			buff[10] = bNumUdic;
			buff[11] = bSms;

			try{
				try{
					RecordStore.deleteRecordStore("KKJConfig");
				}catch(RecordStoreNotFoundException e){
				}
				RecordStore rs = RecordStore.openRecordStore("KKJConfig", true);
				rs.addRecord(buff, 0, buff.length);
				rs.closeRecordStore();

				// This shares a try with the config write, so if that write throws the dictionary
				// path is not stored.
				try{
					RecordStore.deleteRecordStore("KKJUdic");
				}catch(RecordStoreNotFoundException e){
				}
				rs = RecordStore.openRecordStore("KKJUdic", true);
				// Encoded as UTF-8 to match the decoding in loadConfig.
				byte[] baPath = sUserDictPath.getBytes("UTF-8");
				rs.addRecord(baPath, 0, baPath.length);
				rs.closeRecordStore();
			}catch(Exception e){
				e.printStackTrace();
			}

	}

	/**
	 * All setup, including showing the main list, is done in the constructor, so the lifecycle
	 * methods are empty.
	 */
	protected void startApp(){
	}

	protected void destroyApp(boolean unconditional){
	}

	protected void pauseApp(){
	}

    /**
     * Handles button items. The dictionary button opens a file dialog, a shortcut button opens a
     * key editor, and the SMS button opens the SMS folder setup.
     */
    public void commandAction(Command command, Item item) {
	    // Commands other than udicCommand on the path button are ignored.
	    if(item.equals(udic.siUdicPath)){
	    		if(command == udicCommand){
	    			kfd = new KFileDialogClass("KKJUser.dic等を選択し保管してください。");
	    			kfd.fileList.addCommand(saveCommand);
	    			kfd.fileList.addCommand(canCommand);
	    			kfd.fileList.setCommandListener(udic);
	    		    // The root listing runs on its own thread so the event thread can show the
	    		    // list right away; the list's commands go to udic.
	    		    new Thread(new Runnable() {
	    		            public void run() {
	    		                kfd.openRoot();
	    		            }
	    		    }).start();
	    		    disp.setCurrent(kfd.fileList);
	    		}
	    }else if(command == scDefCommand){
	    	// Changes only the working codes and the button texts; the fields change only if the
	    	// shortcut form is then left with the exit command.
	    	sc.setDefault();
	    }else if(command == scCommand){
	    	if(item.equals(sc.siSpChr)){
	    		// sc.pos records which of the eight keys is being edited, and ShortCut.setValue
	    		// uses it to decide which code and button to update.
	    		sc.pos = 0;
	    		kke = new KKeyEdit("記号パネル", this);
	    	}else if(item.equals(sc.siKanji)){
	    		sc.pos = 1;
	    		kke = new KKeyEdit("漢字モード", this);
	    	}else if(item.equals(sc.siMode)){
	    		sc.pos = 2;
	    		kke = new KKeyEdit("文字種", this);
	    	}else if(item.equals(sc.siIns)){
	    		sc.pos = 3;
	    		kke = new KKeyEdit("挿入", this);
	    	}else if(item.equals(sc.siAdd)){
	    		sc.pos = 4;
	    		kke = new KKeyEdit("追加", this);
	    	}else if(item.equals(sc.siCopy)){
	    		sc.pos = 5;
	    		kke = new KKeyEdit("新規追加", this);
	    	}else if(item.equals(sc.siQuickLoad)){
	    		sc.pos = 6;
	    		kke = new KKeyEdit("クイック読込", this);
	    	}else if(item.equals(sc.siQuickSave)){
	    		sc.pos = 7;
	    		kke = new KKeyEdit("クイック保管", this);
	    	}
	    	kke.addCommand(exitCommand);
			kke.addCommand(canCommand);
			// The key editor handles its own exit and cancel commands.
			kke.setCommandListener(kke);
			disp.setCurrent(kke);

	    }else if(command == smsCommand){
	    	Alert alt = null;
	    	// After the first time alt stays null, so SMSSetup receives no notice alert.
	    	if(!bSMSInfo){
	    		alt = new Alert("SMS送信フォルダー");
	            alt.setTimeout(5000);
	            alt.setType(AlertType.ERROR);
	            alt.setString("SMS送信フォルダー設定内の「保管」はKKJSetupの「保管」とは関係なく単独で設定が保管されます。");
	            bSMSInfo = true;
	    	}
	    	SMSSetup ss = new SMSSetup(this, sms.smsForm, alt, bSonyEricsson);
	    	ss.disp();
	    }
    }

	/**
	 * Handles the screen commands for the main list and all forms except the shortcut form.
	 */
	public void commandAction(Command command, Displayable displayable){
		if(displayable.equals(mainList)){
			if(List.SELECT_COMMAND == command){
				// Each form is refreshed from the fields before it is shown, so control edits that
				// were not saved are discarded.
				switch(mainList.getSelectedIndex()){
				case 0:
					fsel.refresh();
					disp.setCurrent(fsel.fontForm); break;
				case 1:
					ts.refresh();
					disp.setCurrent(ts.textForm); break;
				case 2:
					udic.refresh();
					disp.setCurrent(udic.udicForm); break;
				case 3:
					tbmenu.refresh();
					disp.setCurrent(tbmenu.tbForm); break;
				case 4:
					kjmenu.refresh();
					disp.setCurrent(kjmenu.kjForm); break;
				case 5:
					imode.refresh();
					disp.setCurrent(imode.imForm); break;
				case 6:
					sc.refresh();
					disp.setCurrent(sc.scForm); break;
				case 7:
					osel.refresh();
					disp.setCurrent(osel.otherForm); break;
				case 8:
					sms.refresh();
					disp.setCurrent(sms.smsForm); break;
				case 9:
					e61key.refresh();
					disp.setCurrent(e61key.e61Form); break;
				default:
				}

			}if(command == exitCommand){
					storeConfig();
					storeShortCut();
					destroyApp(false);
					notifyDestroyed();
			}else if(command == canCommand){
					destroyApp(false);
					notifyDestroyed();
			}
		}else if(displayable.equals(fsel.fontForm)){
			if(command == exitCommand){
				fsel.saveConfig();
			}disp.setCurrent(mainList);
		}else if(displayable.equals(ts.textForm)){
			if(command == exitCommand){
				ts.saveConfig();
			}disp.setCurrent(mainList);
		}else if(displayable.equals(udic.udicForm)){
			if(command == exitCommand){
				udic.saveConfig();
			}disp.setCurrent(mainList);
		}else if(displayable.equals(tbmenu.tbForm)){
			if(command == exitCommand){
				tbmenu.saveConfig();
			}disp.setCurrent(mainList);
		}else if(displayable.equals(kjmenu.kjForm)){
			if(command == exitCommand){
				kjmenu.saveConfig();
			}disp.setCurrent(mainList);
		}else if(displayable.equals(imode.imForm)){
			if(command == exitCommand){
				imode.saveConfig();
			}disp.setCurrent(mainList);
		}else if(displayable.equals(osel.otherForm)){
			if(command == exitCommand){
				osel.saveConfig();
			}disp.setCurrent(mainList);
		}else if(displayable.equals(sms.smsForm)){
			if(command == exitCommand){
				sms.saveConfig();
			}disp.setCurrent(mainList);
		}else if(displayable.equals(e61key.e61Form)){
			if(command == exitCommand){
				e61key.saveConfig();
			}disp.setCurrent(mainList);
		}
	}


	/**
	 * Both font choices store the selected index 0..2 directly in bKJFont and bSPFont.
	 */
	protected class FontSel{

			public Form fontForm;
			private ChoiceGroup cgKj;
			private ChoiceGroup cgSp;


			public FontSel(){
				// Values outside 0..2 are reset to 0 before refresh selects them.
				if(bKJFont < 0 || bKJFont > 2) bKJFont = 0;
				if(bSPFont < 0 || bSPFont > 2) bSPFont = 0;
				
				fontForm = new Form("フォントの選択");

				String itm[] = {"大", "中", "小"};

				Image img[] = null;

				cgKj = new ChoiceGroup("漢字入力画面", ChoiceGroup.EXCLUSIVE, itm, img);
				cgSp = new ChoiceGroup("記号入力パネル", ChoiceGroup.EXCLUSIVE, itm, img);

				fontForm.append(cgKj);
				fontForm.append(cgSp);

				refresh();

			}

			public void refresh(){
				cgKj.setSelectedIndex(bKJFont, true);
				cgSp.setSelectedIndex(bSPFont, true);
			}

			public void saveConfig(){
				bKJFont = (byte)cgKj.getSelectedIndex();
				bSPFont = (byte)cgSp.getSelectedIndex();
			}

	}

	/**
	 * Index 0 (YES) and index 1 (NO) are stored directly in bTextSave.
	 */
	protected class TextSave{

		public Form textForm;
		private ChoiceGroup cgTxt;

		public TextSave(){
			if(bTextSave < 0 || bTextSave > 1) bTextSave = 0;
			textForm = new Form("テキスト保管");
			String itm[] = {"YES", "NO"};
			cgTxt = new ChoiceGroup("KKJConv終了時にテキストの自動保管を行いますか?", ChoiceGroup.EXCLUSIVE, itm, null);
			textForm.append(cgTxt);
			refresh();
		}

		public void refresh(){
			cgTxt.setSelectedIndex(bTextSave, true);
		}

		public void saveConfig(){
			bTextSave = (byte)cgTxt.getSelectedIndex();
		}

	}

	/**
	 * Edits the dictionary flag, path and entry count, and also listens to the file dialog's list
	 * that the path button opens.
	 */
	protected class UserDict implements CommandListener{

		public Form udicForm = new Form("ユーザー辞書");

		public StringItem siUdicPath;

		private ChoiceGroup cgUdic;
		private TextField tfUdicPath;
		private TextField tfNumUdic;
		int iUdic;
		int iNumUdic;

		public UserDict(){
			String itm[] = {"YES", "NO"};
			cgUdic = new ChoiceGroup("ユーザー辞書を使用しますか？", ChoiceGroup.EXCLUSIVE, itm, null);
			tfUdicPath = new TextField("ユーザー辞書の場所", "", 256, TextField.ANY );
			siUdicPath = new StringItem("ユーザー辞書参照ボタン", "KKJUser.dic等の場所を指定します", StringItem.BUTTON);
			tfNumUdic = new TextField("ユーザー辞書のエントリー数(1-255)", "", 5, TextField.DECIMAL);

			udicForm.append(cgUdic);
			udicForm.append(siUdicPath);
			udicForm.append(tfUdicPath);
			udicForm.append(tfNumUdic);
		}

		public void setPathName(String pn){
			tfUdicPath.setString(pn);
		}

		public void refresh(){
			// bUserDict 1 means YES at index 0, so the index is the inverse of the stored flag.
			iUdic = (0 == bUserDict) ? 1 : 0;
			cgUdic.setSelectedIndex(iUdic, true);
			tfUdicPath.setString(sUserDictPath);
			// Counts above 127 are stored as negative bytes
			iNumUdic = (bNumUdic < 0) ? 127 - bNumUdic : bNumUdic;
			tfNumUdic.setString(Integer.toString(iNumUdic));
		}

		public void saveConfig(){
			bUserDict = (byte)(0 == cgUdic.getSelectedIndex() ? 1 : 0);
			sUserDictPath = tfUdicPath.getString();
			try{
				iNumUdic = Integer.parseInt(tfNumUdic.getString());
				// Example: 200 becomes 127 - 200 = -73 as a byte, and refresh turns it back into
				// 127 - (-73) = 200. Values outside 1..255 and text that does not parse leave
				// bNumUdic unchanged.
				if(0 < iNumUdic && iNumUdic < 256){
					iNumUdic = (iNumUdic > 127) ? 127 - iNumUdic : iNumUdic;
					bNumUdic = (byte)iNumUdic;
				}
			}catch(NumberFormatException nfe){
			}
		}

		/**
		 * Opening an entry runs on its own thread. Save accepts the path only if it does not end
		 * in "/" or "..", and otherwise stays on the list. Any other command returns to the form
		 * with the path unchanged.
		 */
		public void commandAction(Command command, Displayable displayable) {
			if(displayable.equals(kfd.fileList)) {
				if(List.SELECT_COMMAND == command){
	    		    new Thread(new Runnable() {
	    		            public void run() {
	    		                kfd.openNext();
	    		            }
	    		    }).start();
				}else if(command == saveCommand){
					String pn = kfd.getPathName();
					if((!pn.endsWith("/")) && (!pn.endsWith(".."))){
						// This fills only the text field; sUserDictPath changes when the form is
						// left with the exit command.
						udic.setPathName(pn);
						disp.setCurrent(udic.udicForm);
					}
				}else{
					disp.setCurrent(udic.udicForm);
				}
			}
		}

	}

	/**
	 * Checkbox indexes map to bits out of order: index 0 uses 0x10 and index 3 uses 0x20, and the
	 * other four use 0x01, 0x02, 0x04 and 0x08 in turn.
	 */
	protected class TbMenu{
		public Form tbForm = new Form("コピペ画面メニュー");

		public ChoiceGroup cgTb;

		public TbMenu(){
			String itm[] = {"SMS送信", "文字数", "クリアー", "コピーto漢字入力画面", "Cache Status", "Cache Print"};
			cgTb = new ChoiceGroup("コピペ画面メニュー選択", ChoiceGroup.MULTIPLE, itm, null);
			tbForm.append(cgTb);
			refresh();
		}

		public void refresh(){
			cgTb.setSelectedIndex(0, 0 == (0x10 & bTbMenuItem));
			cgTb.setSelectedIndex(1, 0 == (0x01 & bTbMenuItem));
			cgTb.setSelectedIndex(2, 0 == (0x02 & bTbMenuItem));
			cgTb.setSelectedIndex(3, 0 == (0x20 & bTbMenuItem));
			cgTb.setSelectedIndex(4, 0 == (0x04 & bTbMenuItem));
			cgTb.setSelectedIndex(5, 0 == (0x08 & bTbMenuItem));
		}

		public void saveConfig(){
			bTbMenuItem = 0;
			if(!cgTb.isSelected(0)) bTbMenuItem |= 0x10;
			if(!cgTb.isSelected(1)) bTbMenuItem |= 0x01;
			if(!cgTb.isSelected(2)) bTbMenuItem |= 0x02;
			if(!cgTb.isSelected(3)) bTbMenuItem |= 0x20;
			if(!cgTb.isSelected(4)) bTbMenuItem |= 0x04;
			if(!cgTb.isSelected(5)) bTbMenuItem |= 0x08;
		}

	}

	/**
	 * Index 1 uses 0x80, which makes bKjMenuItem negative as a byte; refresh still works because
	 * sign extension keeps bit 0x80 set when the byte is widened to an int.
	 */
	protected class KjMenu{
		public Form kjForm = new Form("漢字入力メニュー");

		public ChoiceGroup cgKj;

		public KjMenu(){
			String itm[] = {"記号パネル", "SMS送信", "切替", "挿入", "追加", "新規追加", "ファイル", "クイックファイル"};
			cgKj = new ChoiceGroup("漢字入力メニュー選択", ChoiceGroup.MULTIPLE, itm, null);
			kjForm.append(cgKj);
			refresh();
		}

		public void refresh(){
			cgKj.setSelectedIndex(0, 0 == (0x01 & bKjMenuItem));
			cgKj.setSelectedIndex(1, 0 == (0x80 & bKjMenuItem));
			cgKj.setSelectedIndex(2, 0 == (0x02 & bKjMenuItem));
			cgKj.setSelectedIndex(3, 0 == (0x04 & bKjMenuItem));
			cgKj.setSelectedIndex(4, 0 == (0x08 & bKjMenuItem));
			cgKj.setSelectedIndex(5, 0 == (0x10 & bKjMenuItem));
			cgKj.setSelectedIndex(6, 0 == (0x20 & bKjMenuItem));
			cgKj.setSelectedIndex(7, 0 == (0x40 & bKjMenuItem));
		}

		public void saveConfig(){
			bKjMenuItem = 0;
			if(!cgKj.isSelected(0)) bKjMenuItem |= 0x01;
			if(!cgKj.isSelected(1)) bKjMenuItem |= 0x80;
			if(!cgKj.isSelected(2)) bKjMenuItem |= 0x02;
			if(!cgKj.isSelected(3)) bKjMenuItem |= 0x04;
			if(!cgKj.isSelected(4)) bKjMenuItem |= 0x08;
			if(!cgKj.isSelected(5)) bKjMenuItem |= 0x10;
			if(!cgKj.isSelected(6)) bKjMenuItem |= 0x20;
			if(!cgKj.isSelected(7)) bKjMenuItem |= 0x40;
		}

	}

	/**
	 * Bits 0x01..0x08 mark the first four entries unchecked, and 0x10 and 0x20 mark the two
	 * E61-only entries.
	 */
	protected class IModeMenu{

		public Form imForm = new Form("文字種");
		public ChoiceGroup cgIm;

		public IModeMenu(){
			String itm[];
			if(bE61){
			itm = new String[]{"全英", "半英", "全カナ", "半カナ", "全数記", "半数記"};
			}else{
			itm = new String[]{"全英", "半英", "全カナ", "半カナ"};
			}

			cgIm = new ChoiceGroup("文字種選択", ChoiceGroup.MULTIPLE, itm, null);
			imForm.append(cgIm);
			refresh();
		}

		public void refresh(){

			cgIm.setSelectedIndex(0, 0 == (0x01 & bIMode));
			cgIm.setSelectedIndex(1, 0 == (0x02 & bIMode));
			cgIm.setSelectedIndex(2, 0 == (0x04 & bIMode));
			cgIm.setSelectedIndex(3, 0 == (0x08 & bIMode));
			if(bE61){
				cgIm.setSelectedIndex(4, 0 == (0x10 & bIMode));
				cgIm.setSelectedIndex(5, 0 == (0x20 & bIMode));
			}
		}

		public void saveConfig(){
			bIMode = 0;
			if(!cgIm.isSelected(0)) bIMode |= 0x01;
			if(!cgIm.isSelected(1)) bIMode |= 0x02;
			if(!cgIm.isSelected(2)) bIMode |= 0x04;
			if(!cgIm.isSelected(3)) bIMode |= 0x08;
			// On other devices saveConfig starts from zero and sets only the low four bits, so
			// saving clears 0x10 and 0x20.
			if(bE61){
			if(!cgIm.isSelected(4)) bIMode |= 0x10;
			if(!cgIm.isSelected(5)) bIMode |= 0x20;
			}
		}

	}

	/**
	 * Bit 0x01 of bOtherFlag holds the key code conversion choice and bit 0x04 the keyboard
	 * support choice; saveConfig rebuilds the byte from zero, so any other bit is cleared.
	 */
	protected class OtherSel{
		public Form otherForm = new Form("その他の設定");

		private ChoiceGroup cgFreedom;
		private ChoiceGroup cgListConv;
		private ChoiceGroup cgForceSEKeyAssist;

		private int iFreedom;
		private int iListConv, iForceSEKeyAssist;

		public OtherSel(){
			String itm[] = {"切", "入"};
			String itm1[] = {"自動", "入"};
			Image img[] = null;

			cgListConv = new ChoiceGroup("変換候補のリスト表示", ChoiceGroup.EXCLUSIVE, itm, img);
			otherForm.append(cgListConv);

			cgFreedom = new ChoiceGroup("Freedom Mini + Nokia Driver 用キーコード変換",
					ChoiceGroup.EXCLUSIVE, itm, img);
			otherForm.append(cgFreedom);

			cgForceSEKeyAssist = new ChoiceGroup("SonyEricsson キーボードサポート",
					ChoiceGroup.EXCLUSIVE, itm1, img);
			otherForm.append(cgForceSEKeyAssist);
			refresh();
		}

		public void refresh(){
			iListConv = (0 == bListConv) ? 0 : 1;
			cgListConv.setSelectedIndex(iListConv, true);
			iFreedom = (0 == (0x01 & bOtherFlag)) ? 0 : 1;
			cgFreedom.setSelectedIndex(iFreedom, true);
			iForceSEKeyAssist = (0 == (0x04 & bOtherFlag)) ? 0 : 1;
			cgForceSEKeyAssist.setSelectedIndex(iForceSEKeyAssist, true);
		}

		public void saveConfig(){
			bListConv = (byte)((0 == cgListConv.getSelectedIndex()) ? 0 : 3);
			bOtherFlag = 0;
			bOtherFlag |= (byte)cgFreedom.getSelectedIndex();
			// The cast applies to the index before the multiplication, giving 0 or 4.
			bOtherFlag |= (byte)cgForceSEKeyAssist.getSelectedIndex() * 0x4;
		}

	}

	/**
	 * k0..k7 are working copies of the eight key codes shown on the buttons; the outer fields
	 * change only through saveConfig, setDefaultValue or loadShortCut.
	 */
	protected class ShortCut implements CommandListener{

		public Form scForm = new Form("ショートカット定義");

		public StringItem siSpChr = new StringItem("記号パネル　", "", Item.BUTTON);
		public StringItem siKanji;
		public StringItem siMode;
		public StringItem siIns;
		public StringItem siAdd;
		public StringItem siCopy;
		public StringItem siQuickLoad;
		public StringItem siQuickSave;
		public StringItem siDefault;

		public int pos;
		public int k0;
		public int k1;
		public int k2;
		public int k3;
		public int k4;
		public int k5;
		public int k6;
		public int k7;

		public ShortCut(){
			siKanji = new StringItem("漢字モード　", "", Item.BUTTON);
			siKanji.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			siMode = new StringItem("文字種　　　", "", Item.BUTTON);
			siMode.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			siIns = new StringItem("挿入　　　　", "", Item.BUTTON);
			siIns.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			siAdd = new StringItem("追加　　　　", "", Item.BUTTON);
			siAdd.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			siCopy = new StringItem("新規追加　　", "", Item.BUTTON);
			siCopy.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			siQuickLoad = new StringItem("クイック読込", "", Item.BUTTON);
			siQuickLoad.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			siQuickSave = new StringItem("クイック保管", "", Item.BUTTON);
			siQuickSave.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			siDefault = new StringItem("Default", "規定値に戻す", Item.BUTTON);
			siDefault.setLayout(Item.LAYOUT_NEWLINE_BEFORE);

			scForm.append(siSpChr);
			scForm.append(siKanji);
			scForm.append(siMode);
			scForm.append(siIns);
			scForm.append(siAdd);
			scForm.append(siCopy);
			scForm.append(siQuickLoad);
			scForm.append(siQuickSave);
			scForm.append(siDefault);

			refresh();

		}

		/**
		 * Same codes as setDefaultValue, but these go only into the working copies and the button
		 * texts.
		 */
		public void setDefault(){

			siSpChr.setText(KKeyEdit.keyName(k0 = 47));
			siKanji.setText(KKeyEdit.keyName(k1 = 11));
			siMode.setText(KKeyEdit.keyName(k2 = 24));
			siIns.setText(KKeyEdit.keyName(k3 = 9));
			siAdd.setText(KKeyEdit.keyName(k4 = 1));
			siCopy.setText(KKeyEdit.keyName(k5 = 3));
			siQuickLoad.setText(KKeyEdit.keyName(k6 = 12));
			siQuickSave.setText(KKeyEdit.keyName(k7 = 19));

		}

		/**
		 * Sets only the outer fields; the buttons show the codes after refresh.
		 */
		public void setDefaultValue(){
			iSpChr = 47;
			iKJModeKey = 11;
			iModeKey = 24;
			iInsKey = 9;
			iAddKey = 1;
			iCopyKey = 3;
			iQuickLoadKey = 12;
			iQuickSaveKey = 19;
		}

		public void refresh(){
			siSpChr.setText(KKeyEdit.keyName(k0 = iSpChr));
			siKanji.setText(KKeyEdit.keyName(k1 = iKJModeKey));
			siMode.setText(KKeyEdit.keyName(k2 = iModeKey));
			siIns.setText(KKeyEdit.keyName(k3 = iInsKey));
			siAdd.setText(KKeyEdit.keyName(k4 = iAddKey));
			siCopy.setText(KKeyEdit.keyName(k5 = iCopyKey));
			siQuickLoad.setText(KKeyEdit.keyName(k6 = iQuickLoadKey));
			siQuickSave.setText(KKeyEdit.keyName(k7 = iQuickSaveKey));
		}

		/**
		 * A pos outside 0..7 updates nothing.
		 */
		public void setValue(int kc){
			switch(pos){
			case 0: k0 = kc;
				siSpChr.setText(KKeyEdit.keyName(kc)); break;
			case 1: k1 = kc;
				siKanji.setText(KKeyEdit.keyName(kc)); break;
			case 2: k2 = kc;
				siMode.setText(KKeyEdit.keyName(kc)); break;
			case 3: k3 = kc;
				siIns.setText(KKeyEdit.keyName(kc)); break;
			case 4: k4 = kc;
				siAdd.setText(KKeyEdit.keyName(kc)); break;
			case 5: k5 = kc;
				siCopy.setText(KKeyEdit.keyName(kc)); break;
			case 6: k6 = kc;
				siQuickLoad.setText(KKeyEdit.keyName(kc)); break;
			case 7: k7 = kc;
				siQuickSave.setText(KKeyEdit.keyName(kc)); break;
			}
		}

		public void saveConfig(){
			iSpChr = k0;
			iKJModeKey = k1;
			iModeKey = k2;
			iInsKey = k3;
			iAddKey = k4;
			iCopyKey = k5;
			iQuickLoadKey = k6;
			iQuickSaveKey = k7;
		}

		/**
		 * Cancel returns without copying k0..k7, and the next refresh from the main list
		 * overwrites them with the field values.
		 */
		public void commandAction(Command command, Displayable displayable){
			if(displayable.equals(scForm)){
				if(command == exitCommand){
					saveConfig();
				}disp.setCurrent(mainList);
			}
		}

	}

	/**
	 * bE61key is 1-based: option index i is saved as i + 1, and a stored value outside 1..5 shows
	 * the first option.
	 */
	protected class E61KeyTop{

		public Form e61Form = new Form("E61キーレイアウト");
		private ChoiceGroup cgE61;
		private int iE61key;

		public E61KeyTop(){
			String itm[] = {"　[!][&][-][1][2][3][*][/][=][?]", "　[!][\"][&][1][2][3][*][-][+][=]", "中[!][\"][&][1][2][3][*][-][+][=]", "　[!][\"][-][1][2][3][*][+][=][?]", "台[ ][ ][ ][1][2][3][*][ ][ ][ ]"};
			cgE61 = new ChoiceGroup("E61記号キーの選択", ChoiceGroup.EXCLUSIVE, itm, null);
			e61Form.append(cgE61);

			refresh();
		}

		public void refresh(){
			iE61key = bE61key - 1;
			if(0 > iE61key || iE61key > 4) iE61key = 0;
			cgE61.setSelectedIndex(iE61key, true);
		}

		public void saveConfig(){
			bE61key = (byte)(cgE61.getSelectedIndex() + 1);
		}

	}

	/**
	 * For each choice, index 0 leaves its bit clear and index 1 sets it: 0x1 for automatic name
	 * lookup, 0x2 for the send-complete message and 0x4 for the contacts option.
	 */
	protected class SmsSetting{
		public Form smsForm = new Form("SMSの設定");

		public StringItem siSMSsent;
		private ChoiceGroup cgAutoName;
		private ChoiceGroup cgConfirm;
		private ChoiceGroup cgContacts;

		private int iAutoName;
		private int iConfirm;
		private int iContacts;

		public SmsSetting(){
			String itm[] = {"入", "切"};
			Image img[] = null;
			
			siSMSsent = new StringItem("SMS送信済みフォルダー", "SMS保管設定", Item.BUTTON);
			siSMSsent.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			smsForm.append(siSMSsent);

			cgAutoName = new ChoiceGroup("SMS発信時の自動名前検索", ChoiceGroup.EXCLUSIVE, itm, img);
			smsForm.append(cgAutoName);

			cgConfirm = new ChoiceGroup("SMS発信完了メッセージ", ChoiceGroup.EXCLUSIVE, itm, img);
			smsForm.append(cgConfirm);

			cgContacts = new ChoiceGroup("オリジナル電話帳", ChoiceGroup.EXCLUSIVE, itm, img);
			smsForm.append(cgContacts);

			refresh();
		}

		public void refresh(){
			iAutoName = (0 == (0x1 & bSms)) ? 0 : 1;
			cgAutoName.setSelectedIndex(iAutoName, true);

			iConfirm = (0 == (0x2 & bSms)) ? 0 : 1;
			cgConfirm.setSelectedIndex(iConfirm, true);

			iContacts = (0 == (0x4 & bSms)) ? 0 : 1;
			cgContacts.setSelectedIndex(iContacts, true);

		}

		public void saveConfig(){
			// Rebuilt from zero, so bits above 0x4 are cleared, and a stored byte of 7 refreshes
			// all three choices to index 1.
			bSms = 0;
			bSms |= cgAutoName.getSelectedIndex();
			bSms |= cgConfirm.getSelectedIndex() * 0x2;
			bSms |= cgContacts.getSelectedIndex() * 0x4;

		}
	}
}
