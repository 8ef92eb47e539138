/*
 * Settings screen for choosing whether a sent-message folder is used and where it is. The flag and
 * path are read from the record store "KKJSMS" when the object is built. On the form's exit
 * command, a YES choice has the folder checked on a background thread, and only a passing check
 * saves the settings and returns to the home screen. The browse button opens a KFileDialogClass
 * list whose commands come to the same handler as the form's, and the handler tells them apart by
 * the displayable.
 */
package setup;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SMSSetup implements CommandListener, ItemCommandListener {

	private Form mainForm;
	private Displayable homeScreen;
	private Display disp;
	private ChoiceGroup cgSentFolder;
	private TextField tfSentFolder;
	private StringItem siSentFolder;
	private KFileDialogClass kfd;
	private final Command exitCommand = new Command("保管",
			Command.EXIT, 1);
	private final Command saveCommand = new Command("保管",
			Command.ITEM, 1);
	private final Command canCommand = new Command("戻る",
			Command.CANCEL, 1);
	private final Command folderCommand = new Command("フォルダーの選択",
			Command.ITEM, 1);
	private Alert alert = null;
	private int iSMSSent;
	/**
	 * Default folder used when no record can be read; isDoc picks which of the two paths it is.
	 */
	private final String defPath;

	public SMSSetup(MIDlet parent, Displayable homeScreen, Alert alert, boolean isDoc) {
		defPath = isDoc ? "E:/Document/KKJConv/Sent/" : "E:/KKJConv/Sent/";
		this.homeScreen = homeScreen;
		disp = Display.getDisplay(parent);
		mainForm = new Form("SMS送信フォルダーの設定");
		String[] choices = {"NO", "YES"};
		cgSentFolder = new ChoiceGroup("SMS送信フォルダーを使用しますか？",
				ChoiceGroup.EXCLUSIVE, choices, null);
		mainForm.append(cgSentFolder);
		tfSentFolder = new TextField("SMS送信フォルダー", "",
				256, TextField.ANY);
		mainForm.append(tfSentFolder);
		siSentFolder = new StringItem("SMS送信フォルダー参照ボタン",
				"送信フォルダーの場所を指定します", Item.BUTTON);
		siSentFolder.setDefaultCommand(folderCommand);
		siSentFolder.setItemCommandListener(this);
		mainForm.append(siSentFolder);
		mainForm.addCommand(exitCommand);
		mainForm.addCommand(canCommand);
		mainForm.setCommandListener(this);

		this.alert = alert;
		// Must run after the choice group and text field exist, because it writes the loaded
		// values into them.
		loadConfig();
	}

	private void loadConfig() {
		RecordStore rs = null;
		String str = null;
		try {
			// With false the store is not created, so a missing store throws into the catch below
			// and str stays null.
			rs = RecordStore.openRecordStore("KKJSMS", false);
			byte[] bytes = rs.getRecord(1);
			str = new String(bytes, "UTF-8");
		} catch (Exception ex) {
			// no saved settings yet; defaults are used below
		} finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (null == str) {
			tfSentFolder.setString(defPath);
			iSMSSent = 0;
		} else {
			// record layout: one flag digit followed by the folder path
			iSMSSent = str.startsWith("1") ? 1 : 0;
			tfSentFolder.setString(str.substring(1));
		}
		// Index 0 is "NO" and index 1 is "YES", so the flag doubles as the selection.
		cgSentFolder.setSelectedIndex(iSMSSent, true);
	}

	private void storeConfig() {
		try {
			try {
				// Recreating the store puts the settings back at record id 1, which loadConfig
				// reads. A missing store on the first save is ignored.
				RecordStore.deleteRecordStore("KKJSMS");
			} catch (RecordStoreNotFoundException ex) {
			}
			RecordStore rs = RecordStore.openRecordStore("KKJSMS", true);
			// iSMSSent is a selection index, 0 or 1, so the flag is always one digit.
			byte[] bytes = ("" + iSMSSent + tfSentFolder.getString()).getBytes("UTF-8");
			rs.addRecord(bytes, 0, bytes.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkFolder() {
		if (1 == iSMSSent) {
			Thread checker = new Thread(new Runnable() {
				public void run() {
					boolean exceptionCaused = false;
					FileConnection fc = null;
					try {
						fc = (FileConnection) Connector.open("file:///" + tfSentFolder.getString(),
								Connector.READ);
						if (!fc.exists()) {
							throw new IOException("フォルダーが見つかりません。");
						} else if (!fc.canWrite()) {
							throw new IOException("フォルダーが書き込み可能ではありません。");
						}
					} catch (Exception ioe) {
						// Also a refused permission or a malformed path, so the checking alert
						// never stays up.
						exceptionCaused = true;
						Alert a = new Alert("SMS送信フォルダー");
						a.setTimeout(5000);
						a.setType(AlertType.ERROR);
						a.setString(ioe + " フォルダーの設定を再度行ってください。");
						// Shown for five seconds, then returns to the form without saving.
						disp.setCurrent(a, mainForm);
					} finally {
						try {
							if (null != fc) {
								fc.close();
							}
						} catch (IOException e) {
						}
					}
					// Saves and replaces the checking alert only when the folder exists and is
					// writable.
					if (!exceptionCaused) {
						storeConfig();
						disp.setCurrent(homeScreen);
					}
				}
			});
			Alert checking = new Alert("SMS送信フォルダー");
			checking.setTimeout(Alert.FOREVER);
			checking.setType(AlertType.INFO);
			checking.setString("構成を確認中です。");
			disp.setCurrent(checking, mainForm);
			// Started after the alert is shown, so the thread's screen is not covered by it.
			checker.start();
		} else {
			storeConfig();
			disp.setCurrent(homeScreen);
		}
	}

	/**
	 * Shows the alert given to the constructor first, if there is one, and then the form.
	 */
	public void disp() {
		if (null != alert) {
			disp.setCurrent(alert, mainForm);
		} else {
			disp.setCurrent(mainForm);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Commands from the dialog's list arrive here alongside the form's.
		if (null != kfd && d.equals(kfd.fileList)) {
			if (List.SELECT_COMMAND == c) {
				new Thread(new Runnable() {
					public void run() {
						// Moving into the chosen entry runs on its own thread rather than on the
						// command callback.
						kfd.openNext();
					}
				}).start();
			} else if (c == saveCommand) {
				String path = kfd.getPathName();
				// Only a path ending in "/" is taken as a folder; otherwise the list stays on
				// screen.
				if (path.endsWith("/")) {
					tfSentFolder.setString(path);
					disp.setCurrent(mainForm);
				}
			} else {
				disp.setCurrent(mainForm);
			}
		} else {
			if (c == exitCommand) {
				iSMSSent = cgSentFolder.getSelectedIndex();
				checkFolder();
			} else {
				// Any other form command returns home without saving.
				disp.setCurrent(homeScreen);
			}
		}
	}

	public void commandAction(Command c, Item item) {
		if (c == folderCommand) {
			// A new dialog is made on each press, and the kfd field lets commandAction recognise
			// its list.
			kfd = new KFileDialogClass("SMS送信フォルダーを選択し保管してください。");
			kfd.fileList.addCommand(saveCommand);
			kfd.fileList.addCommand(canCommand);
			kfd.fileList.setCommandListener(this);
			new Thread(new Runnable() {
				public void run() {
					kfd.openRoot();
				}
			}).start();
			// The list is shown at once while openRoot runs on the new thread.
			disp.setCurrent(kfd.fileList);
		}
	}

}
