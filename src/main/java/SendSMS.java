/*
 * Lets the user choose a recipient for the current text and sends it as an SMS. Recipients come
 * from typed input, a list of recent numbers, or the first PIM contact list. The constructor loads
 * the recent-number cache from the "smsPhoneNumber" record store and the save-folder setting from
 * "KKJSMS", then builds the form. commandAction runs PIM lookups and the send on worker threads,
 * which share sPhoneNumber, sFormattedName and the two cache arrays with the event thread. After a
 * send, the number moves to the front of the cache, the cache is rewritten, and, if enabled, the
 * message is appended to a log file in the configured folder.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import setup.SMSSetup;

/**
 * SMS送信
 */
public class SendSMS implements CommandListener {

	/** 送信画面からもどるコマンド */
	private final Command CMD_BACK = new Command("戻る", Command.BACK, 1);
	/** 電話番号から送信先の名前を調べるコマンド */
	private final Command CMD_NAME = new Command("名前の確認", Command.SCREEN, 1);
	/** 連絡先から送信先を選択するコマンド */
	private final Command CMD_CONTACT = new Command("電話帳", Command.SCREEN, 2);
	/** 電話番号キャッシュから送信先を選択するコマンド */
	private final Command CMD_RECENT = new Command("良く使うあて先", Command.SCREEN, 3);
	/** SMSを実際に送信するコマンド */
	private final Command CMD_SEND = new Command("送る", Command.SCREEN, 4);

	/** SMS送信完了フォルダをみるコマンド */
	private final Command CMD_SENT = new Command("送信済みSMS", Command.SCREEN, 5);

	/** 画面表示用のディスプレイ */
	private Display disp;
	/** SMS画面からもどったときにアクティブになる画面 */
	private Displayable homeScreen;
	/** SMS送信条件入力用画面 */
	private Form smsForm;
	/** SMS送信先の電話番号入力欄 */
	private TextField tfPhoneNumber;
	/** SMS送信先の名前表示欄 */
	private StringItem siFormattedName;
	/** 設定保持のkkjconvのインスタンス */
	private KKJConv kkj;

	/** SMS送信先の電話番号(携帯) */
	private String sPhoneNumber = "";
	/** SMS送信先の名前の表示イメージ */
	private String sFormattedName = "";	
	/** 送信ボタンを押したときの電話番号を一時的に保存 */
	private String sTempPhoneNumber;
	
	/** 使った電話番号の履歴 */
	private String[] saPhoneNumber;
	/** 使った電話番号の送信先表示名の履歴 */
	private String[] saFormattedName;
	
	/**
	 * Used both to decode and encode record store bytes and to write the sent-message log file.
	 */
	private static final String enc = "UTF-8";	

	/** 使った電話番号の履歴の上限数 */
	private final int iNumberOfPhoneCache = 10;

	/** 電話帳の番号一覧 */
	private List contactsList;
	/** 使った番号の一覧 */
	private List recentList;
	
	/** 送信時に電話帳から送信先の表示イメージを自動で取得する場合にtrue */
	private boolean bAutoName;

	/** 送信完了後に確認ダイアログを表示する/しない */
	private boolean bConfirm;

	/** 送信完了した内容を保存するフォルダ */
	private String sSentFolder;

	/** 送信完了後の保存設定 0:保存しない, 1:保存する, 2:設定なし */
	private int iSMSSent;

	/**
	 * コンストラクタ
	 * @param disp:画面表示のDisplayのインスタンス
	 * @param homeScreen:SMS送信画面からもどったときにアクティビにする画面
	 * @param kkj:設定情報保持のインスタンス
	 */
	public SendSMS(Display disp, Displayable homeScreen, KKJConv kkj) {
		this.disp = disp;
		this.homeScreen = homeScreen;
		this.kkj = kkj;

		// The two arrays run in parallel: slot i of each holds one number and its display name,
		// and slot 0 is the most recent.
		saPhoneNumber = new String[iNumberOfPhoneCache];
		saFormattedName = new String[iNumberOfPhoneCache];

		// Must run after the arrays are allocated, because the loader writes into them.
		loadPhoneNumberCache();
		
		smsForm = new Form("SMS送信");
		tfPhoneNumber = new TextField(
				"あて先電話番号", "", 30, TextField.PHONENUMBER);
		smsForm.append(tfPhoneNumber);
		siFormattedName = new StringItem("あて先の名前", "", Item.PLAIN);
		smsForm.append(siFormattedName);
		smsForm.addCommand(CMD_BACK);
		smsForm.addCommand(CMD_SEND);
		smsForm.addCommand(CMD_NAME);
		smsForm.addCommand(CMD_RECENT);
		smsForm.addCommand(CMD_SENT);
		// bSmsのビット 1:名前を自動取得しない, 2:確認しない, 4:電話帳を使わない
		if(0 == (4 & kkj.bSms)) {
			smsForm.addCommand(CMD_CONTACT);
		}
		smsForm.setCommandListener(this);
		bAutoName = (0 == (1 & kkj.bSms));
		bConfirm = (0 == (2 & kkj.bSms));

		// Sets iSMSSent and sSentFolder; iSMSSent is 2 when the "KKJSMS" store is missing or
		// unreadable.
		loadConfig();
	}
	
	/**
	 * 画面表示を行います
	 */
	public void disp() {
		
		setPhoneNumber();
		
		// 送信完了フォルダの設定を求める
		if(2 == iSMSSent) {
			Alert al = new Alert("SMS送信済みフォルダー");
			al.setTimeout(5000);
			al.setType(AlertType.ERROR);
			al.setString("SMS送信に先立ちフォルダーの設定を行ってください。KKJSetupで設定を変更することもできます。");
			// With no folder setting, the setup screen is shown instead of the form, and it
			// receives the alert and smsForm.
			new SMSSetup(kkj, smsForm, al, kkj.bSonyEricsson).disp();
		}
		else {
			disp.setCurrent(smsForm);
		}
	}
	
	/**
	 * コマンドを実行します
	 * @param com:実行するコマンド
	 * @param displayable:コマンドを選択したときにアクティビだった画面のインスタンス
	 */
	public void commandAction(Command com, Displayable displayable) {

		if(com == CMD_BACK) {
			// Both lists use this listener, so Back from either list returns to the form, while
			// Back from the form returns home.
			if (displayable == smsForm)	disp.setCurrent(homeScreen);
			else	disp.setCurrent(smsForm);
		}
		else if(com == CMD_NAME) {
			
			sPhoneNumber = tfPhoneNumber.getString().trim();
			
			// The contact lookup runs on a separate thread so the PIM read does not block command
			// handling.
			if(checkPhoneNumber(sPhoneNumber)) {
				
				new Thread(new Runnable(){
					public void run(){
					
						sFormattedName = getFormattedName(sPhoneNumber);
						siFormattedName.setText(sFormattedName);
					}
				}).start();
			}			
		}
		else if(com == CMD_SENT) {
			
			// 送信完了フォルダの設定を再度読み込む
			if(2 == iSMSSent) {
				// The setting is reread only while still unset, so a folder chosen later through
				// setup is picked up here.
				loadConfig();
			}

			// When saving is turned off (0), this command does nothing.
			if(1 == iSMSSent) {
				new SMSSentBox(kkj, smsForm, sSentFolder).disp();
			}
		}
		else if(com == CMD_RECENT) {
			
			if(null == recentList) {
				recentList = new List("良く使うあて先", List.IMPLICIT);
				recentList.addCommand(CMD_BACK);
				recentList.setCommandListener(this);
			}
			// The list is rebuilt on each open, and each entry is inserted at its cache index
			// because a later selection is passed directly to setPhoneNumber(int) as that index.
			recentList.deleteAll();
			
			for(int i = 0; i < iNumberOfPhoneCache; i++) {
				
				if (checkPhoneNumber(saPhoneNumber[i])){
					recentList
							.insert(i,
									saFormattedName[i] + ", "
											+ saPhoneNumber[i], null);
				}
			}
			
			for(int i = 0; i < recentList.size(); i++) {
				recentList.setFont(i, kkj.font);
			}

			disp.setCurrent(recentList);
		}
		else if(com == List.SELECT_COMMAND) {
			
			if(displayable == recentList) {
				setPhoneNumber(((List)displayable).getSelectedIndex());
			}
			else {
				// Contact entries are "name,number", and splitting at the last comma keeps a name
				// such as "A, B" whole; a number with characters other than digits fails the check
				// and leaves the form unchanged.
				String sEntry = ((List)displayable).getString(((List)displayable).getSelectedIndex());
				int i = sEntry.lastIndexOf(',');
				if(checkPhoneNumber(sEntry.substring(i + 1))) {
					sPhoneNumber = sEntry.substring(i + 1);
					tfPhoneNumber.setString(sPhoneNumber);
					
					sFormattedName = sEntry.substring(0, i);
					siFormattedName.setText(sFormattedName);
				}
			}
			disp.setCurrent(smsForm);
		}
		else if(com == CMD_CONTACT) {
			
			if(null == contactsList) {
				// The list is built only once, so later opens reuse it without rereading contacts;
				// it is shown at once and fills in as the thread inserts entries.
				contactsList = new List("電話帳", List.IMPLICIT);

				contactsList.addCommand(CMD_BACK);
				contactsList.setCommandListener(this);

				new Thread(new Runnable(){
					public void run(){
					
						addContactsList();
					}
				}).start();
				
			}
			
			disp.setCurrent(contactsList);
		}
		else if(com == CMD_SEND) {
			
			// 一度電話番号に変化があったらそのことを意識しないとやばい
			sTempPhoneNumber = sPhoneNumber;
			// The earlier number is kept in sTempPhoneNumber so the thread can tell whether the
			// field was edited and the name needs another lookup.
			sPhoneNumber = tfPhoneNumber.getString().trim();

			if(null == sPhoneNumber || 0 == sPhoneNumber.length()) {
				return;
			}

			// A failure restores the title in the catch block; a success replaces the form with
			// the home screen.
			smsForm.setTitle("送信中");
			
			new Thread(new Runnable(){
				public void run(){	
					MessageConnection smsconn = null;
					try {

						// 電話番号が変わっていたら送信先の名前を再取得
						if(0 != sPhoneNumber.compareTo(sTempPhoneNumber)) {
							// When automatic naming is off, the name is cleared, because the old
							// name belongs to a different number.
							sFormattedName = (bAutoName) ? getFormattedName(sPhoneNumber) : "";
							siFormattedName.setText(sFormattedName);
						}

						// 電話番号をキャッシュに保持
						putPhoneNumberToCache();
						// The cache is updated and stored before the connection opens, so the
						// number is cached even if sending then fails.
						storePhoneNumberCache();

						smsconn = (MessageConnection)
							Connector.open("sms://" + sPhoneNumber);
						TextMessage tmpMessage = (TextMessage)smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
						
						// 編集画面から呼ばれた場合は確定済みのテキスト
						// それ以外なら、テキストボックスのテキスト
						tmpMessage.setPayloadText((homeScreen == KKJConv.edit) ? kkj.sbKakutei.toString() : kkj.getTbText());
						smsconn.send(tmpMessage);
						smsconn.close();

						// The log entry is written only after send and close have both returned.
						saveSMSText();

						// The home screen is set first so that the alert, which has a timeout,
						// returns to it when dismissed.
						disp.setCurrent(homeScreen);
						
						if(bConfirm) {
							Alert finishAlert = new Alert("SMS送信完了");
							finishAlert.setTimeout(5000);
							finishAlert.setType(AlertType.INFO);
							finishAlert.setString(sFormattedName + ", " + sPhoneNumber + "へSMS送信完了しました。");
					
							disp.setCurrent(finishAlert);
						}
						
						}
						catch(Exception e) {
							// This catch block handles failures in the lookup, the cache store,
							// the connection and the send; it closes any connection that was
							// opened and shows the exception text.
							try {
								if(null != smsconn) smsconn.close();
							} catch(IOException ie) {}
							smsForm.setTitle("SMS送信");
							Alert a = new Alert("SMS Error");
							a.setTimeout(5000);
							a.setType(AlertType.ERROR);
							a.setString(e + "");
							disp.setCurrent(a);
						}
				}
			}).start();
		}
	}

	/** 送信完了後に送信完了フォルダに保存します */
	private synchronized void saveSMSText() {

		// This method runs on the send thread, so it also reloads the setting while it is still
		// unset.
		if(2 == iSMSSent) {
			loadConfig();
		}
		
		if(1 == iSMSSent) {
			String sTemp;
			StringBuffer sb = new StringBuffer();
			// Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy": the last 4 characters
			// give the year, characters 4-7 the month abbreviation, and 8-19 give "dd HH:mm:ss".
			String sCurrentDate = new Date().toString().trim();
			String year = sCurrentDate.substring(sCurrentDate.length() - 4);
			String month = SMSSentBox.getMonth(sCurrentDate.substring(4, 7));
			String day = sCurrentDate.substring(8, 19);

			//  まず現在のファイルの取得
			String currentFile = SMSSentBox.getCurrent(sSentFolder, year);
			FileConnection fc = null;
			OutputStream os = null;
			try {
				fc = (FileConnection) Connector.open("file:///" + sSentFolder + currentFile, Connector.READ_WRITE);
				
				// 新しいファイルに書き出す場合はそれは現在のファイルが上限に達したとき
				if(currentFile.endsWith("999") || fc.fileSize() <= 31000) {
					;
				}
				else {
					// Names have the form "KKJSMS.yyyy.nnn", so the number starts at index 12; for
					// example, "007" gives i = 7, sTemp = "0008", and the new suffix "008".
					int i = Integer.parseInt(currentFile.substring(12));
					sTemp = "000" + String.valueOf(i + 1);
					currentFile = "KKJSMS." + year + "." 
						+ sTemp.substring(sTemp.length() - 3);
					fc.close();
	
					fc = (FileConnection) Connector.open("file:///" + sSentFolder + currentFile, Connector.READ_WRITE);
				}

				// A rolled-over or first-time file does not exist yet, so it is created before
				// writing.
				if(! fc.exists()) {	fc.create(); }

				// 書き込み用ストリームの取得
				os = fc.openOutputStream(fc.fileSize());
				OutputStreamWriter ow = new OutputStreamWriter(os, enc);
				// Each log line is month/day-and-time, number, name and text, separated by tabs
				// and ending in a newline.
				sb.append(month + "/" + day + "\t" + sPhoneNumber + "\t" + sFormattedName + "\t");
				sb.append((homeScreen == KKJConv.edit) ? kkj.sbKakutei.toString() : kkj.getTbText());
				sb.append("\n");
				ow.write(sb.toString(), 0, sb.length());
				ow.flush();
			}
			catch(Exception e){
				// Errors are only printed, because the SMS has already been sent at this point.
				e.printStackTrace();
			}
			finally {
				try {
					if(null != os) {
						os.close();
					}
					if(null != fc) {
						fc.close();
					}
				}
				catch(IOException ie) {}
			}
		}
	}

	/** 送信完了したときにSMS送信完了フォルダに保存するか/しないを読み込みます */
	private void loadConfig() {

		RecordStore rs = null;
		String sConfig = null;
		// 0 is the default, and it stays 0 when record 1 reads successfully and does not start
		// with '1'.
		iSMSSent = 0; // 0:しない, 1:する
		try {
			// Opening with false throws when the store does not exist, which the catch block turns
			// into 2.
			rs = RecordStore.openRecordStore("KKJSMS",false);
			byte rec[] = rs.getRecord(1);
			sConfig = new String(rec, 0, rec.length, enc);
		}
		catch(Exception e) {
			iSMSSent = 2; // エラー発生
		}
		finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(2 != iSMSSent) {
			if(null == sConfig) {
				iSMSSent = 2;
			}
			else {
				// The first character is the on/off flag and the rest is the folder, which is
				// concatenated directly before the file name; for example, "1abc/" gives 1 and
				// "abc/".
				iSMSSent = sConfig.startsWith("1") ? 1 : 0;
				sSentFolder = sConfig.substring(1);
			}
		}
	}

	/**
	 * 電話番号の形式のチェックを行います
	 * @param number:チェックする電話番号
	 * @return 電話番号として正しい: true
			電話番号として正しくない: false
	 */
	private boolean checkPhoneNumber(String number) {

		if(null == number ||0 == number.length()) {
			return false;
		}
		
		// A single leading '+' is allowed, and every other character must be a digit; for example,
		// "+81901" passes and "090-1" fails.
		int j = (number.startsWith("+")) ? 1 : 0;
		for(int i = j; i < number.length(); i++) {
			
			if(! Character.isDigit(number.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/** 電話帳に登録されている電話番号を選択肢に登録します */
	private void addContactsList() {
		
		int index = 0;
		String formattedName;
		
		PIMList pimList = null;
		// Only the first contact list reported by PIM is read.
		String[] arraylists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
		if (arraylists.length > 0) {
			try {
				pimList = PIM.getInstance().openPIMList(
						PIM.CONTACT_LIST, PIM.READ_ONLY, arraylists[0]);

				if(pimList.isSupportedField(Contact.TEL)){	
					Enumeration e = pimList.items();
					while (e.hasMoreElements()) {
						PIMItem item = (PIMItem) e.nextElement();
						// The name is computed once per contact, and each non-empty TEL value
						// becomes its own entry "name,number" with no space, which matches the
						// split in commandAction.
						formattedName = getFormattedName(pimList, item);
					
						for(int j = 0; j < item.countValues(Contact.TEL); j++) {
							
							String sTemp = item.getString(Contact.TEL, j);
							if(sTemp == null || sTemp.length() == 0){
								continue;
							}
							
							contactsList.insert(index, formattedName + "," + sTemp, null);	
							contactsList.setFont(index, kkj.font);
							index++;
						}
					}
				}
				pimList.close();
			}
			catch (PIMException e) {
				// A failed read still closes the list.
				try {
					if(null != pimList) pimList.close();
				} catch (PIMException e2) {}
			}
		}
	}

	/**
	 * 電話番号から送信先名の表示イメージを取得します
	 * @param number:表示イメージを取得する電話番号
	 * @return 電話帳に見つかった場合は、Formatted Nameの表示イメージ
	　		見つからない場合は、空欄
	　		電話帳がない場合は、null
	 */
	private String getFormattedName(String number) {
		
		String formattedName = "";
		PIMList pimList = null;
		String[] arraylists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
		if (arraylists.length > 0) {
			try {
				pimList = PIM.getInstance().openPIMList(
						PIM.CONTACT_LIST, PIM.READ_ONLY, arraylists[0]);
				
				if(pimList.isSupportedField(Contact.TEL)){	
					// items(number) narrows the candidates, and the exact compareTo below then
					// requires a TEL value identical to the input.
					Enumeration e = pimList.items(number);
					out: while (e.hasMoreElements()) {
						PIMItem item = (PIMItem) e.nextElement();
					
						for(int j = 0; j < item.countValues(Contact.TEL); j++) {

								String sTemp = item.getString(Contact.TEL, j);
								if(sTemp != null && sTemp.length() != 0 && 0 == sTemp.compareTo(number)) {
									formattedName = getFormattedName(pimList, item);
									break out;
								}
						}
					}
				}
				pimList.close();
			}
			catch (PIMException e) {
				// A failed read still closes the list.
				try {
					if(null != pimList) pimList.close();
				} catch (PIMException e2) {}
			}
		}
		else {
			// Returns null only when the device has no contact list; a number with no match gives
			// "".
			return null;
		}
		return formattedName;
	}
	
	/**
	 * 電話帳から送信先名のFormattedNameを取得します
	 * NameのFormattedNameがない場合は、FAMILY + GIVENを取得します
	 * @param pimList:電話帳情報
	 * @param item:電話帳の内の、取得したい送信先
	 */
	private String getFormattedName(PIMList pimList, PIMItem item) {

		String formattedName = "";

		// Contact.FORMATTED_NAME (FULL NAME)があるか
		if(pimList.isSupportedField(Contact.FORMATTED_NAME) 
				&& item.countValues(Contact.FORMATTED_NAME) != 0) {

			// FORMATTED_NAME is preferred, but a blank value falls through to the NAME field.
			formattedName = item.getString(Contact.FORMATTED_NAME, 0).trim();
			if(formattedName.length() > 0) {
				return formattedName;
			}
		}
		// なければNAMEで設定されているもの(FAMILY、GIVEN)から連結する
		
		if(pimList.isSupportedField(Contact.NAME) 
				&& item.countValues(Contact.NAME) != 0) {
		
			// The family and given parts are joined with a single space when both are present; for
			// example, family "A" and given "B" give "A B".
			String[] name = item.getStringArray(Contact.NAME, 0);
			
			if(name != null) {
				StringBuffer sb = new StringBuffer();
				
				if(name[Contact.NAME_FAMILY] != null) {
					sb.append(name[Contact.NAME_FAMILY]);
				}
				
				if(name[Contact.NAME_GIVEN] != null) {
					if(sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(name[Contact.NAME_GIVEN]);
				}

				formattedName = sb.toString().trim();
			}
		}

		return formattedName;
	}

	/**
	 * 選択された電話番号を取得します.
	 * 設定に送信先電話番号があればそれを、なければ履歴の先頭を使う
	 * そのままテキストフィールドにセットします.
	 */
	private void setPhoneNumber() {
		
		// A number set in the settings takes priority over the cache; kkj.sSMSNumber must be
		// non-null for compareTo.
		if(0 == kkj.sSMSNumber.compareTo("")) {
			setPhoneNumber(0);
		}
		else {
			sPhoneNumber = kkj.sSMSNumber;
			tfPhoneNumber.setString(sPhoneNumber);
			siFormattedName.setText(sFormattedName = kkj.sSMSName);
		}
	}
	/**
	 * 選択された電話番号を取得します.
	 * そのままテキストフィールドにセットします.
	 * @param index:選択された電話番号のインデックス
	 */
	private void setPhoneNumber(int index) {

		// An out-of-range index, such as -1 when nothing is selected, or an invalid slot leaves
		// the form unchanged.
		if(0 <= index && index < iNumberOfPhoneCache) {
			if(checkPhoneNumber(saPhoneNumber[index])) {
				sPhoneNumber = saPhoneNumber[index];
				tfPhoneNumber.setString(sPhoneNumber);
				siFormattedName.setText(sFormattedName = saFormattedName[index]);
			}
		}
	}
	
	/** 電話番号を配列に保持しておきます */
	private void putPhoneNumberToCache() {

		// index ends at the slot where the number was found, or at iNumberOfPhoneCache when it is
		// not in the cache.
		int index = 0;
		// 送信された電話番号を配列から検索する
		while(index < iNumberOfPhoneCache) {
			
			if(null != saPhoneNumber[index] 
				&& 0 == sPhoneNumber.compareTo(saPhoneNumber[index])) {
				break;
			}
			index++;
		}

		// 保持してる電話番号を一つずつずらしていって、送信された電話番号を保持する
		// 一番古いものは消えていく...
		for(int i = index - 1; i >= 0; i--) {
			// When the number is not found, i starts at 9 and that shift is skipped, so the oldest
			// entry is dropped; for example, sending C to [A,B,C] gives [C,A,B].
			if(i + 1 < iNumberOfPhoneCache) {
				saPhoneNumber[i + 1] = saPhoneNumber[i];
				saFormattedName[i + 1] = saFormattedName[i];
			}
		}
		
		saPhoneNumber[0] = sPhoneNumber;
		// The current name replaces any name stored earlier for the same number.
		saFormattedName[0] = sFormattedName;
	}

	/** RecordStoreに保存された電話番号履歴を読み込みます */
	private void loadPhoneNumberCache() {
		
		RecordStore rs = null;
		try {
			// A missing store throws inside the try block and is ignored, so the arrays stay null.
			rs = RecordStore.openRecordStore("smsPhoneNumber",false);
			byte rec[] = rs.getRecord(1);
			String sAll = new String(rec, 0, rec.length, enc);

			String sLine;
			int j = 0; // 電話番号の位置
			int k = 0; // Formatted Nameの位置
			int m = 0; // sAllの現在位置
			int l;
			
			do {
				
				// The record holds alternating lines of number and name, and j == k means the next
				// line is a number; for example, "111\nA\n222\n\n" gives numbers 111 and 222 with
				// names "A" and "".
				l = sAll.indexOf("\n", m);
				if(l < 0) {
					break;
				}
				sLine = sAll.substring(m, l);

				if(j == k) {
					saPhoneNumber[j++] = sLine;
				}
				else {
					saFormattedName[k++] = sLine;
					// Reading stops after iNumberOfPhoneCache pairs, so extra lines are ignored.
					if(k >= iNumberOfPhoneCache) {
						break;
					}
				}
				m = l + 1;
				if(m >= sAll.length()) {
					break;
				}
			} while(true);
		}
		catch(Exception e){
		}
		finally {
			try {
				if(null != rs) {
					rs.closeRecordStore();
				}
			} catch(Exception e) {
			}
		}
	}
		
	/** RecordStoreに電話番号履歴を保存します */
	private void storePhoneNumberCache() {
		
		int i = 0;
		RecordStore rs = null;

		StringBuffer sb = new StringBuffer();
		do 	{
			// Only the leading run of valid numbers is saved, and saving stops at the first empty
			// or invalid slot.
			if(! checkPhoneNumber(saPhoneNumber[i])) {
				break;
			}
			sb.append(saPhoneNumber[i].trim() + "\n");

			if(null == saFormattedName[i]) {
				// A null name is written as an empty line so that number and name lines stay
				// paired for the loader.
				sb.append("\n");
			}
			else {
				sb.append(saFormattedName[i].trim() + "\n");
			}

		} while(++i < iNumberOfPhoneCache);
		
		// When nothing valid is cached, the existing store is left unchanged.
		if(sb.length() > 0) {
			try { 
				try {
					// The store is deleted and recreated so that the new data lands in record 1,
					// the only record the loader reads.
					RecordStore.deleteRecordStore("smsPhoneNumber");
				}
				catch (RecordStoreNotFoundException e) { }
				
				rs = RecordStore.openRecordStore("smsPhoneNumber", true);
				
				byte[] b = sb.toString().getBytes(enc);
				rs.addRecord(b, 0, b.length);
				rs.closeRecordStore();
			}
			catch (Exception e) {
				// A failed addRecord, such as on a full store, still closes the store.
				try {
					if(null != rs) rs.closeRecordStore();
				} catch (Exception e2) {}
			}
		}
	}
}
